package com.veldazo.ls.lib

import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import org.json.JSONObject
import stubserver.EntryRoutes

/** Stores a session for a seeded account as sign-in does (tokens from the stand-in, the user state). */
fun signedIn(userName: String) {
    SharedContext.logoutUser()
    val account = EntryRoutes.byName(userName)
    Session.preferences.saveToken(JSONObject(EntryRoutes.issueTokens(account).toString()))
    SharedContext.saveUserState(JSONObject(account.state.toString()))
}
