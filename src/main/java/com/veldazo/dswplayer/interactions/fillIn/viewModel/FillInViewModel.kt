package com.veldazo.dswplayer.interactions.fillIn.viewModel

import androidx.lifecycle.ViewModel
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView.CustomMediaViewAdapterData
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView.ImageMode
import com.veldazo.dswplayer.customViews.customMedia.ExtendableGenericViewParagraph
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView
import com.veldazo.dswplayer.helpers.HelperFunctions.Companion.calculateScore
import com.veldazo.dswplayer.helpers.HelperFunctions.Companion.gson
import com.veldazo.dswplayer.helpers.HelperFunctions.Companion.replaceHtmlTags
import com.veldazo.dswplayer.interactions.fillIn.model.FillInWord
import com.veldazo.dswplayer.interactions.fillIn.model.WordBankReference
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer
import org.json.JSONObject
import java.util.Locale

/**
 * Fill ViewModel class
 * @param callbacks Call Back Interface
 * @param response DSW Lesson Model
 */
class FillInViewModel(
    callbacks: Callback,
    response: DSWLessonModel?
) : ViewModel() {
    interface Callback {
        fun enableCheckAnswer(isEnable: Boolean)
        fun setStageColor(stage: String)
        fun setTitle(title: String)
        fun setInstruction(instruction: String)
        fun setActivityTitle(title: String)
        fun showNextButton()
        fun updateUserAnswers()
        fun setPreviousDuration(duration: Int)
    }

    /**
     * Callback Properties
     */
    private var callBack: Callback? = callbacks

    /**
     * DSWLesson Model
     */
    private var model: DSWLessonModel? = response

    /**
     * DSW Activity
     */
    var dswActivity: DSWActivity? = null

    /**
     * restructur word list
     */
    var answerList: ArrayList<FillInWord>? = null

    /**
     * current check answer attempt count
     */
    var attemptCount: Int = 3

    /**
     * variable to store if activity has strict validation or not
     */
    private var strictValidation: Boolean = false

    var firstItemAsExample = false

    /**
     * variable to store if activity has extended gap length or not
     */
    var extendedGapLength = false

    /**
     * validation properties
     */
    var isSolutionClicked = false
    var rightAttempt = false

    var answerIndex = 0

    val questionsList = arrayListOf<CustomMediaViewAdapterData>()
    val customMediaList = arrayListOf<CustomMediaViewData>()

    /**
     * Function to assign title, instruction and activity settings, and to build the content.
     */
    fun onCreate() {
        callBack?.setTitle("Unit ${model?.unit} | Lesson ${model?.lessonSequence}")
        // Only the first interaction is used, and get(0) throws if the interactions list is
        // present but empty.
        callBack?.setActivityTitle(dswActivity?.interactions?.get(0)?.activityNumber.orEmpty())
        callBack?.setStageColor(model?.stage.orEmpty())
        callBack?.setInstruction(replaceHtmlTags(dswActivity?.interactions?.get(0)?.instruction.orEmpty()))
        strictValidation = dswActivity?.interactions?.get(0)?.strictValidation ?: false
        firstItemAsExample = dswActivity?.interactions?.get(0)?.firstItemAsExample ?: false
        extendedGapLength = dswActivity?.interactions?.get(0)?.extendedGapLength ?: false
        // The answer words must exist before getFillInContent runs, because addResult takes them
        // from answerList by answerIndex. firstItemAsExample must be set first, since
        // getAnswersList marks index 0 as the example from it.
        answerList = getAnswersList()
        getFillInContent()
    }

    /**
     * A missing subType yields the string "null", not an empty string.
     */
    val subType get() = dswActivity?.interactions?.get(0)?.subType.toString()

    val interactionTitle get() = dswActivity?.interactions?.get(0)?.studentActivityTitle.orEmpty()

    val secondaryText get() = dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent.orEmpty()

    /**
     * True when the secondary screens are missing or empty.
     */
    val isSecondaryScreens get(): Boolean = dswActivity?.secondaryScreens?.isEmpty() ?: true

    /**
     * secondaryImages is used only when secondaryContentMedia is null.
     */
    fun getSecondaryMedia() = dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia
        ?: dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryImages

    /**
     * function to get word bank list
     */
    fun getWordBankList(): ArrayList<WordBankReference> {
        val wordBankList = arrayListOf<WordBankReference>()
        // Each distinct reference appears once with its number of occurrences, so ["a", "b", "a"]
        // gives a with 2 and b with 1.
        dswActivity?.interactions?.get(0)?.contents?.get(0)?.answerReferences?.groupingBy { it }?.eachCount()
            ?.let { repeatingValues ->
                repeatingValues.forEach {
                    wordBankList.add(
                        WordBankReference(
                            it.key,
                            it.value
                        )
                    )
                }
            }
        return wordBankList
    }

    /**
     * Get auxiliary media
     */
    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val list = arrayListOf<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.auxiliaryMedia?.forEach {
            // Only video and audio go here, and only image goes to getAuxiliaryImageMedia, so
            // media of any other type is returned by neither.
            if (it.type == "video" || it.type == "audio")
                list.add(it)
        }
        return list

    }

    /**
     * Get auxiliary image media
     */
    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val list = arrayListOf<CustomMediaViewData>()
        dswActivity?.interactions?.get(0)?.auxiliaryMedia?.forEach {
            if (it.type == "image")
                list.add(it)
        }
        return list
    }

    /**
     * getScore function will determine the user score according to correct answer list
     * @return score value
     */
    private fun getScore(): Number {
        var userScore = 0
        var total = 0
        answerList?.let {
            it.forEach { word ->
                if (word.isCorrect == true)
                    userScore += 1
            }
            total = it.size - if (firstItemAsExample) 1 else 0

            // The example item is left out of both counts. For 5 answers with 4 marked correct,
            // the score is 3 out of 4.
            if (userScore != 0 && firstItemAsExample) userScore -= 1
        } ?: run {
            // With no answer list, the score is computed as 0 out of 0.
            total = 0
        }
        return calculateScore(userScore, total)
    }

    /**
     * Function to determine if user completed the activity
     * @param isAnswered Boolean to indicates user completed the activity
     */
    fun answeredAllQuestions(isAnswered: Boolean) {
        callBack?.enableCheckAnswer(isAnswered)
    }

    fun updateUserAnswers(answers: ArrayList<Answers>) {
        answerList?.forEachIndexed { index, fillInWord ->
            answers[index].answer?.let { answer ->
                fillInWord.editTextString = answer.toString()
            }
            fillInWord.userAnswerState = answers[index].state.toString()
            // Only "true", "false" and "edit" set a verdict. Any other state, including "null"
            // from a missing state, leaves isCorrect null, which is neither right nor wrong.
            fillInWord.isCorrect = when (fillInWord.userAnswerState) {
                "true" -> true
                "false", "edit" -> false
                else -> null
            }
        }
    }

    /** Function to validate user answers
     * it validates user answers and determine if all the answer are correct
     */
    fun validateAnswers() {

        answerList?.let { answerList ->

            answerList.forEach { fillInWord ->
                val ansArray = replaceHtmlTags(fillInWord.answer).split("^^")
                if (strictValidation) {
                    strictValidation(ansArray, fillInWord)
                } else {
                    nonStrictValidation(ansArray, fillInWord)
                }
            }

            /**
             * Set Next Button Status
             */
            if (this.isAnsweredAllCorrect()) {
                // The next button is shown before the answers are pushed to the view.
                callBack?.showNextButton()
            }

            callBack?.updateUserAnswers()
        }
    }

    /** Function to check if no answer is marked as incorrect
     * @return correct Boolean all answers are correct
     */
    private fun isAnsweredAllCorrect(): Boolean {
        // Only an explicit false blocks success, so words with a null verdict still count as all
        // correct. This check also sets rightAttempt as a side effect, and nothing here sets it
        // back to false.
        answerList?.forEach { item ->
            if (item.isCorrect == false)
                return false
        }
        rightAttempt = true
        return true
    }

    /** Function to validate user answers with strict comparison
     * @param ansArray Array of accepted answers
     * @param word instance of Word
     */
    private fun strictValidation(ansArray: List<String>, word: FillInWord) {
        var isTrue = false
        ansArray.forEach {
            // Strict matching is an exact, case-sensitive comparison with the typed text.
            if (it.isNotEmpty() && word.editTextString == it) {
                isTrue = true
            }
        }
        word.isCorrect = isTrue
        word.userAnswerState = isTrue.toString()
    }

    /** Function to validate user answers with non strict comparison
     * @param ansArray Array of accepted answers
     * @param word instance of Word
     */
    private fun nonStrictValidation(ansArray: List<String>, word: FillInWord) {
        var isTrue = false
        ansArray.forEach {
            if (it.isEmpty()) {
                return@forEach
            }
            // Everything except letters, their marks and digits is removed and the text is
            // lowercased before comparing, so "Don't!" matches "dont".
            val user = word.editTextString.replace("[^\\p{L}\\p{M}\\p{N}]".toPattern().toRegex(), "")
                .lowercase(Locale.getDefault())
            val ans = it.replace("[^\\p{L}\\p{M}\\p{N}]".toPattern().toRegex(), "")
                .lowercase(Locale.getDefault())
            if (user == ans) {
                isTrue = true
            }
        }
        word.isCorrect = isTrue
        word.userAnswerState = isTrue.toString()
    }

    /** Function to create a Word instance for each answer of the activity
     * @return list of answer words
     */
    private fun getAnswersList(): ArrayList<FillInWord> {
        val word = arrayListOf<FillInWord>()
        dswActivity?.interactions?.get(0)?.contents?.get(0)?.answers?.let { answers ->
            answers.forEachIndexed { index, item ->
                word.add(
                    FillInWord(
                        FILL_IN_ANSWERS,
                        index,
                        "",
                        "answer$index",
                        item as String,
                        "",
                        firstItemAsExample && index == 0
                    )
                )
            }
        }
        return word
    }

    /**
     * Builds the question list and media list from the reference and question parts
     */
    private fun getFillInContent() {
        dswActivity?.interactions?.get(0)?.contents?.get(0)?.question?.let { questions ->
            for (question in questions) {
                val referenceQuestions =
                    getQuestions(
                        replaceHtmlTags(question.reference.orEmpty()),
                        question.referenceMedia
                    )
                questionsList.addAll(referenceQuestions)
                question.referenceMedia?.let { data ->
                    customMediaList.addAll(data)
                }
                val partQuestion = getQuestions(
                    replaceHtmlTags(question.questionPart.orEmpty()),
                    question.questionPartMedia
                )
                questionsList.addAll(partQuestion)
                question.questionPartMedia?.let { media ->
                    customMediaList.addAll(media)
                }
            }
        }
    }

    /**
     * Splits text items into paragraphs and converts each paragraph into a word row
     */
    private fun getQuestions(
        questionText: String,
        mediaList: ArrayList<CustomMediaViewData>?
    ): ArrayList<CustomMediaViewAdapterData> {
        val result = arrayListOf<CustomMediaViewAdapterData>()
        val list =
            BaseGenericView.manipulateData(questionText, mediaList, false)
        list.forEach { item ->
            item.imageMode = getImageMode()
            if (item.type == BaseGenericView.TEXT) {
                // Items of type 0 are broken into paragraphs at div, p and br tags and at line
                // breaks. All other items pass through unchanged.
                val splitWords = item.text.split("[<]\\/?(?:div|p|br)[>]|\\r?\\n".toRegex())
                splitWords.forEach { splitParagraphString ->
                    if (splitParagraphString.isEmpty()) {
                        return@forEach
                    }
                    addResult(result, splitParagraphString)
                }
            } else {
                result.add(item)
            }
        }
        return result
    }

    private fun getImageMode(): ImageMode {
        // Any orientation value other than these two, or a missing one, shows no image mode.
        return when (dswActivity?.interactions?.get(0)?.imageOrientation) {
            "portrait" -> ImageMode.Portrait
            "landscape" -> ImageMode.Landscape
            else -> ImageMode.None
        }
    }

    /**
     * Splits a paragraph into words, replacing answer placeholders with the matching answer word
     */
    private fun addResult(
        result: ArrayList<CustomMediaViewAdapterData>,
        splitParagraphString: String
    ) {
        val wordList = arrayListOf<FillInWord>()
        // Words are split on single whitespace or &nbsp;, so consecutive separators produce empty
        // words, which are added as-is.
        val splitWords = splitParagraphString.split("\\s|&nbsp;".toRegex())
        splitWords.forEach { splitWord ->
            if (splitWord.contains("[CIT_answer]answers[${answerIndex}][/CIT_answer]")) {
                // Text attached to the placeholder is split into separate words. For example,
                // "[CIT_answer]answers[0][/CIT_answer]," gives the answer word followed by a ","
                // word.
                val parts = splitWord.split("[CIT_answer]answers[${answerIndex}][/CIT_answer]")
                if (parts.first().isNotEmpty()) {
                    wordList.add(FillInWord(CustomParagraphView.TEXT, -1, parts.first(), "", ""))
                }
                (answerList?.get(answerIndex))?.text =
                    "[CIT_answer]answers[${answerIndex}][/CIT_answer]"
                answerList?.get(answerIndex)?.let { word -> wordList.add(word) }
                answerIndex += 1

                if (parts.last().isNotEmpty()) {
                    wordList.add(FillInWord(CustomParagraphView.TEXT, -1, parts.last(), "", ""))
                }
            } else {
                wordList.add(FillInWord(CustomParagraphView.TEXT, -1, splitWord, "", ""))
            }
        }

        result.add(CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, wordList))
    }

    /**
     * update interactions from returned jsonObject
     * @param jsonObject result
     * @return Interaction result
     */
    fun updateInteractions(jsonObject: JSONObject): Interaction? {
        // A missing duration is reported as 0.
        val activityResults = gson.fromJson(jsonObject.toString(), ActivityResults::class.java)
        val interaction = activityResults?.interactions?.get(0)
        callBack?.setPreviousDuration(activityResults?.duration ?: 0)
        // attemptCount becomes 0 for a completed interaction, otherwise the saved
        // checkAnswerCount. When that is missing it is also 0, which makes the next save count as
        // done.
        attemptCount = if (interaction?.completed == true) 0 else interaction?.checkAnswerCount ?: 0
        // Only the first saved user answer is restored, which matches saveUserAnswer writing
        // exactly one.
        interaction?.userAnswer?.get(0)?.let { userAnswer ->
            userAnswer.answers?.let {
                updateUserAnswers(it)
                // Check answer is enabled only when every answer field is non-empty. An empty
                // answer list counts as filled.
                if (enableCheckAnswerButton()) {
                    answeredAllQuestions(true)
                }
            }
        }

        return interaction
    }

    private fun enableCheckAnswerButton(): Boolean {
        answerList?.let {
            for (answer in it) {
                if (answer.editTextString.isEmpty()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * saveUserAnswer is function that create user answer and append it to another attribute
     * @return UserAnswer instance of user answer
     */
    fun saveUserAnswer(): UserAnswer {
        val userAnswer = UserAnswer()
        val answersList = ArrayList<Answers>()
        answerList?.forEach { word ->
            val answer = Answers()
            // Answers are saved in answerList order, which is the order updateUserAnswers reads
            // them back in.
            answer.answer = word.editTextString
            answer.state = word.userAnswerState
            answersList.add(answer)
        }
        userAnswer.answers = answersList
        return userAnswer
    }

    /**
     * getUserAnswerList is function that all user answer to one list
     * @return ArrayList<UserAnswer> instance of all user answer in the activity
     */
    private fun getUserAnswerList(): ArrayList<UserAnswer> {
        return arrayListOf<UserAnswer>().apply {
            add(saveUserAnswer())
        }
    }


    /**
     * getInteractionList is function that return interaction list for each activity
     * @param isCompleted whether the activity is completed
     * @return ArrayList<Interaction> instance of interaction
     */
    private fun getInteractionList(isCompleted: Boolean): ArrayList<Interaction> {
        val dswInteraction = dswActivity?.interactions?.get(0)
        val interaction = Interaction(
            dswInteraction?.activityNumber.toString(),
            dswInteraction?.category.toString(),
            attemptCount,
            isCompleted,
            isCompleted,
            dswInteraction?.contentId.toString(),
            dswInteraction?.firstItemAsExample ?: false,
            0,
            false,
            false,
            getUserAnswerList()
        )
        return arrayListOf<Interaction>().apply {
            add(interaction)
        }
    }

    /**
     * saveUserAnswerToGlobalUserAnswer function to save user answer in global user answer list
     * @param response return if service is success
     * @param error return if service is failed
     */
    fun saveUserAnswerToGlobalUserAnswer(
        activityDuration: Int,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit
    ) {
        // The activity is done once attempts run out or every answer was right. A score is only
        // sent then; otherwise the score is 0.
        val isDone = (attemptCount == 0 || rightAttempt)
        val activityResults = ActivityResults(
            LessonFlow.activityIndex,
            dswActivity?.contentId.toString(),
            LessonFlow.courseContentId,
            activityDuration,
            getInteractionList(isDone),
            if (isDone || rightAttempt) getScore() else 0,
            LessonFlow.studentId
        )
        this.saveTypeInActivityResults(
            activityResults,
            response,
            error
        )
    }

    /**
     * saveTypeInActivityResults is function to save user answer in global user answer list
     * @param activityResults data of user answers
     * @param response return if service is success
     * @param error return if service is failed
     */
    fun saveTypeInActivityResults(
        activityResults: ActivityResults,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit
    ) {
        LessonFlow.saveActivityResultByStudentId(
            activityResults,
            response,
            error
        )
    }

    /**
     * getTypeInActivityResults is function to retrieve saved user answer
     * @param activityContentId id of activity
     * @param response return if service is success
     * @param error return if service is failed
     */
    fun getTypeInActivityResults(
        activityContentId: String,
        response: (JSONObject) -> Unit, error: (CustomSnackbar.Type) -> Unit
    ) {
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId,
            response,
            error
        )
    }

    companion object {
        const val FILL_IN_ANSWERS = 7
    }
}
