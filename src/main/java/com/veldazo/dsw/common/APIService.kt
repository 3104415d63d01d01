package com.veldazo.dsw.common

import com.veldazo.ls.lib.application.Session
import com.veldazo.ls.lib.webServices.CustomVolley
import org.json.JSONObject

/**
 * The workbook server calls. The base address comes from the system property app.api.base; every
 * call sends the signed-in user's access token.
 */
object APIService {
    private const val TIMEOUT = 30000

    private val api: String
        get() = (System.getProperty("app.api.base") ?: "http://127.0.0.1") + "/dsw/api"

    private fun header(): Map<String, String> =
        hashMapOf("Authorization" to "Bearer ${Session.preferences.accessToken}", "Accept" to "application/json")

    /** The student's progress per level: {levels: [{id, progress, reviewMode}]}. */
    fun getBookData(response: (JSONObject) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit, tag: String) {
        CustomVolley.getResponseAsObject("$api/levels", response, { msg, _ -> error(msg) }, header(), TIMEOUT, tag)
    }

    /** A level's units, lessons and activities with the student's progress. */
    fun getTableOfContents(levelId: Int, response: (JSONObject) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/levels/$levelId/toc", response, { msg, _ -> error(msg) }, header(), TIMEOUT)
    }

    /** The lesson's scores and whether its end screen was seen; {"response": …} when nothing is stored. */
    fun getLessonProgress(lessonId: String, response: (JSONObject) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/lessons/$lessonId/progress", response, { msg, _ -> error(msg) }, header(), TIMEOUT)
    }

    fun saveLessonComplete(lessonId: String, response: (String) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        CustomVolley.postStringResponseJsonParams("$api/lessons/$lessonId/complete", JSONObject(), response,
            { msg, _ -> error(msg) }, TIMEOUT, header())
    }

    /** A saved activity result; {"response": …} when nothing is saved. */
    fun getActivityResult(activityReferenceId: String, review: Boolean, response: (JSONObject) -> Unit,
                          error: (CustomVolley.ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject("$api/${results(review)}/$activityReferenceId", response,
            { msg, _ -> error(msg) }, header(), TIMEOUT)
    }

    /** Saves an activity result; a refused save hands on the server's message. */
    fun saveActivityResult(data: JSONObject, review: Boolean, response: (String) -> Unit,
                           error: (CustomVolley.ErrorMsg, String?) -> Unit) {
        CustomVolley.postStringResponseJsonParams("$api/${results(review)}", data, response, error, TIMEOUT, header())
    }

    /** The lesson content file. */
    fun getLessonData(url: String, response: (JSONObject) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        CustomVolley.getResponseAsObject(url, response, { msg, _ -> error(msg) }, header(), TIMEOUT)
    }

    private fun results(review: Boolean) = if (review) "review/activityResults" else "activityResults"
}
