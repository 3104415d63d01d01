/*
 * Backs a choose-phrase lesson screen by reading the first interaction and first secondary screen
 * of the assigned DSWActivity, which supply titles, media and instructions to the view. It also
 * keeps the learner's selections directly on that activity's answer options. Saved progress
 * arrives as JSON, which updateUserAnswers parses and maps back onto those options by content
 * position. saveUserAnswer rebuilds the same one-entry-per-content list for posting.
 * saveUserAnswerToGlobalUserAnswer combines that list with attemptCount and rightAttempt into an
 * ActivityResults sent through LessonFlow. dswActivity must be set before onCreate,
 * getIsFirstItemAsExample or a save, since those force-unwrap values from it.
 */
package com.veldazo.dswplayer.interactions.choosePhrase.viewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWInteraction
import com.veldazo.dswplayer.lesson.model.DSWInteractionContent
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.DSWSecondary
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer
import org.json.JSONObject

class ChoosePhraseViewModel(
    callbacks: Callback,
    json: DSWLessonModel?
) {
    /**
     * Assigned from outside after construction; every reader below uses only interactions[0], or
     * secondaryScreens[0] and its contents[0].
     */
    var dswActivity: DSWActivity? = null
    /**
     * Read only when saving: true marks the interaction completed and correct and includes a score
     * even after checks have been counted.
     */
    var rightAttempt = false
    /**
     * Seeded from the lesson model in onCreate, replaced by the saved checkAnswerCount in
     * updateUserAnswers, and written back as checkAnswerCount; zero at save time counts as
     * completed.
     */
    var attemptCount = 0
    private var callBack: Callback? = callbacks
    private var model: DSWLessonModel? = json

    /**
     * Lets the view receive header values and the previously recorded duration without the view
     * model holding a view reference.
     */
    interface Callback {
        fun setPreviousDuration(duration: Int)
        fun setTitle(title: String)
        fun setActivityTitle(title: String)
        fun setStageColor(stage: String)
    }

    fun onCreate() {
        // A null unit or lessonSequence prints as "null" through the string templates rather than
        // being skipped.
        val title = "Unit ${model?.unit} | " + "Lesson ${model?.lessonSequence}"
        callBack?.setTitle(title)
        val activityTitle = dswActivity?.interactions?.get(0)?.activityNumber ?: ""
        callBack?.setActivityTitle(activityTitle)
        callBack?.setStageColor(model?.stage ?: "")
        // Throws if there is no activity, no interaction or a null attemptCount, so dswActivity
        // must be filled in first.
        attemptCount = dswActivity?.interactions?.get(0)?.attemptCount!!
    }

    fun getSubType(): String {
        return dswActivity?.interactions?.get(0)?.subType ?: ""
    }

    fun getSecondaryText(): String {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent ?: ""
    }

    fun isSecondaryScreens(): Boolean {
        // True when the screens list is null or empty, meaning there is nothing secondary to show.
        return dswActivity?.secondaryScreens.isNullOrEmpty()
    }

    fun getSecondaryMedia(): ArrayList<CustomMediaViewData>? {
        val mediaList = dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia
        // Falls back to secondaryImages only when secondaryContentMedia is null; an empty media
        // list is returned as is.
        return mediaList ?: dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryImages
    }

    fun getAuxiliaryText(): String {
        return dswActivity?.interactions?.get(0)?.auxiliary ?: ""
    }

    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val media = ArrayList<CustomMediaViewData>()
        val audiosArray = ArrayList<CustomMediaViewData>()
        val videoArray = ArrayList<CustomMediaViewData>()
        // Types other than video and audio, such as image, are dropped here and served by
        // getAuxiliaryImageMedia instead.
        for (sub in dswActivity?.interactions?.get(0)?.auxiliaryMedia.orEmpty()) {
            when {
                sub.type == "video" -> {
                    videoArray.add(sub)//for video add in last sequence
                }
                sub.type == "audio" -> {
                    audiosArray.add(sub)
                }
            }
        }

        // Audio first, video last: [video, audio, image, audio] comes out as [audio, audio,
        // video], each group keeping its original order.
        media.addAll(audiosArray)
        media.addAll(videoArray)
        return media
    }

    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val media = ArrayList<CustomMediaViewData>()
        for (sub in dswActivity?.interactions?.get(0)?.auxiliaryMedia.orEmpty()) {
            if (sub.type.equals("image")) {
                media.add(sub)
            }
        }

        return media
    }

    fun getInstruction(): String {
        return dswActivity?.interactions?.get(0)?.instruction ?: ""
    }

    fun getInteractionTitle(): String {
        return dswActivity?.interactions?.get(0)?.studentActivityTitle ?: ""
    }

    fun getIsFirstItemAsExample(): Boolean {
        // Throws when the flag is null; getScore calls this, so a save fails too in that case.
        return dswActivity?.interactions?.get(0)?.firstItemAsExample!!
    }

    fun getImageMode(): BaseGenericView.ImageMode {
        return (when (dswActivity?.interactions?.get(0)?.imageOrientation) {
            "portrait" -> BaseGenericView.ImageMode.Portrait
            "landscape" -> BaseGenericView.ImageMode.Landscape
            else -> BaseGenericView.ImageMode.None
        })
    }

    /**
     * Counts every option marked correctAnswerType 1 across all contents, so a content with two
     * such options adds two.
     */
    private fun getScore(): Number {
        var count = 0
        var itemSize = dswActivity?.interactions?.get(0)?.contents?.size ?: 0
        if (dswActivity?.interactions?.get(0)?.contents != null) {
            dswActivity?.interactions?.get(0)?.contents!!.forEach { result ->
                result?.answerOptions?.forEach { answer ->
                    // 1 marks a correct answer
                    if (answer.correctAnswerType == 1) {
                        count++
                    }
                }
            }
        }

        // The example item is taken out of both totals: 4 contents with 3 marked options become
        // calculateScore(2, 3).
        if (getIsFirstItemAsExample()) {
            itemSize = itemSize.minus(1)
            count = count.minus(1)
        }

        return HelperFunctions.calculateScore(count, itemSize)
    }

    fun updateUserAnswers(jsonObject: JSONObject): Interaction? {
        val gson = HelperFunctions.gson
        // Only the first interaction and its first userAnswer entry are used; a missing duration
        // or check count falls back to zero.
        val activityResult = gson.fromJson(jsonObject.toString(), ActivityResults::class.java)
        val interaction: Interaction? = activityResult?.interactions?.get(0)
        callBack?.setPreviousDuration(activityResult.duration ?: 0)
        attemptCount = interaction?.checkAnswerCount ?: 0
        val answer = interaction?.userAnswer?.get(0)
        if (answer?.answers != null) {
            updateUserAnswersList(answer.answers!!)
        }

        return interaction
    }

    /**
     * Answers are matched by position, entry i belonging to content i, so the list needs at least
     * as many entries as there are contents; saveUserAnswer's one-entry-per-content list provides
     * that.
     */
    fun updateUserAnswersList(answers: ArrayList<Answers>) {
        var loopCounter = 0
        if (dswActivity?.interactions?.get(0)?.contents != null) {
            dswActivity?.interactions?.get(0)?.contents!!.forEach { result ->
                result?.answerOptions?.forEach { answer ->
                    if (HelperFunctions.replaceHtmlTags(answer.option.toString()).trim() == HelperFunctions.replaceHtmlTags(
                            answers[loopCounter].answer.toString()
                        ).trim()
                    ) {
                        answer.option = answers[loopCounter].answer.toString()
                        answer.userAnswerState = answers[loopCounter].state.toString()
                        answer.isUserSelected = true
                    }
                }

                // Advances once per content, not per option, keeping the index aligned with
                // content order.
                loopCounter += 1
            }
        }
    }

    fun saveUserAnswerToGlobalUserAnswer(
        activityDuration: Int,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit,
    ) {
        // Completed when no checks were counted or the last attempt was right; for example,
        // attemptCount 2 with rightAttempt false gives status false, score 0, and isCompleted and
        // isCorrect false.
        val status =
            attemptCount == 0 || rightAttempt
        val activityModel = ActivityResults(
            activityIndex = LessonFlow.activityIndex,
            contentId = dswActivity?.contentId.toString(),
            courseContentId = LessonFlow.courseContentId,
            duration = activityDuration,
            interactions = getInteractionList(status),
            score = if (status || rightAttempt) getScore() else 0,
            studentId = LessonFlow.studentId
        )
        saveChoosePhraseActivityResults(
            activityModel,
            { result -> response(result) },
            { type, message -> error(type, message) }
        )
    }

    fun saveChoosePhraseActivityResults(
        activityResults: ActivityResults,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit,
    ) {
        // Delegates persistence to LessonFlow; callers get its result string or a snackbar type
        // with a message.
        LessonFlow.saveActivityResultByStudentId(
            activityResults,
            { result -> response(result) },
            { type, message -> error(type, message) }
        )
    }

    private fun getInteractionList(isCompleted: Boolean): ArrayList<Interaction> {
        // isCorrect mirrors isCompleted, so a completed save is always reported as correct.
        val interaction = Interaction(
            activityNumber = dswActivity?.interactions?.get(0)?.activityNumber.toString(),
            category = dswActivity?.interactions?.get(0)?.category.toString(),
            checkAnswerCount = attemptCount,
            isCompleted = isCompleted,
            isCorrect = isCompleted,
            contentId = dswActivity?.interactions?.get(0)?.contentId.toString(),
            firstItemAsExample = dswActivity?.interactions?.get(0)?.firstItemAsExample ?: false,
            0,
            false,
            false,
            userAnswer = getUserAnswerList()
        )

        val arrList = ArrayList<Interaction>()
        arrList.add(interaction)
        return arrList
    }

    private fun getUserAnswerList(): ArrayList<UserAnswer> {
        // Always a single UserAnswer wrapping one Answers per content.
        val answers = saveUserAnswer()
        val arrList = ArrayList<UserAnswer>()
        arrList.add(answers)
        return arrList
    }

    fun saveUserAnswer(): UserAnswer {
        val answers = UserAnswer()
        val arrAnswers = ArrayList<Answers>()
        if (dswActivity?.interactions?.get(0)?.contents != null) {
            dswActivity?.interactions?.get(0)?.contents!!.forEach { result ->
                val answer = Answers()
                result?.answerOptions?.forEach { answerOption ->
                    if (answerOption.isUserSelected == true) {
                        // Keeps the text between the first <p> and the following </p>, so "<p>Go
                        // home</p>" becomes "Go home"; without those tags the whole text is kept.
                        answer.answer = answerOption.option
                            ?.substringAfter("<p>")
                            ?.substringBefore("</p>")
                        // 1 marks a correct answer, 2 an incorrect one
                        answer.state = when (answerOption.correctAnswerType) {
                            // Any other value, including 0 after resetUserAnswers, is stored as
                            // "updated".
                            1 -> "true"
                            2 -> "false"
                            else -> "updated"
                        }
                        answer.correct = answerOption.isCorrect
                    }
                }

                arrAnswers.add(answer)
            }
        }

        answers.answers = arrAnswers
        return answers
    }

    /**
     * Clears selection and check state on every option but leaves the option text, which
     * updateUserAnswersList may have replaced with saved text.
     */
    fun resetUserAnswers() {
        if (dswActivity?.interactions?.get(0)?.contents != null) {
            dswActivity?.interactions?.get(0)?.contents!!.forEach { result ->
                result?.answerOptions?.forEach { answer ->
                    answer.isUserSelected = false
                    answer.correctAnswerType = 0
                    answer.userAnswerState = ""
                }
            }
        }
    }

    //------------------------
    // API Calls
    //------------------------

    fun getChoosePhraseActivityResults(
        activityContentId: String,
        response: (JSONObject) -> Unit,
        error: (CustomSnackbar.Type) -> Unit
    ) {
        // Fetches saved results for the given content id through LessonFlow; failures report only
        // a snackbar type.
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId,
            { result -> response(result) },
            { type -> error(type) }
        )
    }
}
