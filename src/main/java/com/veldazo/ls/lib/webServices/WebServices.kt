/*
 * Wraps each server call of the library in a CustomVolley request with a fixed timeout and, for
 * most calls, an authorization header built from the stored access token. The base address is read
 * from APIConfig on every call, and each call's callbacks pass through failure(), which chooses
 * between the error-body callback and the ErrorMsg callback. Apart from that, the object keeps
 * only one piece of state: the last user photo loaded, reused by getUserImage until
 * clearCacheImage runs. Sign-in and refresh post form fields to the token URL. Results end with
 * endEnglishAnyTime, which posts a JSON body.
 */
package com.veldazo.ls.lib.webServices

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The server calls of the library. Every call but sign-in and token refresh sends the stored
 * access token. Where a call takes an error-body callback, a server error with a body goes there
 * and every other failure to the ErrorMsg callback.
 */
object WebServices {
    /**
     * Passed unchanged as the timeout of every CustomVolley call below.
     */
    private const val TIMEOUT = 30000
    /**
     * One-entry photo cache: the URL it was loaded from, paired with the bitmap. A later load of a
     * different URL replaces it.
     */
    private var cachedImage: Pair<String, Bitmap>? = null

    /**
     * A getter rather than a stored value, so a change to APIConfig.APIURL takes effect on the
     * next call.
     */
    private val api get() = APIConfig.APIURL

    /**
     * The default argument is evaluated at each call, so the token is read from the session when
     * the request is built. A token stored after an earlier call is therefore picked up.
     */
    private fun header(token: String = Session.preferences.accessToken): Map<String, String> =
        hashMapOf("Authorization" to "Bearer $token", "Accept" to "application/json")

    /**
     * Only a SyncError that carries a body reaches errorBody, and only when errorBody was given.
     * For example, SyncError with body "{...}" goes to errorBody, while SyncError with a null
     * body, or any other ErrorMsg, goes to error.
     */
    private fun failure(error: (ErrorMsg) -> Unit, errorBody: ((String) -> Unit)? = null): (ErrorMsg, String?) -> Unit =
        { msg, body ->
            if (errorBody != null && msg == ErrorMsg.SyncError && body != null) errorBody(body) else error(msg)
        }

    /**
     * Used only for the version name in checkCompatibility, so characters such as spaces or "+"
     * survive in the query string.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /** Signs in with user name and password; the answer holds the tokens. */
    fun login(userName: String, password: String, success: (JSONObject) -> Unit,
              error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        // No header is passed, so no bearer token is sent. The callback in sixth place, which
        // bookAClass names successText and joinChannelClass names empty, is turned into a
        // SyncError here.
        CustomVolley.post(APIConfig.tokenUrl,
            mapOf("grant_type" to "password", "username" to userName, "password" to password),
            success, failure(error, errorBody), TIMEOUT, { error(ErrorMsg.SyncError) }, tag = "login")
    }

