package com.veldazo.dswplayer.lesson

import com.veldazo.sdk.customView.CustomSnackbar
import org.json.JSONObject

/**
 * Every call returns Unit, so results arrive only through the success or error callback passed in.
 * The save calls' error callback also carries the server's message, so a caller can tell an
 * activity that is already completed from other failures. The suppression lets implementations rename the callback parameters without a
 * compiler warning, and hides unused-member warnings.
 */
@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE", "unused")
interface PlayerLessonManager {

    /**
     * Get Player Activity result
     * @param activityReferenceId Activity reference id
     **/
    fun getActivityResultByActivityReferenceId(
        activityReferenceId: String,
        activityResultResponse: (JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    )

    /**
     * Get Player Review Activity result
     * @param activityReferenceId Activity reference id
     **/
    fun getReviewActivityResultByActivityReferenceId(
        activityReferenceId: String,
        activityResultResponse: (JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    )

    /**
     * Save Player Activity result
     * @param activityResultSaveData Activity result json data
     **/
    fun saveActivityResultByStudentId(
        activityResultSaveData: JSONObject,
        activityResultSaveResponse: (data: String) -> Unit,
        error: (type: CustomSnackbar.Type, message: String) -> Unit
    )

    /**
     * Save Player Review Activity result
     * @param activityResultSaveData Activity result json data
     **/
    fun saveReviewActivityResultByStudentId(
        activityResultSaveData: JSONObject,
        activityResultSaveResponse: (data: String) -> Unit,
        error: (type: CustomSnackbar.Type, message: String) -> Unit
    )

    /**
     * Get Player Lesson status
     * @param lessonId Lesson id
     **/
    fun getLessonProgressByStudentId(
        lessonId: String,
        activityResultResponse: (JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    )

    /**
     * Save Player Lesson Complete status
     * @param lessonId Lesson id
     **/
    fun saveLessonCompleteByStudentId(
        lessonId: String,
        lessonCompleted: (data: String) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    )

    /**
     * Navigate to dashboard
     * */
    fun navigateToDashBoard()


    /**
     * Launched after Dsw Activity completion
     * */
    fun dswActivityCompleted()
}
