/*
 * Supplies lesson data to a short-answer activity screen. Most getters read the first interaction
 * and its first content from dswActivity, or the first secondary screen. Auxiliary media is
 * filtered by its type string. dswActivity must be assigned before onCreate, which pushes titles
 * and stage colour through Callback and collects question-part media. Saving and loading results
 * are handed straight to LessonFlow.
 */
package com.veldazo.dswplayer.interactions.shortAnswers.viewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWInteraction
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.DSWQuestion

import org.json.JSONObject

class ShortAnswersViewModel constructor(
    callbacks: Callback,
    json: DSWLessonModel?
) {

    interface Callback {
        fun setTitle(title: String)
        fun setActivityTitle(title: String)
        fun setStageColor(stage: String)
    }

    var interactions: DSWInteraction? = null
    private var callback: Callback? = callbacks
    var dswActivity: DSWActivity? = null
    private var model: DSWLessonModel? = json
    var attemptCount = 1
    /**
     * Shared result list that getShortAnswerMediaContent fills.
     */
    val customMediaList= arrayListOf<CustomMediaViewData>()

    /**
     * With unit 3 and lessonSequence 2 the title is "Unit 3 | Lesson 2". A null model prints
     * "null" in those places.
     */
    fun onCreate() {

        callback?.setTitle("Unit ${model?.unit} | Lesson ${model?.lessonSequence}")
        // Caches the first interaction for getImageMode. Until onCreate runs, getImageMode returns
        // None.
        interactions = dswActivity?.interactions?.get(0)
        callback?.setActivityTitle(dswActivity?.interactions?.get(0)?.activityNumber ?: "")
        callback?.setStageColor(model?.stage ?: "")
        getShortAnswerMediaContent()

    }

    fun getColumnQuestions(): List<DSWQuestion> {
        // Throws if the question list is null, and get(0) throws if interactions or contents is
        // empty.
        return dswActivity?.interactions?.get(0)?.contents?.get(0)?.question!!
    }

    fun isSecondaryScreens(): Boolean {
        // True when secondaryScreens is null or empty.
        return dswActivity?.secondaryScreens.isNullOrEmpty()
    }

    fun getInteractionTitle(): String {
        return dswActivity?.interactions?.get(0)?.studentActivityTitle ?: ""
    }

    fun getSubType(): String {
        // A null subType becomes the text "null", not an empty string.
        return dswActivity?.interactions?.get(0)?.subType.toString()
    }

    fun getAnswers(): List<String> {
        // The cast throws if answers or any link before it is null. Element types are not checked.
        return dswActivity?.interactions?.get(0)?.contents?.get(0)?.answers as List<String>
    }

    fun isFirstItemExample(): Boolean {
        // Throws when firstItemAsExample or any link before it is null.
        return dswActivity?.interactions?.get(0)?.firstItemAsExample as Boolean
    }

    fun getSecondaryText(): String {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent ?: ""
    }

    fun getInstruction(): String {
        return dswActivity?.interactions?.get(0)?.instruction ?: ""
    }

    fun getSecondaryMedia(): ArrayList<CustomMediaViewData>? {
        // Prefers secondaryContentMedia and falls back to secondaryImages. It returns null when
        // both are missing.
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia ?: dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryImages
    }

    /**
     * Keeps only "video" and "audio" entries. "image" entries go to getAuxiliaryImageMedia
     * instead, and other types are dropped by both.
     */
    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val imagesList = arrayListOf<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.let {
            it.auxiliaryMedia?.forEach { media ->
                if (media.type == "video" || media.type == "audio") {
                    imagesList.add(media)
                }
            }
        }
        return imagesList
    }

    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val imagesList = arrayListOf<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.let {
            it.auxiliaryMedia?.forEach { media ->
                if (media.type == "image") {
                    imagesList.add(media)
                }
            }
        }
        return imagesList
    }

    /**
     * Appends to customMediaList instead of rebuilding it, so a second call adds the same items
     * again after the ones from onCreate.
     */
    fun getShortAnswerMediaContent(): ArrayList<CustomMediaViewData> {
        dswActivity?.interactions?.get(0)?.contents?.get(0)?.let { content ->
            content.question?.forEach { question ->
                question.questionPartMedia?.let {
                    customMediaList.addAll(it)
                }
            }
        }
        return customMediaList
    }

    fun getImageMode(): BaseGenericView.ImageMode {
        // Any other value, including null, maps to None.
        return when (interactions?.imageOrientation) {
            "portrait" -> BaseGenericView.ImageMode.Portrait
            "landscape" -> BaseGenericView.ImageMode.Landscape
            else -> BaseGenericView.ImageMode.None
        }
    }

    /**
     * Passes both callbacks through unchanged.
     */
    fun saveTypeInActivityResults(activityResults: ActivityResults, response: (responsePost: String) -> Unit, error: (type: CustomSnackbar.Type, errorMsg:String) -> Unit){
        LessonFlow.saveActivityResultByStudentId(
            activityResults,
            { responsePost -> response(responsePost) },
            { type, errorMsg -> error(type, errorMsg) }
        )
    }

    /**
     * The error callback receives only the type, not a message.
     */
    fun getTypeInActivityResults(activityContentId: String, response: (responsePost: JSONObject) -> Unit, error: (type: CustomSnackbar.Type) -> Unit) {
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId,
            { responsePost -> response(responsePost) },
            { type -> error(type) }
        )
    }

}