    /**
     * Without errorBody, every failure, including a server error with a body, reaches error as an
     * ErrorMsg.
     */
    fun refreshToken(refreshToken: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.post(APIConfig.tokenUrl,
            mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken),
            success, failure(error), TIMEOUT, { error(ErrorMsg.SyncError) }, tag = "refreshToken")
    }

    /** The answer (JSON text) says whether this app version must or should be updated. */
    fun checkCompatibility(accessToken: String, versionName: String, success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        // Takes the token as a parameter instead of reading the session, so it can run before a
        // token is stored.
        CustomVolley.getStringResponse("$api/compatibility?platform=android&version=${encode(versionName)}", {
            // Stores the "update" field for later checks before success runs. If the text is not a
            // JSON object, updateStatus becomes "". If the field is missing, optString also gives
            // "".
            SharedContext.updateStatus = try { JSONObject(it).optString("update") } catch (e: Exception) { "" }
            success(it)
        }, failure(error), header(accessToken), TIMEOUT)
    }

    /**
     * fields is appended directly after "state", so it must bring its own separator. For example,
     * "?fields=x" gives ".../users/me/state?fields=x".
     */
    fun userState(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit, fields: String) {
        CustomVolley.getResponseAsObject("$api/users/me/state$fields", success, failure(error), header(), TIMEOUT)
    }

    fun updatePrivacyPolicy(success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/users/me/privacyPolicy", mapOf("approved" to "true"),
            success, failure(error), TIMEOUT, header())
    }

    /** An empty answer ({"response":"null"}) means onboarding is completed. */
    fun getOnBoardingCurrentStep(success: (JSONObject) -> Unit, error: (String) -> Unit) {
        // The error callback receives the server's body text when there is one. Otherwise it
        // receives the ErrorMsg name, for example "SyncError".
        CustomVolley.getResponseAsAny("$api/onboarding/currentStep", success,
            { msg, body -> error(body ?: msg.name) }, header(), TIMEOUT)
    }

    fun triggerOnBoarding(success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/onboarding/trigger", emptyMap(), success, failure(error), TIMEOUT, header())
    }

    fun getOnboardingContents(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/onboarding/contents", success, failure(error), header(), TIMEOUT)
    }

    /** Stores the onboarding step the student has reached; completed marks onboarding as finished. */
    fun updateOnBoardingStep(step: Int, completed: Boolean, success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/onboarding/currentStep",
            mapOf("currentStep" to "$step", "completed" to "$completed"), success, failure(error), TIMEOUT, header())
    }

    /**
     * Sends no header, since the user is not signed in when recovering a password.
     */
    fun recoverPassword(email: String, success: (String) -> Unit, error: (ErrorMsg) -> Unit, message: (String) -> Unit) {
        // A server error with a body is shown through message. Every other failure goes to error.
        CustomVolley.postStringResponse("$api/account/recoverPassword", mapOf("email" to email), success,
            failure(error) { body ->
                message(try {
                    // Prefers message, then errorMessage, then the raw body. For example,
                    // {"errorMessage":"Unknown email"} yields "Unknown email".
                    Gson().fromJson(body, ErrorMessage::class.java).let { it.message ?: it.errorMessage ?: body }
                } catch (e: Exception) {
                    // A body that is not valid JSON for ErrorMessage is passed on as it is.
                    body
                })
            }, TIMEOUT)
    }

    fun getProfile(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/students/me/profile", success, failure(error), header(), TIMEOUT)
    }

    /**
     * If url equals the cached URL, the cached bitmap is returned synchronously and no request is
     * made. Otherwise the photo is downloaded, and only a successful download replaces the cache.
     */
    fun getUserImage(context: Context, url: String, success: (Bitmap) -> Unit, error: (ErrorMsg) -> Unit) {
        val cached = cachedImage
        if (cached != null && cached.first == url) {
            success(cached.second)
            return
        }
        CustomVolley.getImage(context, url, {
            cachedImage = url to it
            success(it)
        }, failure(error), TIMEOUT)
    }

    /** Forgets the user's photo loaded before. */
    fun clearCacheImage() {
        cachedImage = null
    }

    /**
     * params is appended directly after skillKey, so it carries its own "?" or "/".
     */
    fun getGoals(registrationId: String, skillKey: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit, params: String) {
        CustomVolley.getResponseAsObject("$api/registrations/$registrationId/goals/$skillKey$params",
            success, failure(error), header(), TIMEOUT)
    }

    /** date: "yyyy-MM-dd" of a day of the month to report, or null for the current one. */
    fun getStudentGraphReport(date: String?, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        // A null date sends no query, giving ".../studyReport". "2024-03-05" gives
        // ".../studyReport?date=2024-03-05".
        CustomVolley.getResponseAsObject("$api/students/me/studyReport" + (date?.let { "?date=$it" } ?: ""),
            success, failure(error), header(), TIMEOUT)
    }

    fun getLevelSummary(userId: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/students/$userId/levelSummary", success, failure(error), header(), TIMEOUT)
    }

    fun getLessonSummary(userId: String, unitId: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/students/$userId/units/$unitId/lessonSummary",
            success, failure(error), header(), TIMEOUT)
    }

    /** Course progress of the current level, bookmarks, active registration and level range (profile). */
    fun getProgressData(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/students/me/progress", success, failure(error), header(), TIMEOUT)
    }

    fun getClassCounts(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        CustomVolley.getResponseAsObject("$api/bookings/counts", success, failure(error, errorBody), header(), TIMEOUT)
    }

    fun getBookedClassList(success: (JSONArray) -> Unit, error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        CustomVolley.getResponseAsArray("$api/bookings", success, failure(error, errorBody), header(), TIMEOUT)
    }

    fun isClassAccessed(refClassId: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        CustomVolley.getResponseAsObject("$api/classes/$refClassId/access", success, failure(error, errorBody), header(), TIMEOUT)
    }

    /**
     * The caller supplies the whole URL; only the header and the error routing are added here.
     */
    fun getSchemeData(url: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        CustomVolley.getResponseAsObject(url, success, failure(error, errorBody), header(), TIMEOUT)
    }

    /**
     * Posts an empty form to the given URL. A successful answer goes either to success or to
     * empty, depending on what CustomVolley.post receives.
     */
    fun joinChannelClass(context: Context, url: String, success: (JSONObject) -> Unit, empty: (String) -> Unit,
                         error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        CustomVolley.post(url, emptyMap(), success, failure(error, errorBody), TIMEOUT, empty, header())
    }

    fun getAvailableClassList(url: String, success: (JSONArray) -> Unit, error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        CustomVolley.getResponseAsArray(url, success, failure(error, errorBody), header(), TIMEOUT)
    }

    fun bookAClass(url: String, success: (JSONObject) -> Unit, successText: (String) -> Unit,
                   error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        // Same shape as joinChannelClass: an empty form post, with two success callbacks.
        CustomVolley.post(url, emptyMap(), success, failure(error, errorBody), TIMEOUT, successText, header())
    }

    fun cancelBooking(classId: String, success: (String) -> Unit, error: (ErrorMsg) -> Unit, errorBody: (String) -> Unit) {
        // Sends a DELETE request; the answer is passed on as text.
        CustomVolley.delete("$api/bookings/$classId", success, failure(error, errorBody), header(), TIMEOUT)
    }

    fun updateFeedback(id: String, rating: String, success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/feedback/$id", mapOf("rating" to rating), success, failure(error), TIMEOUT, header())
    }

    fun rejectFeedback(id: String, success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/feedback/$id/reject", emptyMap(), success, failure(error), TIMEOUT, header())
    }

    /** Records that the user accepted the English Anytime disclaimer of the course. */
    fun getDisclaimer(userId: String, courseId: String, success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/students/$userId/courses/$courseId/disclaimer", emptyMap(),
            success, failure(error), TIMEOUT, header())
    }

    /** The home tab's banner text and the level/unit progress bar. */
    fun homeData(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/students/me/dashboard", success, failure(error), header(), TIMEOUT)
    }

    /** The class waiting for the student's rating of the teacher, or an empty object. */
    fun getFeedback(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/students/me/feedback", success, failure(error), header(), TIMEOUT)
    }

    /** Marks the workbook of a unit as done. */
    fun completedWorkbook(levelNumber: Int, unitNumber: Int, success: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.postStringResponse("$api/students/me/workbooks/complete",
            mapOf("levelNumber" to levelNumber.toString(), "unitNumber" to unitNumber.toString()),
            success, failure(error), TIMEOUT, header())
    }

    fun configuration(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/configuration", success, failure(error), header(), TIMEOUT)
    }

    fun nextStep(success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/users/me/nextStep", success, failure(error), header(), TIMEOUT)
    }

    fun includeHierarchy(contentItemId: String, success: (JSONObject) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/contentItems/$contentItemId?include=hierarchy", success, failure(error), header(), TIMEOUT)
    }

    fun checkPointRemediationCanDo(contentId: String, success: (JSONArray) -> Unit, error: (ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsArray("$api/contentItems/$contentId/canDo", success, failure(error), header(), TIMEOUT)
    }

    fun endEnglishAnyTime(activityId: String, status: String, itemType: String, registrationId: String, userId: String,
                          score: Int, progress: Int, scorePercentage: Int?, asrType: String, canDoArray: JSONArray?,
                          completion: (String) -> Unit, error: (ErrorMsg) -> Unit) {
        // The result is sent as a JSON body rather than as form fields. A missing scorePercentage
        // or canDo list is written as JSONObject.NULL, because put with a plain null removes the
        // key instead of sending an explicit null.
        val body = JSONObject()
            .put("activityId", activityId).put("status", status).put("itemType", itemType)
            .put("registrationId", registrationId).put("userId", userId).put("score", score)
            .put("progress", progress).put("scorePercentage", scorePercentage ?: JSONObject.NULL)
            .put("asrType", asrType).put("canDo", canDoArray ?: JSONObject.NULL)
        CustomVolley.postStringResponseJsonParams("$api/englishAnytime/results", body, completion, failure(error), TIMEOUT, header())
    }
}
