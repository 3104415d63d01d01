/*
 * Builds the state behind a gap-fill activity. It reads the first interaction of dswActivity for
 * titles, media, instructions and answer options, turns the question text into paragraph rows of
 * plain words and gap words, and restores or saves the student's answers through LessonFlow.
 * onCreate must run after model and dswActivity are set. Each gap in a row is the same GapFillWord
 * object held in answerList, so a change made to a gap through a row is what getScore and
 * saveUserAnswer read. Callback receives the header texts and the check-answer toggle.
 */
package com.veldazo.dswplayer.interactions.gapFill.viewModel

import com.google.gson.Gson
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.ExtendableGenericViewParagraph
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.gapFill.model.AnswerOptionsItem
import com.veldazo.dswplayer.interactions.gapFill.model.AnswersItem
import com.veldazo.dswplayer.interactions.gapFill.model.GapFillWord
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer
import org.json.JSONObject

class GapFillViewModel(callbacks: Callback, json: DSWLessonModel?) {
    private var callback: Callback? = callbacks
    var model: DSWLessonModel? = json
    /**
     * Must be assigned before onCreate; nearly every method reads interactions[0] and contents[0]
     * from it.
     */
    var dswActivity: DSWActivity? = null
    var answerList: ArrayList<GapFillWord>? = null
    /**
     * Loaded from the activity in onCreate and replaced by updateUserAnswers; a nonzero value with
     * rightAttempt false makes the saved result incomplete with score 0.
     */
    var attemptCount = 0
    var firstItemAsExample = false
    var extendedGapLength = false
    var isSolutionClicked = false
    var rightAttempt = false
    /**
     * Cursor into answerList that moves forward as gap markers are found across all addResult
     * calls. It is never reset, so running getGapFillContent again would start from the last gap.
     */
    var answerIndex = 0
    val questionsList = arrayListOf<BaseGenericView.CustomMediaViewAdapterData>()
    val customMediaList = arrayListOf<CustomMediaViewData>()

    fun onCreate() {
        val lessonNumber = "Unit ${model?.unit} | Lesson ${model?.lessonSequence}"
        callback?.setTitle(lessonNumber)
        val activityNumber = dswActivity?.interactions?.get(0)?.activityNumber ?: ""
        // The !! throws when the interaction or its attemptCount is null.
        attemptCount = dswActivity?.interactions?.get(0)?.attemptCount!!
        callback?.setActivityTitle(activityNumber)
        callback?.setStageColor(model?.stage ?: "")
        callback?.setInstruction(HelperFunctions.replaceHtmlTags(dswActivity?.interactions?.get(0)?.instruction ?: ""))
        firstItemAsExample = dswActivity?.interactions?.get(0)?.firstItemAsExample ?: false
        extendedGapLength = dswActivity?.interactions?.get(0)?.extendedGapLength ?: false
        // Order matters: firstItemAsExample must already be set for getAnswersList, and answerList
        // must exist before getGapFillContent looks gaps up by answerIndex.
        answerList = getAnswersList()
        getGapFillContent()
    }

    fun getInteractionTitle(): String {
        return dswActivity?.interactions?.get(0)?.studentActivityTitle ?: ""
    }
    fun getSubType(): String {
        // With no subType this returns the text "null", because toString is called on a nullable
        // value.
        return dswActivity?.interactions?.get(0)?.subType.toString()
    }

