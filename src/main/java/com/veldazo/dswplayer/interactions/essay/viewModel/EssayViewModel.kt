/*
 * Supplies an essay screen with lesson data by reading the first interaction and the first
 * secondary screen of the assigned DSWActivity. onCreate sends the unit, lesson, activity number
 * and stage to the Callback, and the two result methods pass save and load requests to LessonFlow.
 * dswActivity must be set before onCreate or any getter is called. Most getters read index 0, so
 * they assume the lists they read are not empty.
 */
package com.veldazo.dswplayer.interactions.essay.viewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel

import org.json.JSONObject

class EssayViewModel(callbacks: Callback, json: DSWLessonModel?) {

    interface Callback {
        fun setTitle(title: String)
        fun setActivityTitle(title: String)
        fun setStageColor(stage: String)
    }

    private var callback: Callback? = callbacks
    private var model: DSWLessonModel? = json
    var dswActivity: DSWActivity?= null
    var attemptCount: Int = 1

    fun onCreate() {
        // A null model prints as "Unit null | Lesson null", because string templates write out
        // null values.
        callback?.setTitle("Unit ${model?.unit} | Lesson ${model?.lessonSequence}")
        var activityNumber = ""
        // A null interactions list leaves the activity title empty, but an empty list makes it[0]
        // throw.
        dswActivity?.interactions?.let {
            activityNumber= it[0].activityNumber.orEmpty()
        }
        callback?.setActivityTitle(activityNumber)
        callback?.setStageColor(model?.stage.orEmpty())
    }

    /**
     * The !! throws a NullPointerException when dswActivity or its contentId is null.
     */
    fun getContentId() = dswActivity?.contentId!!
    fun getInstruction(): String {
        return dswActivity?.interactions?.get(0)?.instruction.orEmpty()
    }

    fun getInteractionTitle(): String {
        return dswActivity?.interactions?.get(0)?.studentActivityTitle.orEmpty()
    }

    fun getSubType(): String {
        // Calling toString on a missing subType returns the text "null", not an empty string, and
        // getModelAnswer does the same.
        return dswActivity?.interactions?.get(0)?.subType.toString()
    }

    fun getSecondaryText(): String {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent.orEmpty()
    }

    fun isSecondaryScreens(): Boolean{
        return dswActivity?.secondaryScreens.isNullOrEmpty()
    }

    fun getModelAnswer(): String {
        return dswActivity?.interactions?.get(0)?.contents?.get(0)?.modelAnswer.toString()
    }

    fun getSecondaryMedia(): ArrayList<CustomMediaViewData>? {
        val content = dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)
        // secondaryContentMedia is used whenever it is non-null, even if it is empty, and
        // secondaryImages is only the fallback.
        return if(content?.secondaryContentMedia == null){
            content?.secondaryImages
        }else{
            content?.secondaryContentMedia
        }
    }

    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val media = ArrayList<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.auxiliaryMedia?.forEach {
                // Audio entries are always kept, but a video is kept only when its imagePath is
                // non-empty. A video whose imagePath is "" is dropped, and so is any other type.
                when(it.type){
                "video"  -> {
                    if(it.imagePath.isNullOrEmpty()){
                    }
                    else{
                        media.add(it)
                    }
                }
                "audio" -> {
                    media.add(it)
                }
            }
        }
        return media
    }

    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val media = ArrayList<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.auxiliaryMedia?.forEach {
            if(it.type == "image") {
                media.add(it)
            }
        }
        return media
    }

    fun saveTypeInActivityResults(
        activityResults: ActivityResults,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit
    ) {
        // The wrapper lambdas pass each success string and each (type, message) error back to the
        // caller.
        LessonFlow.saveActivityResultByStudentId(activityResults, { response(it) }, { type, message -> error(type, message) })
    }

    fun getTypeInActivityResults(
        activityContentId: String,
        response: (JSONObject) -> Unit,
        error: (CustomSnackbar.Type) -> Unit
    ) {
        // A load error reports only a snackbar type, with no message.
        LessonFlow.getActivityResultByActivityReferenceId(activityContentId, { response(it) }, { error(it) })
    }
}
