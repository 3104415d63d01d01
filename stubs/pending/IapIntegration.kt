// Build bridge, not part of the app: stands in for IapIntegration (src/main/java/com/veldazo/ls/lib/iap)
// only until that file is in the build; its owner then drops this file and its pom line. It starts no session.
package com.veldazo.ls.lib.iap

import android.content.Context
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg

object IapIntegration {
    fun openEnglishAnyTime(context: Context, error: (ErrorMsg) -> Unit, completion: () -> Unit = {}) {}
}
