/*
 * Drives navigation through one lesson's activities. It keeps the shared per-activity state list
 * in LessonFlow in step with the lesson model and tells the host through Callback when to show an
 * activity, close, or open the end-of-lesson screen. Construction builds or refreshes
 * LessonFlow.activityList. After that, jumpToActivity or loadNextInteractions set activityIndex
 * and call initialize, which loads that activity's screens and then calls loadActivity. Moving
 * forward marks the current state completed and the next one active before activityIndex advances,
 * so activityList needs an entry for each index used.
 */
package com.veldazo.dswplayer.lesson.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWActivityState
import com.veldazo.dswplayer.lesson.model.DSWInteraction
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.DSWReference
import com.veldazo.dswplayer.lesson.model.DSWSecondary

class LessonViewModel(json: DSWLessonModel, callbacks: Callback) :
    ViewModel() {

    var lessonModel: DSWLessonModel
    var loadingScreen: MutableLiveData<Boolean>
    var showErrorOverlay: MutableLiveData<Boolean>
    private var callBack: Callback? = null

    var dswActivity: DSWActivity? = null
    var dswInteraction: DSWInteraction? = null
    var dswReference: ArrayList<DSWReference>? = null
    var dswSecondary: ArrayList<DSWSecondary>? = null
    /**
     * 0-based position in lessonModel.activities, also used directly as the index into
     * LessonFlow.activityList.
     */
    var activityIndex: Int = 0

    var lessonSequence: Int = 0
    var unit: Int = 0

    init {
        loadingScreen = MutableLiveData(false)
        showErrorOverlay = MutableLiveData(false)
        lessonModel = json
        this.callBack = callbacks
        // When LessonFlow.isInCompletedActivity is true, the existing state list is left exactly
        // as it is.
        if (!LessonFlow.isInCompletedActivity) {
            loadActivityState()
        }
    }

    private fun initialize(activityIndex: Int) {
        loadingScreen.postValue(true)
        LessonFlow.activityIndex = activityIndex
        // A null unit or lessonSequence becomes 0.
        unit = lessonModel.unit?.toInt() ?: 0
        lessonSequence = lessonModel.lessonSequence?.toInt() ?: 0
        dswActivity = lessonModel.activities?.get(activityIndex)
        // Only the first interaction of the activity is used.
        dswInteraction = dswActivity?.interactions?.get(0)
        dswReference = dswActivity?.referenceScreens
        dswSecondary = dswActivity?.secondaryScreens
        callBack?.loadActivity()
    }

    private fun loadActivityState() {
        // On a reload the existing entries keep their completed flags. Only activityNumber and
        // active are rewritten, and the active entry is the one at LessonFlow.activityIndex.
        if (LessonFlow.activityList.size > 0) {
            for (i in LessonFlow.activityList.indices) {
                val interaction =
                    lessonModel.activities?.get(i)?.interactions?.get(0)?.activityNumber
                LessonFlow.activityList[i].activityNumber = interaction
                LessonFlow.activityList[i].active = LessonFlow.activityIndex == i
            }
        } else {
            // First load creates one state per activity, none completed, with only the
            // LessonFlow.activityIndex entry active. Like the states the table of contents builds,
            // a state's activityIndex is the 1-based activity sequence.
            lessonModel.activities?.forEachIndexed { index, dswActivity ->
                LessonFlow.activityList.add(
                    DSWActivityState(
                        dswActivity.interactions?.get(0)?.activityNumber,
                        index + 1,
                        LessonFlow.activityIndex == index,
                        false
                    )
                )
            }
        }
    }

    /**
     * With 5 activities, activityCount is 4, so this returns true for indices 0 to 3 and false at
     * index 4, the last activity.
     */
    private fun isActivityAvailable(): Boolean {
        val activityCount = lessonModel.activities?.size?.minus(1) ?: 0
        return activityCount > activityIndex
    }

    private fun getActivityCountInLesson(): Int? {
        return lessonModel.activities?.size
    }

    /**
     * For example, index 2 in a lesson of 5 activities gives "3/5".
     */
    fun getActivityPageText(): String {
        return "${activityIndex + 1}"+ "/" + "${getActivityCountInLesson()}"
    }

    private fun moveToNextActivity() {
        activityIndex += 1
        initialize(activityIndex)
    }

    fun jumpToActivity(position: Int) {
        activityIndex = position
        initialize(activityIndex)
    }

    /**
     * Returns true when no state is uncompleted, which includes an empty list.
     */
    private fun moveToEndOfLesson(): Boolean {
        return LessonFlow.activityList?.find {
            !it.completed
        } == null
    }

    /**
     * The current activity is marked completed first, so moveToEndOfLesson counts it. Review mode
     * always advances. Otherwise, once every activity is completed and the end-of-lesson screen
     * has not been viewed, this redirects there instead of advancing. On the last activity it
     * redirects and passes whether all activities are completed.
     */
    fun loadNextInteractions() {
        setCurrentActivityCompleted()
        if (isActivityAvailable()) {
            if (LessonFlow.isReviewMode) {
                setNextActivityActive()
                moveToNextActivity()
            } else {
                // A null isEndOfLessonViewed counts as not viewed.
                if (moveToEndOfLesson() && LessonFlow.isEndOfLessonViewed != true) {
                    callBack?.redirectEOLScreen(true)
                } else {
                    setNextActivityActive()
                    moveToNextActivity()
                }
            }
        } else
            callBack?.redirectEOLScreen(moveToEndOfLesson())
    }

    fun jumpToInteraction(position: Int) {
        jumpToActivity(position)
    }

    fun setCurrentActivityCompleted() {
        LessonFlow.activityList[activityIndex].completed = true
        LessonFlow.activityList[activityIndex].active = false
    }

    fun setNextActivityActive() {
        // loadNextInteractions calls this only after isActivityAvailable has confirmed that a
        // following activity exists.
        LessonFlow.activityList[activityIndex + 1].active = true
    }

    interface Callback {
        fun loadActivity()
        fun closeInteractions()
        fun redirectEOLScreen(isCompleted: Boolean)
    }

    fun closeInteractions() {
        callBack?.closeInteractions()
    }

}
