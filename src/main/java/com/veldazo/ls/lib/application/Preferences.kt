package com.veldazo.ls.lib.application

import android.content.Context
import org.json.JSONObject

/**
 * The library's stored state: consent flags, tokens with their expiry times, the signed-in user's
 * state and profile contacts.
 */
class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("ls_preferences", Context.MODE_PRIVATE)

    val isChinaApp: Boolean
        get() = prefs.getBoolean(CHINA_APP, false)

    fun isChinaApp(value: Boolean) = prefs.edit().putBoolean(CHINA_APP, value).apply()

    val isTrialScreenShown: Boolean
        get() = prefs.getBoolean(TRIAL_SCREEN_SHOWN, false)

    fun updateTrialScreenShown(value: Boolean) = prefs.edit().putBoolean(TRIAL_SCREEN_SHOWN, value).apply()

    val isPrivacyPolicyEnabled: Boolean
        get() = prefs.getBoolean(PRIVACY_POLICY, false)

    fun updatePrivacyPolicyEnabledUser(value: Boolean) = prefs.edit().putBoolean(PRIVACY_POLICY, value).apply()

    val isUserLoggedIn: Boolean
        get() = prefs.getBoolean(LOGGED_IN, false)

    fun isUserLoggedIn(value: Boolean) = prefs.edit().putBoolean(LOGGED_IN, value).apply()

    val mobile: String
        get() = prefs.getString(MOBILE, null) ?: ""
    val email: String
        get() = prefs.getString(EMAIL, null) ?: ""

    fun saveUserProfile(mobile: String?, email: String?) =
        prefs.edit().putString(MOBILE, mobile).putString(EMAIL, email).apply()

    val joinClassIds: Set<String>
        get() = prefs.getStringSet(JOIN_CLASS_IDS, null) ?: emptySet()

    fun addJoinClassIds(classId: String) =
        prefs.edit().putStringSet(JOIN_CLASS_IDS, joinClassIds + classId).apply()

    /** The page opened after joining a class whose address came back empty. */
    var onSuccess: String?
        get() = prefs.getString(ON_SUCCESS, null)
        set(value) = prefs.edit().putString(ON_SUCCESS, value).apply()

    val accessToken: String
        get() = prefs.getString(ACCESS_TOKEN, null) ?: ""
    /** Milliseconds since the epoch after which the access token is no longer accepted. */
    val accessTokenExpiryTime: Long
        get() = prefs.getLong(ACCESS_EXPIRY, 0L)
    val refreshToken: String?
        get() = prefs.getString(REFRESH_TOKEN, null)
    /** Milliseconds since the epoch after which the refresh token (the session) has expired. */
    val sessionExpiryTime: Long
        get() = prefs.getLong(SESSION_EXPIRY, 0L)

    /** Stores a token answer of the server: access_token, expires_in, refresh_token, refresh_expires_in (seconds). */
    fun saveToken(token: JSONObject) {
        val now = System.currentTimeMillis()
        prefs.edit()
            .putString(ACCESS_TOKEN, token.getString("access_token"))
            .putLong(ACCESS_EXPIRY, now + token.getLong("expires_in") * 1000)
            .putString(REFRESH_TOKEN, token.optString("refresh_token", refreshToken ?: ""))
            .putLong(SESSION_EXPIRY, if (token.has("refresh_expires_in")) now + token.getLong("refresh_expires_in") * 1000 else sessionExpiryTime)
            .apply()
    }

    /** The signed-in user's state as the server's user-state call returned it. */
    var userState: JSONObject
        get() = JSONObject(prefs.getString(USER_STATE, null) ?: "{}")
        set(value) = prefs.edit().putString(USER_STATE, value.toString()).apply()

    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val CHINA_APP = "isChinaApp"
        private const val TRIAL_SCREEN_SHOWN = "isTrialScreenShown"
        private const val PRIVACY_POLICY = "privacyPolicyEnabled"
        private const val LOGGED_IN = "isUserLoggedIn"
        private const val MOBILE = "mobile"
        private const val EMAIL = "email"
        private const val JOIN_CLASS_IDS = "joinClassIds"
        private const val ON_SUCCESS = "onSuccess"
        private const val ACCESS_TOKEN = "accessToken"
        private const val ACCESS_EXPIRY = "accessTokenExpiryTime"
        private const val REFRESH_TOKEN = "refreshToken"
        private const val SESSION_EXPIRY = "sessionExpiryTime"
        private const val USER_STATE = "userState"
    }
}
