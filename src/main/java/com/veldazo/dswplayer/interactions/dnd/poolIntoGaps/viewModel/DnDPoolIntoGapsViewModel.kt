/*
 * Turns the first interaction of a lesson activity into fill-the-gap paragraphs, a word bank and
 * gap answer objects, then restores and saves the student's progress. The caller sets dswActivity
 * and calls onCreate. onCreate reads the flags, builds answerList and the raw word bank, and then
 * splits the question text into paragraphs. Each gap slot in a paragraph is the same
 * PoolIntoGapsWord instance held in answerList, so later state changes show in both. Saved results
 * come in through updateUserAnswers, which should run before the word bank is grouped so that the
 * saved counts apply. saveUserAnswerToGlobalUserAnswer sends answer states, word bank references
 * and the score back through LessonFlow.
 */
package com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.viewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.ExtendableGenericViewParagraph
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.dnd.categorise.adapter.WordBankAdapter
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerReference
import com.veldazo.dswplayer.interactions.dnd.categorise.model.WordState
import com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.model.PoolIntoGapsWord
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.AnswerRef
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer
import org.json.JSONObject

/**
 * This ViewModel builds the pool-into-gaps questions, word bank and answers
 * and loads and saves the user's activity results.
 * **/

class DnDPoolIntoGapsViewModel(callbacks: Callback, json: DSWLessonModel?) {

    private var callback: Callback? = callbacks
    private var model: DSWLessonModel? = json
    /**
     * Must be set before onCreate; every getter here reads only the first interaction and the
     * first content of this activity.
     */
    var dswActivity: DSWActivity? = null
    /**
     * Filled by updateUserAnswers; getAnswerRefFromAPI and getPreviousDuration read it, and fall
     * back to empty or zero until it is loaded.
     */
    var dndPoolIntoGapsActivityResults : ActivityResults? = null
    /**
     * Set only at save time, so that getUserAnswerList can read the word bank state into the saved
     * answer.
     */
    var workBankAdapter: WordBankAdapter? = null
    val questionsList = ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
    var answersWordBank: ArrayList<String>? = null
    val customMediaList = ArrayList<CustomMediaViewData>()
    var answerList: ArrayList<PoolIntoGapsWord>? = null
    /**
     * Running gap counter across every question and paragraph, so the Nth gap marker in the text
     * is paired with answerList[N].
     */
    var answerIndex: Int = 0
    var isSolutionClicked = false
    /**
     * Starts at 3 and is replaced by the saved checkAnswerCount, or by 0 when the saved activity
     * is complete; 0 means no tries are left and counts as completed on save.
     */
    var attemptCount = 3
    /**
     * Read at save time: true marks the activity completed and makes the score be computed.
     */
    var rightAttempt = false
    var extendedGapLength = false
    var firstItemAsExample = false

    /**
     * The order matters: firstItemAsExample must be read before getAnswersList flags the example
     * gap, and answerList must exist before getPoolIntoGapsContent pulls gap objects out of it.
     */
    fun onCreate() {
        // A null model gives "Unit null | Lesson null", because string templates print null as
        // text.
        callback?.setTitle("Unit ${model?.unit} | Lesson ${model?.lessonSequence}")
        callback?.setActivityTitle(dswActivity?.interactions?.get(0)?.activityNumber ?: "")
        callback?.setStageColor(model?.stage ?: "")
        callback?.setInstruction(
            HelperFunctions.replaceHtmlTags(
                dswActivity?.interactions?.get(0)?.instruction ?: "",
            ),
        )
        firstItemAsExample = dswActivity?.interactions?.get(0)?.firstItemAsExample ?: false
        extendedGapLength = dswActivity?.interactions?.get(0)?.extendedGapLength ?: false
        answerList = getAnswersList()
        answersWordBank = getAnswerReference()
        getPoolIntoGapsContent()
    }

