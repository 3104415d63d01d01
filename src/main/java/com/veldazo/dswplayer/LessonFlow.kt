/*
 * Holds the lesson state as process-wide mutable fields and routes each server call through
 * playerLessonManager. The activity-result calls pick the review or normal manager call by
 * isReviewMode, so that flag must be set before they run; the progress, completion and navigation
 * calls ignore it. While playerLessonManager is null every call does nothing and none of the
 * passed callbacks ever runs.
 */
package com.veldazo.dswplayer

import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.lesson.PlayerLessonManager
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.DSWActivityState
import com.veldazo.sdk.customView.CustomSnackbar
import org.json.JSONObject

/**
 * The state of the lesson being played, shared by the table of contents, the player and the
 * interactions, and the player's way to the host's server calls ([playerLessonManager]).
 */
object LessonFlow {
    /**
     * Stays null until the player is opened with a lesson; DSWPlayer.openDSWPlayer sets it
     * together with activityIndex.
     */
    var currentLessonJson: JSONObject? = null
    var activityIndex: Int = 0
    var activityList: ArrayList<DSWActivityState> = arrayListOf()
    var courseContentId: String = ""
    var studentId: String? = null
    var lessonCompletionStatus: Int = 0
    var absolutePath: String = ""
    var isReviewMode: Boolean = false
    var isEndOfLessonViewed: Boolean? = null
    /**
     * DSWPlayer.openDSWPlayer resets this to false each time it opens the player.
     */
    var isInCompletedActivity: Boolean = false
    var dndCategoriseSaveUserData: ActivityResults? = null

    /** Set by the host before the player opens. */
    var playerLessonManager: PlayerLessonManager? = null

    /**
     * The review lookup and the normal lookup share the same callbacks, so callers handle both
     * modes with one response and one error handler.
     */
    fun getActivityResultByActivityReferenceId(
        activityReferenceId: String,
        response: (JSONObject) -> Unit,
        error: (CustomSnackbar.Type) -> Unit
    ) {
        if (isReviewMode) {
            playerLessonManager?.getReviewActivityResultByActivityReferenceId(activityReferenceId, response, error)
        } else {
            playerLessonManager?.getActivityResultByActivityReferenceId(activityReferenceId, response, error)
        }
    }

    fun saveActivityResultByStudentId(
        activityResults: ActivityResults,
        dnDCategoriseResponseCallback: (String) -> Unit,
        dnDCategoriseErrorCallback: (CustomSnackbar.Type, String) -> Unit
    ) {
        // The results go through Gson and are reparsed into a JSONObject, so the manager receives
        // exactly the field names Gson writes for ActivityResults.
        val data = JSONObject(HelperFunctions.gson.toJson(activityResults))
        if (isReviewMode) {
            playerLessonManager?.saveReviewActivityResultByStudentId(data, dnDCategoriseResponseCallback, dnDCategoriseErrorCallback)
        } else {
            playerLessonManager?.saveActivityResultByStudentId(data, dnDCategoriseResponseCallback, dnDCategoriseErrorCallback)
        }
    }

    fun getLessonProgressByStudentId(
        lessonId: String,
        response: (JSONObject) -> Unit,
        error: (CustomSnackbar.Type) -> Unit
    ) {
        playerLessonManager?.getLessonProgressByStudentId(lessonId, response, error)
    }

    fun saveLessonCompleteByStudentId(
        lessonId: String,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type) -> Unit
    ) {
        playerLessonManager?.saveLessonCompleteByStudentId(lessonId, response, error)
    }

    fun dswActivityCompleted() {
        playerLessonManager?.dswActivityCompleted()
    }

    fun navigateToNMADashBoard() {
        playerLessonManager?.navigateToDashBoard()
    }
}
