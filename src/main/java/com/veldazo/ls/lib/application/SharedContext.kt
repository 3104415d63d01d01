package com.veldazo.ls.lib.application

import com.veldazo.ls.lib.utils.Constants
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONObject
import java.util.TimeZone

/**
 * The signed-in user's derived state (read from the stored user state) and the session flags of
 * this process. Several members are used both as a property and as a function; the property
 * getters carry another JVM name so both forms compile.
 */
object SharedContext {
    var splashShown = false
    var isDeeplinkSelected = false
    var onBoardingCompleted = false
    var onBoardingUser = false
    /** Set when the update screen was reached from the login screen. */
    var viaLogin = false
    /** The last compatibility answer: "Required", "Recommended" or "". */
    var updateStatus = ""
    private var forceUpdateDone = false
    private var deeplinkEvent: String? = null

    private val prefs get() = Session.preferences
    private val state: JSONObject get() = prefs.userState

    @get:JvmName("privacyPolicyEnabled")
    val isPrivacyPolicyEnabled: Boolean get() = prefs.isPrivacyPolicyEnabled
    fun isPrivacyPolicyEnabled(): Boolean = isPrivacyPolicyEnabled

    /** The access token is set and not expired. */
    fun isTokenValid(): Boolean = isTokenValid(prefs.accessToken, prefs.accessTokenExpiryTime)

    fun isTokenValid(token: String?, expiryTime: Long): Boolean =
        !token.isNullOrEmpty() && System.currentTimeMillis() < expiryTime

    /** Exchanges the stored refresh token for a new access token. */
    fun refreshToken(success: () -> Unit, error: (ErrorMsg) -> Unit) {
        WebServices.refreshToken(prefs.refreshToken ?: "", {
            prefs.saveToken(it)
            success()
        }, error)
    }

    /** Hands on a valid access token, refreshing it first when it has expired. */
    fun getAccessToken(success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        if (isTokenValid()) success(prefs.accessToken)
        else refreshToken({ success(prefs.accessToken) }, error)
    }

    val forceUpdateFinished: Boolean get() = forceUpdateDone
    fun setForceUpdateFinished(value: Boolean) {
        forceUpdateDone = value
    }

    fun isUpdateRequired(): Boolean = updateStatus == "Required"

    fun isOnBoardingUser(): Boolean = onBoardingUser

    fun getDeeplinkEvent(): String? = deeplinkEvent
    fun setDeeplinkEvent(event: String?) {
        deeplinkEvent = event
    }

    /** Stores the user state the server returned after sign-in. */
    fun saveUserState(userState: JSONObject) {
        prefs.userState = userState
    }

    fun updateUserPropertiesToSwrve(update: (Map<String, String>) -> Unit) {
        update(mapOf("userId" to userId, "userName" to userName, "centerName" to (centerName ?: ""),
            "trial" to isTrailUser.toString(), "level" to studentCurrentLevel))
    }

    /** Ends the session: tokens, user state and stored flags are cleared. */
    fun logoutUser() {
        prefs.clear()
        onBoardingCompleted = false
        onBoardingUser = false
        viaLogin = false
        forceUpdateDone = false
        deeplinkEvent = null
    }

    @get:JvmName("trailUser")
    val isTrailUser: Boolean get() = state.optBoolean("isTrialUser")
    fun isTrailUser(): Boolean = isTrailUser

    fun isTrailExpired(): Boolean = trialEnd()?.let { it.time < System.currentTimeMillis() } ?: false

    /** The trial's last day as shown to the user, e.g. "Mar 4, 2027". */
    fun getEndDate(): String = trialEnd()?.let { Constants.getDateParser("MMM d, yyyy").format(it) } ?: ""

    private fun trialEnd() = state.optString("trialEndDate").takeIf { it.isNotEmpty() && it != "null" }
        ?.let { HelperFunctions.getFormattedServerDate(it) }

    @get:JvmName("userNameValue")
    val userName: String get() = state.optString("userName")
    fun getUserName(): String = userName

    @get:JvmName("userIdValue")
    val userId: String get() = state.optString("userId")
    fun getUserId(): String = userId

    /** The login name. */
    val userNameID: String get() = state.optString("userNameID")
    val userImage: String get() = state.optString("photoUri").takeIf { it != "null" } ?: ""
    val email: String get() = prefs.email.ifEmpty { state.optString("email") }
    val mobile: String get() = prefs.mobile.ifEmpty { state.optString("mobile") }
    val ssdsRefId: String get() = state.optString("ssdsRefId")
    val centerName: String? get() = state.optString("centerName").takeIf { it.isNotEmpty() }
    val timeZone: TimeZone?
        get() = state.optString("timeZone").takeIf { it.isNotEmpty() }?.let { TimeZone.getTimeZone(it) }
    val studentCurrentLevel: String
        get() = state.optJSONObject("studentLevelInfo")?.optString("currentLevel") ?: ""

    val isOnlineClassAccess: Boolean get() = state.optBoolean("isOnlineClassAccess")
    val isInCenterClassAccess: Boolean get() = state.optBoolean("isInCenterClassAccess")
    val showUnusedEncounters: Boolean? get() = if (state.has("showUnusedEncounters")) state.optBoolean("showUnusedEncounters") else null
    val noShowPenaltyEnabledFlag: Boolean get() = state.optBoolean("noShowPenaltyEnabled")
    val isLearningGoalsEnable: Boolean get() = state.optBoolean("isLearningGoalsEnable")
    val isASREnable: Boolean get() = state.optBoolean("isASREnable")
    fun isFlashCardEnable(): Boolean = state.optBoolean("isFlashCardEnable")

    @get:JvmName("selfBookingEnabled")
    val isSelfBookingEnabled: Boolean get() = state.optBoolean("isSelfBookingEnabled")
    fun isSelfBookingEnabled(): Boolean = isSelfBookingEnabled

    @get:JvmName("dswEnabledUser")
    val isDswEnabledUser: Boolean get() = state.optBoolean("isDswEnabledUser")
    fun isDswEnabledUser(): Boolean = isDswEnabledUser

    @get:JvmName("newDigitalWorkBook")
    val isNewDigitalWorkBook: Boolean get() = state.optBoolean("isNewDigitalWorkBook")
    fun isNewDigitalWorkBook(): Boolean = isNewDigitalWorkBook

    @get:JvmName("studentExistInNewDSW")
    val isStudentExistInNewDSW: Boolean get() = state.optBoolean("isStudentExistInNewDSW")
    fun isStudentExistInNewDSW(): Boolean = isStudentExistInNewDSW

    @get:JvmName("studentHasStartedStudyInNewDSW")
    val isStudentHasStartedStudyInNewDSW: Boolean get() = state.optBoolean("isStudentHasStartedStudyInNewDSW")
    fun isStudentHasStartedStudyInNewDSW(): Boolean = isStudentHasStartedStudyInNewDSW

    @get:JvmName("chinaApp")
    val isChinaApp: Boolean get() = prefs.isChinaApp
    fun isChinaApp(): Boolean = isChinaApp

    fun getVersionNumber(): String {
        val context = Session.context!!
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
