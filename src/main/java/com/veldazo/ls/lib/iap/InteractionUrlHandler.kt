/*
 * Opens the given interaction URL through the Presenter with the current ls config, passes success
 * through to completion, and maps the Presenter's two failure callbacks to NoConnectionError and
 * SyncError for error.
 */
package com.veldazo.ls.lib.iap

import android.content.Context

import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import com.veldazo.sdk.Presenter

internal class InteractionUrlHandler(private val context: Context,
                                     private val completion: () -> Unit,
                                     private val error: (CustomVolley.ErrorMsg) -> Unit) : (String) -> Unit {
    override fun invoke(interactionUrl: String) {
        Presenter.openInteractionUrl(context, interactionUrl, IapIntegration.getLsConfig(context),
                { completion() },
                { error(ErrorMsg.NoConnectionError) },
                { error(ErrorMsg.SyncError) }
        )
    }
}