    fun answeredAllQuestions(isAnswered: Boolean) {
        callback?.enableCheckAnswer(isAnswered)
    }

    /**
     * Returns null when there is no activity, so callers compare the result with true.
     */
    fun isFirstItemAsExample() = dswActivity?.interactions?.get(0)?.firstItemAsExample

    private fun getAnswerReference() = dswActivity?.interactions?.get(0)?.contents?.get(0)?.answerReferences

    /**
     * A missing subType becomes the text "null", not an empty string.
     */
    fun getSubType() = dswActivity?.interactions?.get(0)?.subType.toString()

    fun getInteractionTitle() = dswActivity?.interactions?.get(0)?.studentActivityTitle ?: ""

    fun getSecondaryText(): String {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent ?: ""
    }

    /**
     * True means there are no secondary screens, whether the list is empty or absent.
     */
    fun isSecondaryScreens(): Boolean {
        return dswActivity?.secondaryScreens?.isEmpty() ?: true
    }

    /**
     * Prefers secondaryContentMedia and falls back to secondaryImages only when the first is null;
     * an empty list is still returned as is.
     */
    fun getSecondaryMedia(): ArrayList<CustomMediaViewData>? {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia
            ?: dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryImages
    }

    /**
     * Puts all audio items before all video items, each group in source order, and drops other
     * types; for example [video A, audio B, image C, audio D] gives [B, D, A].
     */
    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val audioList = ArrayList<CustomMediaViewData>()
        val videoList = ArrayList<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.auxiliaryMedia?.let {
            for (data in it) {
                when (data.type) {
                    "video" -> {
                        videoList.add(data)
                    }
                    "audio" -> {
                        audioList.add(data)
                    }
                }
            }
        }
        return ArrayList<CustomMediaViewData>().also { list ->
            list.addAll(audioList)
            list.addAll(videoList)
        }
    }

    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val images = ArrayList<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.auxiliaryMedia?.let {
            for (data in it) {
                if (data.type.equals("image"))
                    images.add(data)
            }
        }
        return images
    }
    /**
     * Saved word bank references from the first user answer of the loaded results, or an empty
     * list before anything is loaded.
     */
    private fun getAnswerRefFromAPI(): ArrayList<AnswerRef> {
        return dndPoolIntoGapsActivityResults?.interactions?.get(0)?.userAnswer?.get(0)?.answerRef ?: ArrayList()
    }
    /**
     * Keeps every entry in its order, the example included; the example text is what lies between
     * <s> and </s>, so "<s>cat</s>" gives "cat", and if several entries match, the last one wins.
     */
    fun getFirstExampleItemAndWordList(answerReference: ArrayList<String>): Pair<String?, ArrayList<String>> {
        val isFirstItemAnExample = isFirstItemAsExample() == true
        val list = ArrayList<String>()
        var firstExampleItem: String? = null
        answerReference.forEach {
            if (isFirstItemAnExample && it.contains("<s>", true)) {
                val afterItem = it.substringAfter("<s>")
                val beforeItem = afterItem.substringBefore("</s>")
                firstExampleItem = beforeItem
            }
            list.add(it)
        }
        return Pair(firstExampleItem, list)
    }
    /**
     * Collapses duplicates into one entry with a count, so ["a","b","a"] gives a with 2 and b with
     * 1. Entries holding <s> keep their markup so they stay recognisable as the example, while the
     * others have HTML stripped. The saved state is then applied on top.
     */
    fun getWordBankGroupByOccurrence(wordsBank: ArrayList<String>) : ArrayList<AnswerReference>{
        val wordBankList = ArrayList<AnswerReference>()
        val map =
            wordsBank.groupingBy { it }.eachCount()
        for (item in map) {
            wordBankList.add(AnswerReference(if (item.key.contains("<s>",true)) item.key else
                HelperFunctions.replaceHtmlTags(item.key),
                wordstate = WordState.NORMAL, count = item.value, actualCount = item.value))
        }
        return loadAnswerReferenceUserListFromAPI(
            wordBankList
        )
    }
    /**
     * For each question, the reference part is converted and appended first and the question part
     * second; their media go to customMediaList in the same order.
     */
    private fun getPoolIntoGapsContent() {
        val content = dswActivity?.interactions?.get(0)?.contents?.get(0)
        content?.run {
            content.question?.let { question ->
                for (questions in question) {
                    val question1 = getQuestions(
                        HelperFunctions.replaceHtmlTags(questions.reference ?: ""),
                        questions.referenceMedia
                    )
                    questionsList.addAll(question1)
                    questions.referenceMedia?.let { mediaList -> customMediaList.addAll(mediaList) }
                    val question2 = getQuestions(
                        HelperFunctions.replaceHtmlTags(questions.questionPart ?: ""),
                        questions.questionPartMedia
                    )
                    questionsList.addAll(question2)
                    questions.questionPartMedia?.let { mediaList -> customMediaList.addAll(mediaList) }
                }
            }
        }
    }

    /**
     * Every item gets the activity's image mode. Text items (type 0) become one paragraph per
     * line, and media items pass through unchanged.
     */
    private fun getQuestions(
        question: String,
        questionMedia: ArrayList<CustomMediaViewData>?
    ): ArrayList<BaseGenericView.CustomMediaViewAdapterData> {
        val result = ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
        val list: ArrayList<BaseGenericView.CustomMediaViewAdapterData> =
            BaseGenericView.manipulateData(question, questionMedia, false)
        for (data in list) {
            data.imageMode = getImageMode()
            when(data.type) {
                // Text items are split into paragraphs of words and gaps
                0 -> {
                    // Splits on opening or closing div, p and br tags and on newlines, so
                    // "<p>Hi</p>" leaves "", "Hi" and "", and only "Hi" becomes a paragraph.
                    data.text?.split("[<]\\/?(?:div|p|br)[>]|\\r?\\n".toRegex())?.forEach { line ->
                        if (line.isEmpty())
                            return@forEach
                        addResult(result, line)
                    }
                }
                else -> result.add(data)
            }
        }
        return result
    }

    private fun getImageMode(): BaseGenericView.ImageMode {
        val orientation = dswActivity?.interactions?.get(0)?.imageOrientation
        return when {
            orientation == "portrait" -> BaseGenericView.ImageMode.Portrait
            orientation == "landscape" -> BaseGenericView.ImageMode.Landscape
            else -> BaseGenericView.ImageMode.None
        }
    }

    /**
     * Builds one PARAGRAPH item out of word tokens and gap slots. Only the marker for the current
     * answerIndex is matched, so gap markers must appear in the text in numeric order. For
     * example, the token "dog[CIT_answer]answers[0][/CIT_answer]." at index 0 gives the text
     * "dog", the gap answerList[0] and the text ".", and the index moves on to 1.
     */
    private fun addResult(result: ArrayList<BaseGenericView.CustomMediaViewAdapterData>, splitParagraphString: String) {
        val paragraph = ArrayList<PoolIntoGapsWord>()
        // Words are split on single whitespace characters or &nbsp;, so consecutive spaces yield
        // empty words, which are kept.
        val questionTextList =  splitParagraphString.split("\\s|&nbsp;".toRegex())
        questionTextList.forEach { questionToken ->
            if (questionToken.contains("[CIT_answer]answers[$answerIndex][/CIT_answer]")) {
                val wordSplit =
                    questionToken.split("[CIT_answer]answers[$answerIndex][/CIT_answer]")
                if (wordSplit.first().isNotEmpty())
                    paragraph.add(PoolIntoGapsWord(CustomParagraphView.TEXT, wordSplit.first(), "", -1))
                // The gap's text placeholder "answer<index>" is replaced by the marker it stands
                // for in the question text.
                answerList?.get(answerIndex)?.text = "[CIT_answer]answers[$answerIndex][/CIT_answer]"
                answerList?.get(answerIndex)?.let { paragraph.add(it) }
                // Advanced even when answerList has no entry at this index, so that later markers
                // keep their numbering.
                answerIndex++
                if (wordSplit.last().isNotEmpty())
                    paragraph.add(PoolIntoGapsWord(CustomParagraphView.TEXT, wordSplit.last(), "", -1))
            } else {
                paragraph.add(PoolIntoGapsWord(CustomParagraphView.TEXT, questionToken, "", -1))
            }
        }
        result.add(BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, paragraph))
    }

    /**
     * Each answer becomes a gap word of type POOL_INTO_GAPS, with the text "answer<index>", its
     * index as position and the answer as the expected value. Entry 0 is flagged as the example
     * when firstItemAsExample is set. Each answer must be a String, or the cast throws.
     */
    private fun getAnswersList(): ArrayList<PoolIntoGapsWord> {
        val answerList = ArrayList<PoolIntoGapsWord>()
        val content =
            dswActivity?.interactions?.get(0)?.contents?.get(0)?.run {
               answers
            }
        content?.forEachIndexed { index, dswAnswersPoolIntoGaps ->
            answerList.add(
                PoolIntoGapsWord(
                    POOL_INTO_GAPS,
                    "answer$index",
                    "",
                    index,
                    dswAnswersPoolIntoGaps as String,
                    "",
                    if (firstItemAsExample && index == 0) true else false
                ),
            )
        }
        return answerList
    }

    /**
     * The example gap is left out of both totals: with 5 gaps, the example on and 3 marked
     * correct, calculateScore gets 2 of 4. The correct count is only lowered when it is above
     * zero.
     */
    private fun getScore(poolIntoGapsList: ArrayList<PoolIntoGapsWord>): Number {
        var correctCount = 0
        poolIntoGapsList.forEach { answer ->
            if (answer.isCorrect)
                correctCount++
        }
        var answerSize  = poolIntoGapsList.size
        answerSize = if (firstItemAsExample) answerSize - 1 else answerSize
        correctCount = if (correctCount != 0 && firstItemAsExample) correctCount - 1 else correctCount
        return HelperFunctions.calculateScore(correctCount, answerSize)
    }

    /**
     * Builds one AnswerRef per distinct word, starting with its number of occurrences. When the
     * first item is the example, its entry is reduced to the bare word with a count of 0 and its
     * flag set. A saved reference for the same word then overrides the count; for example
     * ["run","run","<s>go</s>"] gives run 2 and go 0, and a saved run count of 1 makes it 1.
     */
    fun getAnswerRefList(answerReference: ArrayList<String>): ArrayList<AnswerRef> {
        val answerRefFromAPI = getAnswerRefFromAPI()
        val isFirstItemAnExample = isFirstItemAsExample()==true
        val wordBankList = ArrayList<AnswerRef>()
        val map =
            answerReference.groupingBy { it }.eachCount()
        for (item in map) {
            var bolValue = false
            var key = item.key
            var value = item.value
            if (isFirstItemAnExample && key.contains("<s>",true)) {
                bolValue = true
                value = 0
                val afterItem = key.substringAfter("<s>")
                val beforeItem = afterItem.substringBefore("</s>")
                key = beforeItem
            }
            // When several saved references share the word, the last one's count is kept.
            answerRefFromAPI.forEach {
                if (it.word == key){
                    value = it.count
                }
            }
            wordBankList.add(AnswerRef(value, false, key, bolValue))
        }
       return wordBankList

    }
    /**
     * Matches each saved reference to the first bank entry with the same answer. A word counts as
     * used when its saved count is below the original count. Used or struck words are DISABLED,
     * their count is floored at 0, and usedCount is the original minus the saved count. For
     * example, original 3 and saved 1 gives DISABLED, count 1, usedCount 2. isUsed is also written
     * back onto the saved reference.
     */
    private fun loadAnswerReferenceUserListFromAPI(
        wordBankListExceptExample: ArrayList<AnswerReference>
    ): ArrayList<AnswerReference> {
        getAnswerRefFromAPI().forEach {
            for (item in wordBankListExceptExample) {
                if (item.answer == it.word) {
                        it.isUsed = it.count < item.actualCount
                        val isWordValid = it.isUsed == true || it.wordStrike == true
                        item.wordstate = if (!isWordValid) WordState.NORMAL else WordState.DISABLED
                        item.count = if (!isWordValid) item.count else (if (it.count <= 0) 0 else it.count)
                        item.usedCount = if (it.isUsed == true) item.actualCount - it.count else 0

                        break
                }
            }
        }
        return wordBankListExceptExample
    }
    /**
     * Zero when no results have been loaded.
     */
    fun getPreviousDuration(): Int {
        return dndPoolIntoGapsActivityResults?.duration ?: 0
    }

    /**
     * Only forwards the request to LessonFlow; the caller passes the JSON to updateUserAnswers.
     */
    fun getPoolIntoGapsActivityResults(
        activityContentId: String,
        response: ((jsonObject: JSONObject) -> Unit),
        error: ((CustomSnackbar.Type) -> Unit),
    ) {
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId, { response(it) }, { error(it) },
        )
    }

    /**
     * Parses with Gson and keeps the result for the word bank and duration lookups. Attempts
     * become 0 when the saved interaction is complete or has no checkAnswerCount, and otherwise
     * take the saved count. Answers are restored only when the saved list is not empty.
     */
    fun updateUserAnswers(jsonObject: JSONObject): Interaction? {
        val actualData: ActivityResults? = HelperFunctions.getGson().fromJson(
            jsonObject.toString(), ActivityResults::class.java,
        )
        dndPoolIntoGapsActivityResults = actualData
        val interation = actualData?.interactions?.get(0)
        val attenptCount = interation?.checkAnswerCount
        if (interation?.completed == true || attenptCount==null) attemptCount = 0
        else attemptCount = attenptCount
        val userAnswers = interation?.userAnswer?.get(0)?.answers
        userAnswers?.let {
            if (it.size > 0) {
                updateUserAnswersList(it)
            }
        }
        return interation
    }

    /**
     * Pairs saved answers with gaps by position, ignoring extras on either side. States "true" and
     * "false" reveal the gap as right or wrong. Any other state reveals it as wrong only when no
     * attempts are left; otherwise only the selected answer and its state are restored. A null
     * answer or state is stored as the text "null".
     */
    fun updateUserAnswersList(answers: ArrayList<Answers>) {
        answerList?.forEachIndexed { index, poolIntoGapsWord ->
            if (index < answers.size) {
                val state = answers[index].state.toString()
                poolIntoGapsWord.selectedAnswer = answers[index].answer.toString()
                poolIntoGapsWord.userAnswerState = state
                when {
                    state == "true" -> {
                        poolIntoGapsWord.isCorrect = true
                        poolIntoGapsWord.isRevealAnswer = true
                    }
                    state == "false" -> {
                        poolIntoGapsWord.isCorrect = false
                        poolIntoGapsWord.isRevealAnswer = true
                    }
                    attemptCount == 0 -> {
                        poolIntoGapsWord.isCorrect = false
                        poolIntoGapsWord.isRevealAnswer = true
                    }
                }
            }
        }
    }

    /**
     * The activity counts as completed when no attempts are left or the last check was right, and
     * only then is a score computed; otherwise 0 is sent. The adapter is stored first because
     * getInteractionList reads it.
     */
    fun saveUserAnswerToGlobalUserAnswer(
        activityDuration: Int,
        response: ((jsonObject: String) -> Unit),
        error: ((CustomSnackbar.Type, error: String) -> Unit),
        wordBankAdapter: WordBankAdapter
    ) {
        val contentId = dswActivity?.contentId
        val activityIndex = LessonFlow.activityIndex
        workBankAdapter = wordBankAdapter
        val isActivityCompleted = if (attemptCount == 0 || rightAttempt) true else false
        val activityResults = ActivityResults(
            activityIndex,
            contentId.toString(),
            LessonFlow.courseContentId,
            activityDuration,
            interactions = getInteractionList(isActivityCompleted),
            if (isActivityCompleted || rightAttempt) answerList?.let { getScore(it) } else 0,
            LessonFlow.studentId,
        )
        savePoolIntoGapsActivityResults(
            activityResults, { response(it) }, { type, message -> error(type, message) },
        )
    }

    /**
     * Wraps everything in a single Interaction; the completed flag fills two arguments, and the
     * current attemptCount is saved as is.
     */
    private fun getInteractionList(isCompleted: Boolean): ArrayList<Interaction> {
        val interactionModel = dswActivity?.interactions?.get(0)
        val interaction = Interaction(
            interactionModel?.activityNumber.toString(),
            interactionModel?.category.toString(),
            attemptCount,
            isCompleted,
            isCompleted,
            interactionModel?.contentId.toString(),
            interactionModel?.firstItemAsExample ?: false,
            0,
            false,
            false,
            getUserAnswerList(),
        )
        return ArrayList<Interaction>().also { it.add(interaction) }
    }

    fun savePoolIntoGapsActivityResults(
        activityResults: ActivityResults, response: ((jsonObject: String) -> Unit),
        error: ((CustomSnackbar.Type, error: String) -> Unit),
    ) {
        LessonFlow.saveActivityResultByStudentId(
            activityResults, { response(it) }, { type, message -> error(type, message) },
        )
    }

    /**
     * The answer states come from saveUserAnswer, and the word bank references are added only when
     * an adapter has been stored.
     */
    private fun getUserAnswerList(): ArrayList<UserAnswer> {
        val userAnswerList = ArrayList<UserAnswer>()
        val answerRefList = saveUserAnswer()
        workBankAdapter?.let { answerRefList.answerRef = it.getAnswerRefFromWordBank() }
        userAnswerList.add(answerRefList)
        return userAnswerList
    }

    /**
     * Writes one entry per gap in answerList order, so that updateUserAnswersList can map them
     * back by position; "updated" entries come back unrevealed unless no attempts remain.
     */
    fun saveUserAnswer(): UserAnswer {
        val userAnswer = UserAnswer()
        val answersList = ArrayList<Answers>()
        answerList?.forEach { poolIntoGapsList ->
            val answers = Answers()
            answers.answer = poolIntoGapsList.selectedAnswer
            when {
                // Means user attempts this answer and got correct answer
                poolIntoGapsList.isCorrect && poolIntoGapsList.isRevealAnswer -> {
                    answers.state = "true"
                }
                // Means user attempts this answer, but got wrong answer
                !poolIntoGapsList.isCorrect && poolIntoGapsList.isRevealAnswer -> {
                    answers.state = "false"
                }
                else -> answers.state = "updated"
            }
            answersList.add(answers)
        }
        userAnswer.answers = answersList
        return userAnswer
    }

    /**
     * Implemented by the screen, which receives the header texts in onCreate and the check-answer
     * button state.
     */
    interface Callback {
        // Enable the check answer button if the user clicks the options
        fun enableCheckAnswer(isEnable: Boolean)
        fun setActivityTitle(title: String)
        fun setTitle(title: String)
        fun setStageColor(stage: String)
        fun setInstruction(instruction: String)
    }

    companion object {
        /**
         * Type tag for gap slots, set apart from the CustomParagraphView.TEXT used for plain words
         * in a paragraph.
         */
        const val POOL_INTO_GAPS = 8
    }
}
