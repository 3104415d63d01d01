/*
 * Android activity that starts Cordova and loads the configured launch page into its web view.
 */
package com.belronor.wallstreetenglish.nsechina.prodchina;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class LearnEnglishwithWSE extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which reads the configuration that sets launchUrl.
        loadUrl(this.launchUrl);
    }
}
