package com.veldazo.ls.lib.features

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import org.json.JSONObject
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.EntryRoutes
import testsupport.startServer

/** Starts the stand-in server and signs [userName] in as the sign-in screen would leave it. */
fun signedIn(userName: String = "student") {
    startServer()
    val account = EntryRoutes.byName(userName)
    Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(account).toString()))
    SharedContext.saveUserState(JSONObject(account.state.toString()))
}

/** The dialog on top, if it is showing. */
fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

/** Taps a button of the dialog (its click is handed on through the main looper). */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

const val POSITIVE = DialogInterface.BUTTON_POSITIVE

/** Every view under [root] (depth first). */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** The visible texts under [root]. */
fun View.texts(): List<String> = allViews().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
