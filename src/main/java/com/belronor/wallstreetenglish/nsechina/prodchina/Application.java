/*
 * Sets up process-wide services when the app starts. It gives two session singletons the
 * application context, then matches the installed package name against a fixed list to choose a
 * set of credentials. Those credentials are stored in public static fields, which stay unset until
 * onCreate runs. It then starts the Swrve plugin with them on the EU stack.
 */
package com.belronor.wallstreetenglish.nsechina.prodchina;

import com.swrve.SwrvePlugin;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.config.SwrveStack;

import java.util.ArrayList;
import java.util.Collections;

public class Application extends android.app.Application {

    public static String SenderID;
    public static String APIKey;
    public static int AppID;
    public static String PACKAGE_NAME;
    public static String toastmsg;


    @Override
    public void onCreate() {
        super.onCreate();
        com.veldazo.ls.lib.application.Session.INSTANCE.setContext(this);
        com.veldazo.sdk.Session.init(this);
        SwrveConfig config = new SwrveConfig();

        // Setting EU Stack
        config.setSelectedStack(SwrveStack.EU);


        String packages[] = {"com.belronor.wallstreetenglish.nsechina.prodchina", "com.pearson.wallstreetenglish.prodchina.dev"};

        // The list lets indexOf turn the package name into a switch case: the first entry gives 0,
        // the second gives 1, and an unlisted name gives -1, which goes to default.
        ArrayList<String> list = new ArrayList<String>(packages.length);
        Collections.addAll(list, packages);
        PACKAGE_NAME = getApplicationContext().getPackageName();
        // Pick the Swrve credentials matching the installed build; unknown packages fall back to dev
        int packageIndex = list.indexOf(PACKAGE_NAME);
        switch (packageIndex) {
            case 0:
                toastmsg = "China Prod";
                SenderID = "YOUR_PROD_SENDER_ID";
                AppID = 0;
                APIKey = "YOUR_PROD_SWRVE_API_KEY";
                break;
            case 1:
                toastmsg = "China Dev";
                SenderID = "YOUR_DEV_SENDER_ID";
                AppID = 0;
                APIKey = "YOUR_DEV_SWRVE_API_KEY";
                break;
            default:
                toastmsg = "China Dev";
                SenderID = "YOUR_DEV_SENDER_ID";
                AppID = 0;
                APIKey = "YOUR_DEV_SWRVE_API_KEY";
                break;
        }


        // Set before createInstance, which receives this config.
        config.setSenderId(SenderID);


        SwrvePlugin.createInstance(this, AppID, APIKey, config);

    }





}
