/*
 * Loads a level's table of contents from the workbook server into LiveData for the screen, and
 * serves the lesson player's server calls. setActivityCallback links it to the hosting screen and
 * installs it as LessonFlow's player manager. setSelectedLevelId then starts a load, and
 * dswActivityCompleted repeats that load for the same level. Player requests go straight to
 * APIService, with errors mapped to snackbar types, and onCleared undoes the registration.
 */
package com.veldazo.dsw.tableofcontent.ViewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.veldazo.dsw.common.APIService
import com.veldazo.dsw.tableofcontent.Model.TocModel
import com.veldazo.dsw.tableofcontent.Model.TocUnit
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.lesson.PlayerLessonManager
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.sdk.customView.CustomSnackbar
import org.json.JSONObject

/**
 * A level's table of contents, and the lesson player's way to the workbook server: it registers
 * itself as the player's [PlayerLessonManager].
 */
class TOCViewModel : ViewModel(), PlayerLessonManager {

    val loadingScreen = MutableLiveData(false)
    /**
     * Each value has a private mutable holder and a read-only LiveData view, so only this class
     * can change it.
     */
    private val completionPercentage = MutableLiveData<Int>()
    val levelCompletionPercentage: LiveData<Int> get() = completionPercentage
    private val reviewMode = MutableLiveData(false)
    val isReviewMode: LiveData<Boolean> get() = reviewMode
    private val continueButton = MutableLiveData<Boolean>()
    val showContinueButton: LiveData<Boolean> get() = continueButton
    private val tocList = MutableLiveData<List<TocUnit>>()
    val liveTocList: LiveData<List<TocUnit>> get() = tocList

    private var activityCallback: ActivityCallback? = null
    /**
     * Starts at 1 and is used by every reload, so a refresh always targets the level last set.
     */
    private var selectedLevelId = 1

    interface ActivityCallback {
        fun navigateToDashBoard()
    }

    /**
     * Must run before the player needs the server: it makes this instance LessonFlow's shared
     * manager, replacing any earlier one.
     */
    fun setActivityCallback(callback: ActivityCallback) {
        activityCallback = callback
        LessonFlow.playerLessonManager = this
    }

    fun setSelectedLevelId(levelId: Int) {
        selectedLevelId = levelId
        // Each call reloads, even when the level is the same.
        loadTableOfContents()
    }

    private fun loadTableOfContents() {
        loadingScreen.postValue(true)
        APIService.getTableOfContents(selectedLevelId, {
            // Gson fills the TocModel from the JSON; because every constructor parameter has a
            // default, fields missing from the response keep 0, false or an empty list.
            val toc = Gson().fromJson(it.toString(), TocModel::class.java)
            // setValue must run on the main thread, so these updates rely on the success callback
            // arriving there; loadingScreen uses postValue, which works from any thread.
            // LessonFlow gets the same review flag as the screen.
            reviewMode.value = toc.isReviewMode
            LessonFlow.isReviewMode = toc.isReviewMode
            tocList.value = toc.units
            completionPercentage.value = toc.levelCompletionPercentage
            continueButton.value = toc.showContinueButton
            loadingScreen.postValue(false)
        }, {
            // On failure only the overlay is hidden; the previous contents, percentage and flags
            // stay as they were.
            loadingScreen.postValue(false)
        })
    }

    fun getLessonData(url: String, success: (JSONObject) -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        APIService.getLessonData(url, success, error)
    }

    /**
     * SyncError maps to an API problem, and every other error is treated as a connection problem.
     */
    private fun type(error: CustomVolley.ErrorMsg): CustomSnackbar.Type =
        if (error == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET

    override fun getActivityResultByActivityReferenceId(
        activityReferenceId: String,
        activityResultResponse: (JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    ) {
        // False selects the activityResults path; the review variant below passes true to use
        // review/activityResults.
        APIService.getActivityResult(activityReferenceId, false, activityResultResponse) { error(type(it)) }
    }

    override fun getReviewActivityResultByActivityReferenceId(
        activityReferenceId: String,
        activityResultResponse: (JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    ) {
        APIService.getActivityResult(activityReferenceId, true, activityResultResponse) { error(type(it)) }
    }

    /** A refused save hands on the server's message, e.g. that the activity is already completed. */
    override fun saveActivityResultByStudentId(
        activityResultSaveData: JSONObject,
        activityResultSaveResponse: (data: String) -> Unit,
        error: (type: CustomSnackbar.Type, message: String) -> Unit
    ) {
        // A missing server body is passed on as an empty string, because the player's callback
        // takes a non-null message.
        APIService.saveActivityResult(activityResultSaveData, false, activityResultSaveResponse) { msg, body ->
            error(type(msg), body ?: "")
        }
    }

    override fun saveReviewActivityResultByStudentId(
        activityResultSaveData: JSONObject,
        activityResultSaveResponse: (data: String) -> Unit,
        error: (type: CustomSnackbar.Type, message: String) -> Unit
    ) {
        APIService.saveActivityResult(activityResultSaveData, true, activityResultSaveResponse) { msg, body ->
            error(type(msg), body ?: "")
        }
    }

    override fun getLessonProgressByStudentId(
        lessonId: String,
        activityResultResponse: (JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    ) {
        APIService.getLessonProgress(lessonId, activityResultResponse) { error(type(it)) }
    }

    override fun saveLessonCompleteByStudentId(
        lessonId: String,
        lessonCompleted: (data: String) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    ) {
        APIService.saveLessonComplete(lessonId, lessonCompleted) { error(type(it)) }
    }

    /**
     * Does nothing when no callback is set, or after onCleared has dropped it.
     */
    override fun navigateToDashBoard() {
        activityCallback?.navigateToDashBoard()
    }

    /** Back from the player: the table of contents shows the new progress. */
    override fun dswActivityCompleted() {
        // Reloads the level last passed to setSelectedLevelId, or level 1 if none was passed.
        loadTableOfContents()
    }

    override fun onCleared() {
        // The manager is cleared only if it still points here, so one installed by a newer
        // instance is kept; dropping activityCallback releases the screen.
        if (LessonFlow.playerLessonManager == this) LessonFlow.playerLessonManager = null
        activityCallback = null
    }
}