    fun getSecondaryText(): String {
        // Assumes at least one secondary screen with at least one content; get(0) on an empty list
        // throws.
        val contents = dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)
        return contents?.secondaryContent ?: ""
    }

    /**
     * Returns true when the secondary screen list is empty or missing, and false when it has any
     * screen.
     */
    fun isSecondaryScreens(): Boolean {
        return dswActivity?.secondaryScreens?.isEmpty() ?: true
    }

    fun getSecondaryMedia(): ArrayList<CustomMediaViewData>?{
        val contents = dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)
        // secondaryImages is used only when secondaryContentMedia is null.
        return contents?.secondaryContentMedia ?: contents?.secondaryImages
    }

    /**
     * Audios are placed before videos and other types are dropped. For example, [video A, audio B,
     * image C] gives [B, A].
     */
    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val audios: ArrayList<CustomMediaViewData> = arrayListOf()
        val videos: ArrayList<CustomMediaViewData> = arrayListOf()
        val requiredMedia = dswActivity?.interactions?.get(0)
        requiredMedia?.auxiliaryMedia?.forEach {
            when (it.type) {
                "video" -> videos.add(it)
                "audio" -> audios.add(it)
            }
        }
        val media: ArrayList<CustomMediaViewData> = arrayListOf()
        media.addAll(audios)
        media.addAll(videos)
        return media
    }

    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val images: ArrayList<CustomMediaViewData> = arrayListOf()
        val requiredImages = dswActivity?.interactions?.get(0)
        requiredImages?.auxiliaryMedia?.forEach {
            // A null type compares unequal here, so such items are skipped.
            if (it.type.equals("image")) {
                images.add(it)
            }
        }
        return images
    }

    fun answeredAllQuestions(isAnswered: Boolean) {
        callback?.enableCheckAnswer(isAnswered)
    }

    /**
     * Each entry in content.answers becomes one gap word whose position is its index and whose id
     * is "answer{index}". Only the first gap is flagged as the example, and only when
     * firstItemAsExample is set.
     */
    private fun getAnswersList(): ArrayList<GapFillWord> {
        val answersList: ArrayList<GapFillWord> = arrayListOf()
        val content = dswActivity?.interactions?.get(0)?.contents?.get(0)
        if(!content?.answers.isNullOrEmpty()) {
            for ((index, item) in content?.answers!!.withIndex()) {
                var options: ArrayList<AnswerOptionsItem> = arrayListOf()
                val answerOptions =
                    Gson().fromJson(Gson().toJson(item), AnswersItem::class.java).answerOptions
                options.addAll(answerOptions!!)

                val gapFillWord = GapFillWord(
                    FILL_IN_ANSWERS,
                    index,
                    "",
                    "answer${index}",
                    options,
                    "",
                    firstItemAsExample && index == 0,
                    false,
                    false
                )
                answersList.add(gapFillWord)
            }
        }
        return answersList
    }

    /**
     * For each question item, the reference rows are added first and then the questionPart rows,
     * and the media of both go into customMediaList.
     */
    private fun getGapFillContent() {
        val content = dswActivity?.interactions?.get(0)?.contents?.get(0)
        if(!content?.question.isNullOrEmpty()) {
            for (item in content?.question!!) {
                val question = getQuestions(
                    HelperFunctions.replaceHtmlTags(item.reference ?: ""),
                    item.referenceMedia
                )
                questionsList.addAll(question)
                item.referenceMedia?.let { customMediaList.addAll(it) }
                val questionPart = getQuestions(
                    HelperFunctions.replaceHtmlTags(item.questionPart ?: ""),
                    item.questionPartMedia
                )
                questionsList.addAll(questionPart)
                item.questionPartMedia?.let { customMediaList.addAll(it) }
            }
        }
    }

    private fun getQuestions(question: String, questionMedia: ArrayList<CustomMediaViewData>?): ArrayList<BaseGenericView.CustomMediaViewAdapterData> {
        val result = ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
        val paragraph = BaseGenericView.manipulateData(question, questionMedia, false)
        paragraph.forEach {
            it.imageMode = getImageMode()
            if (it.type == BaseGenericView.TEXT) {
                val paragraphString = it.text
                // Splits on opening or closing div and p tags, on <br> and </br>, and on \n or
                // \r\n line breaks. Empty pieces are skipped, so "a<br>b" gives two paragraph
                // rows, "a" and "b".
                val splitParagraphString = paragraphString?.split("[<]\\/?(?:div|p|br)[>]|\\r?\\n".toRegex())
                splitParagraphString?.let {
                    it.forEach { item ->
                        if (item.isNotEmpty()) {
                            addResult(result, item)
                        }
                    }
                }
            } else {
                result.add(it)
            }
        }
        return result
    }

    private fun getImageMode(): BaseGenericView.ImageMode {
        return when(dswActivity?.interactions?.get(0)?.imageOrientation){
            "portrait" -> BaseGenericView.ImageMode.Portrait
            "landscape" -> BaseGenericView.ImageMode.Landscape
            else -> BaseGenericView.ImageMode.None
        }
    }

    private fun addResult(result: ArrayList<BaseGenericView.CustomMediaViewAdapterData>, splitParagraphString: String) {
        var words = arrayListOf<GapFillWord>()
        // Words are split on whitespace and on the literal "&nbsp;" entity. Each call produces one
        // row holding its words and gaps.
        val tokens = splitParagraphString.split("\\s|&nbsp;".toRegex())
        tokens.forEach {
            // A word holding the current gap marker becomes the gap; other words are plain text
            if (it.contains("[CIT_answer]answers[${answerIndex}][/CIT_answer]")) {
                // The whole token becomes the gap's text, including any characters around the
                // marker.
                answerList?.get(answerIndex)?.text = it
                answerList?.get(answerIndex)?.let { it2 ->
                    words.add(it2)
                }
                // The cursor stops at the last answer so later lookups stay in range; gaps after
                // the last one keep pointing at it.
                if (answerIndex != answerList?.size!! - 1) {
                    answerIndex += 1
                }
            }else {
                // Once answers exist, answerIndex never exceeds size - 1, so this holds. With an
                // empty answerList it is 0 <= -1, which is false, and the row's plain words are
                // left out.
                if (answerIndex <= answerList?.size!! - 1){
                    var options = arrayListOf<AnswerOptionsItem>()
                    // Each plain word gets a fresh list holding the current gap's options and is
                    // given position -1.
                    options.addAll(answerList?.get(answerIndex)?.answer!!)
                    val gapFillWord = GapFillWord(CustomParagraphView.TEXT, -1, it, "", options)
                    words.add(gapFillWord)
                }
            }
        }
        // Each call adds exactly one paragraph row.
        result.add(BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, words))
    }

    /**
     * When firstItemAsExample is set, one is taken off total and off count (unless count is 0).
     * With 5 gaps of which 3 are marked correct, this passes (2, 4) to calculateScore.
     */
    private fun getScore(): Number{
            var count = 0
            var total = 0
            answerList?.forEach {
                if (it.isCorrect == true)
                    count+= 1
            }
            if (count != 0 && firstItemAsExample){
                count -= 1
            }
            if (answerList != null){
                total = answerList!!.size
                if (firstItemAsExample){
                    total -= 1
                }
            }
        return HelperFunctions.calculateScore(count, total)
    }

    /**
     * Parses a stored result, sends its duration to the callback, and restores the first
     * userAnswer's answers. attemptCount restarts at 0 if the interaction was completed; otherwise
     * it continues from checkAnswerCount.
     */
    fun updateUserAnswers(jsonObject: JSONObject): Interaction?{
        val activityResult = HelperFunctions.gson.fromJson(jsonObject.toString(), ActivityResults::class.java)
        val interaction = activityResult?.interactions?.get(0)
        val duration = activityResult?.duration ?: 0
        callback?.setPreviousDuration(duration)
        attemptCount = if (interaction?.completed == true){
            0
        }else{
            interaction?.checkAnswerCount ?: 0
        }
        // A present but empty userAnswer list makes get(0) throw.
        val userAnswers = interaction?.userAnswer?.get(0)
        userAnswers?.answers?.let { updateUserAnswersList(it) }
        return interaction
    }

    /**
     * Saved answers are matched to gaps by position. answers must have at least as many entries as
     * answerList, or the indexed access throws.
     */
    private fun updateUserAnswersList(answers: ArrayList<Answers>) {
        val answerList = this.answerList
        answerList?.forEachIndexed { index, item ->
            if (answers[index] != null) {
                if (answers.get(index).answer != null) {
                    item.editTextString = answers.get(index).answer.toString()
                    item.answer?.forEach {
                        // Options are compared by string form, and every matching option is marked
                        // as selected.
                        if (it.option.toString() == answers.get(index).answer.toString()) {
                            it.setUserSelected(true)
                        }
                    }
                }
                // The correctness flag is restored only when a state was saved alongside it.
                if (answers.get(index).state != null) {
                    item.userAnswerState = answers.get(index).state.toString()
                    item.isCorrect = answers.get(index).isCorrect
                }
            }
        }
    }

    /**
     * Forwards to LessonFlow, wrapping the caller's success and error handlers unchanged.
     */
    fun getGapFillActivityResults(
        activityContentId: String,
        response: (jsonObject: JSONObject) -> Unit,
        error: (type: CustomSnackbar.Type) -> Unit
    ) {
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId, { jsonObject -> response(jsonObject) }, { type -> error(type) } )
    }

    fun saveUserAnswerToGlobalUserAnswer(
        activityDuration: Int,
        response: (jsonObject: String) -> Unit,
        error: (type: CustomSnackbar.Type, errorMessage: String) -> Unit){
        val activityIndex = LessonFlow.activityIndex
        // completed is true when attemptCount is 0 or rightAttempt is set. With attemptCount 2 and
        // rightAttempt false, completed is false and the score sent is 0.
        val completed = !(attemptCount != 0 && !rightAttempt)
        val activityResult = ActivityResults(
            activityIndex, dswActivity?.contentId.toString(), LessonFlow.courseContentId, activityDuration, getInteractionList(completed),
             if (!completed && !rightAttempt) 0 else getScore(), LessonFlow.studentId)
        saveGapFillActivityResults(activityResult, { jsonObject -> response(jsonObject) }, { type, errorMessage -> error(type, errorMessage) })
    }

    fun saveGapFillActivityResults(
        activityResults: ActivityResults,
        response: (jsonObject: String) -> Unit,
        error: (type: CustomSnackbar.Type, errorMessage: String) -> Unit){
        LessonFlow.saveActivityResultByStudentId(
            activityResults, { jsonObject -> response(jsonObject) }, { type, errorMessage -> error(type, errorMessage) } )
    }

    private fun getInteractionList(isCompleted: Boolean): ArrayList<Interaction>{
        val contents = dswActivity?.interactions?.get(0)
        // isCompleted fills two argument positions, and the current attemptCount is stored with
        // the interaction.
        val interaction = Interaction(
            contents?.activityNumber.toString(), contents?.category.toString(), attemptCount, isCompleted, isCompleted,
            contents?.contentId.toString(), contents?.firstItemAsExample ?: false, 0, false, false, getUserAnswerList())
        val interactions = ArrayList<Interaction>()
        interactions.add(interaction)
        return interactions
    }

    private fun getUserAnswerList(): ArrayList<UserAnswer>{
        val userAnswer = saveUserAnswer()
        val answerList = ArrayList<UserAnswer>()
        answerList.add(userAnswer)
        return  answerList
    }

    /**
     * Produces one Answers per gap in answerList order, the same order updateUserAnswersList
     * relies on when it restores them by index.
     */
    fun saveUserAnswer(): UserAnswer {
        val userAnswer = UserAnswer()
        val userAnswersList = ArrayList<Answers>()
        answerList?.forEach {
            val answers = Answers()
            answers.answer = it.editTextString
            answers.state = it.userAnswerState
            answers.isCorrect = it.isCorrect
            userAnswersList.add(answers)
        }
        userAnswer.answers = userAnswersList
        return userAnswer
    }

    /**
     * Implemented by the screen; onCreate fills the header through it, and answeredAllQuestions
     * toggles the check-answer action.
     */
    interface Callback {
        fun setTitle(title: String)
        fun setPreviousDuration(previousDuration: Int)
        fun enableCheckAnswer(isEnable: Boolean)
        fun setActivityTitle(title: String)
        fun setStageColor(color: String)
        fun setInstruction(text: String)
    }

    companion object{
        /**
         * Type given to gap words in getAnswersList; plain words in addResult use
         * CustomParagraphView.TEXT instead.
         */
        const val FILL_IN_ANSWERS = 7
    }
}
