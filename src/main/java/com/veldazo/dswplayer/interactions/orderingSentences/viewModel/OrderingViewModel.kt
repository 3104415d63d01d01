/*
 * Backs a sentence-ordering activity screen. It reads the first interaction and first content of
 * `dswActivity` to supply titles, questions, answer keys and media, and pushes title and stage
 * text to the screen through `Callback`. When the learner checks an order, it scores that order
 * against the key, builds an `ActivityResults` record and saves it through `LessonFlow`. It can
 * also fetch saved results and turn their answers back into `OrderingSentencesModel` rows.
 * `dswActivity` is assigned from outside after construction, and the save path stores the
 * learner's order in `orderingSentenceAnswerMaster` before the user answer is built from it.
 */
package com.veldazo.dswplayer.interactions.orderingSentences.viewModel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.orderingSentences.model.OrderingSentencesModel
import com.veldazo.dswplayer.interactions.orderingSentences.model.ParagraphOrderState
import com.veldazo.dswplayer.interactions.orderingSentences.model.ParagraphState
import com.veldazo.dswplayer.interactions.orderingSentences.model.ParagraphUIState
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWAnswers
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.DSWQuestion
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer

import org.json.JSONObject

class OrderingViewModel(
    callbacks: Callback,
    json: DSWLessonModel?,
) {
    /**
     * Receives display values from `onCreate`, in the order title, activity title, stage.
     */
    interface Callback {
        fun setTitle(title: String)
        fun setActivityTitle(title: String)
        fun setStageColor(stage: String)
    }

    private var callback: Callback? = callbacks
    private var model: DSWLessonModel? = json
    var attemptCount = 0
    var retryCount = 3
    var dswActivity: DSWActivity? = null
    /**
     * When true, a save with attempts already made is still marked completed and correct, and is
     * scored.
     */
    var rightAttempt = false
    /**
     * Holds the order last passed to `saveUserAnswerToGlobalUserAnswer`; `generateUserAnswer`
     * builds its answers from this list.
     */
    private var orderingSentenceAnswerMaster: ArrayList<OrderingSentencesModel> = arrayListOf()

    /**
     * The title comes from string templates, so unit 2 and lesson 5 give "Unit 2 | Lesson 5". The
     * activity title falls back to an empty string when `activityNumber` is null.
     */
    fun onCreate() {
        val title = "Unit ${model?.unit} | Lesson ${model?.lessonSequence}"
        callback?.setTitle(title)
        val interactionTitle =
            if (dswActivity?.interactions?.get(0)?.activityNumber == null) "" else dswActivity?.interactions?.get(
                0
            )?.activityNumber
        callback?.setActivityTitle(interactionTitle!!)
        callback?.setStageColor(model?.stage ?: "")
    }

    fun getInteractionTitle(): String {
        return if (dswActivity?.interactions?.get(0)?.studentActivityTitle == null) ""
        else dswActivity?.interactions?.get(0)?.studentActivityTitle!!
    }


    /**
     * Returns true both when the list is null and when it is empty, so true means there is no
     * secondary screen to show.
     */
    fun isSecondaryScreens(): Boolean {
        return if (dswActivity?.secondaryScreens == null) return true
        else dswActivity?.secondaryScreens.isNullOrEmpty()
    }

    fun getQuestions(): List<DSWQuestion>? {
        return dswActivity?.interactions?.get(0)?.contents?.get(0)?.question
    }

    /**
     * Takes the string form of the first content's answers and parses it with Gson as a list of
     * `DSWAnswers`.
     */
    fun getAnswers(): ArrayList<DSWAnswers>? {
        return Gson().fromJson(dswActivity?.interactions?.get(0)?.contents?.get(0)?.answers.toString(),
                object : TypeToken<List<DSWAnswers?>?>() {}.type) as ArrayList<DSWAnswers>?
    }

    /**
     * Prefers `secondaryContentMedia` and uses `secondaryImages` only when the former is null.
     */
    fun getSecondaryMedia(): ArrayList<CustomMediaViewData>? {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia
            ?: dswActivity?.secondaryScreens?.get(0)?.contents?.get(
                0
            )?.secondaryImages
    }

    /**
     * Because `toString` is called on a nullable value, a missing sub type comes back as the text
     * "null", not an empty string.
     */
    fun getSubType(): String {
        return dswActivity?.interactions?.get(0)?.subType.toString()
    }

    fun getSecondaryText(): String {
        return dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent.orEmpty()
    }

    /**
     * Keeps audio items as they are, keeps a video only when its `imagePath` is non-empty, and
     * drops images and any other type. Images are collected separately by
     * `getAuxiliaryImageMedia`.
     */
    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val auxList = arrayListOf<CustomMediaViewData>()
        val auxiliaryMedia = dswActivity?.interactions?.get(0)?.auxiliaryMedia
        auxiliaryMedia?.forEach {
            if (it.type == "image")
                return@forEach
            else if (it.type == "video") {
                if (it.imagePath.isNullOrEmpty())
                    return@forEach
                else
                    auxList.add(it)
            } else if (it.type == "audio")
                auxList.add(it)
        }
        return auxList
    }

    fun getInstruction(): String {
        return dswActivity?.interactions?.get(0)?.instruction ?: ""
    }

    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val auxList = arrayListOf<CustomMediaViewData>()
        val auxiliaryMedia = dswActivity?.interactions?.get(0)?.auxiliaryMedia
        auxiliaryMedia?.forEach {
            if (it.type == "image") {
                auxList.add(it)
            }
        }
        return auxList
    }

    /**
     * Compares keys position by position against `getAnswers`, and leaves anchors out of both
     * counts. Example: five rows with one anchor, where three of the four other rows hold the key
     * at their index, give `calculateScore(3, 4)`. The answer list is read by the same indices, so
     * it must be at least as long as the model list.
     */
    private fun getScore(orderingSentenceModel: ArrayList<OrderingSentencesModel>): Number {
        var correctAnswerCount = 0
        var questionCount = 0
        val answers = getAnswers()
        for (i in 0..orderingSentenceModel.lastIndex) {
            if (answers?.get(i)?.key == orderingSentenceModel[i].key && !orderingSentenceModel[i].isAnchor)
                correctAnswerCount += 1
            if (!orderingSentenceModel[i].isAnchor)
                questionCount += 1
        }
        return HelperFunctions.calculateScore(correctAnswerCount, questionCount)
    }

    /**
     * A first check (`numberOfAttempts == 0`) or a right attempt counts as completed and gets a
     * real score. Any other save records score 0 and `isCompleted` false.
     */
    fun saveUserAnswerToGlobalUserAnswer(
        numberOfAttempts: Int,
        activityDuration: Int,
        orderingSentenceModel: ArrayList<OrderingSentencesModel>,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit,
    ) {
        // This must be set before `getInteractionList` runs, because the user answer is built from
        // this field and not from the argument.
        orderingSentenceAnswerMaster = orderingSentenceModel // For Creating user answer
        val orderingSentenceActivityResults = ActivityResults(
            activityIndex = LessonFlow.activityIndex,
            contentId = dswActivity?.contentId.toString(),
            courseContentId = LessonFlow.courseContentId,
            duration = activityDuration,
            interactions = getInteractionList(
                numberOfAttempts == 0 || rightAttempt,
                numberOfAttempts
            ),
            score = if (numberOfAttempts == 0 || rightAttempt) getScore(orderingSentenceModel) else 0,
            studentId = LessonFlow.studentId,
        )
        saveOrderingSentencesActivityResults(
            orderingSentenceActivityResults,
            { response(it) },
            { type, message -> error(type, message) },
        )
    }

    /**
     * Forwards the callbacks unchanged to `LessonFlow.saveActivityResultByStudentId`.
     */
    fun saveOrderingSentencesActivityResults(
        activityResults: ActivityResults,
        response: (String) -> Unit,
        error: (CustomSnackbar.Type, String) -> Unit,
    ) {
        LessonFlow.saveActivityResultByStudentId(
            activityResults,
            { response(it) },
            { type, message -> error(type, message) }
        )
    }

    /**
     * Builds a single `Interaction`, and `isCompleted` fills both `isCompleted` and `isCorrect`.
     * The unnamed `0`, `false`, `false` fill the constructor parameters that follow
     * `firstItemAsExample`, by position.
     */
    private fun getInteractionList(
        isCompleted: Boolean,
        numberOfAttempts: Int,
    ): ArrayList<Interaction> {
        val interactionList = arrayListOf<Interaction>()
        val interaction = Interaction(
            activityNumber = dswActivity?.interactions?.get(0)?.activityNumber.toString(),
            category = dswActivity?.interactions?.get(0)?.category.toString(),
            checkAnswerCount = numberOfAttempts,
            isCompleted = isCompleted,
            isCorrect = isCompleted,
            contentId = dswActivity?.interactions?.get(0)?.contentId.toString(),
            firstItemAsExample = dswActivity?.interactions?.get(0)?.firstItemAsExample ?: false,
            0,
            false,
            false,
            userAnswer = generateUserAnswerList()
        )
        interactionList.add(interaction)
        return interactionList
    }

    private fun generateUserAnswerList(): ArrayList<UserAnswer> {
        val userAnswers = arrayListOf<UserAnswer>()
        val userAnswer = generateUserAnswer()
        userAnswers.add(userAnswer)
        return userAnswers
    }

    /**
     * Encodes each row's state as text. Anchor and right rows give "true", wrong rows give
     * "false", and a normal row gives "updated" only when its order state is `CHANGE`; every other
     * case gives an empty string. `userAnswerToOrderingSentenceModel` decodes these same strings.
     */
    private fun generateUserAnswer(): UserAnswer {
        val ordersAnswersList = arrayListOf<Answers>()
        for (answerState in orderingSentenceAnswerMaster) {
            val answers = Answers()
            answers.key = answerState.key
            answers.paragraph = answerState.paragraph
            answers.isAnchor = answerState.isAnchor
            when (answerState.paragraphState) {
                ParagraphState.ANCHOR_PARA, ParagraphState.RIGHT_PARA -> {
                    answers.state = "true"
                }
                ParagraphState.WRONG_PARA -> {
                    answers.state = "false"
                }
                ParagraphState.NORMAL_PARA -> {
                    answers.state = if (answerState.paragraphOrderState == ParagraphOrderState.CHANGE)
                        "updated"
                    else ""
                }
                else -> {
                    answers.state = ""
                }
            }

            ordersAnswersList.add(answers)
        }
        val userAnswer = UserAnswer()
        userAnswer.answers = ordersAnswersList
        return userAnswer
    }

    /**
     * Fetches saved results by activity reference id, and passes the raw `JSONObject` or the error
     * type to the caller.
     */
    fun getOrderingSentenceActivityResults(
        activityContentId: String,
        response: (JSONObject) -> Unit,
        error: (CustomSnackbar.Type) -> Unit,
    ) {
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId,
            { response(it) },
            { error(it) }
        )

    }

    /**
     * Parses the full result JSON into `ActivityResults` with the shared Gson instance from
     * `HelperFunctions`.
     */
    fun updateUserAnswers(jsonObject: JSONObject): ActivityResults {
        val activityResults: ActivityResults
        val dswActivityGson: String = jsonObject.toString()
        activityResults = HelperFunctions.gson.fromJson(dswActivityGson, ActivityResults::class.java)
        return activityResults
    }

    /**
     * Rebuilds screen rows from saved answers and strips HTML tags from each paragraph. Anchors
     * take precedence over any state and become disabled, while other rows start unselected. Any
     * "updated" row sets the returned flag to true, but the row itself comes back as `NORMAL_PARA`
     * and no order state is restored.
     */
    fun userAnswerToOrderingSentenceModel(userAnswers: ArrayList<Answers>): Pair<Boolean, ArrayList<OrderingSentencesModel>> {
        val answerMaster = arrayListOf<OrderingSentencesModel>()
        var isReset = false
        userAnswers.forEach {
            val orderingSentencesModel = OrderingSentencesModel()
            orderingSentencesModel.isAnchor = it.isAnchor == true
            orderingSentencesModel.key = it.key
            orderingSentencesModel.paragraph =
                HelperFunctions.replaceHtmlTags(it.paragraph.toString())
            orderingSentencesModel.paragraphState = when {
                it.isAnchor == true -> {
                    ParagraphState.ANCHOR_PARA
                }
                it.state == "true" -> {
                    ParagraphState.RIGHT_PARA
                }
                it.state == "false" -> {
                    ParagraphState.WRONG_PARA
                }

                it.state == "updated" -> {
                    isReset = true
                    ParagraphState.NORMAL_PARA
                }

                else -> {
                    ParagraphState.NORMAL_PARA
                }
            }
            orderingSentencesModel.paragraphUIState =
                if (it.isAnchor == true) ParagraphUIState.DISABLED else ParagraphUIState.UNSELECTED
            answerMaster.add(orderingSentencesModel)
        }
        return Pair(isReset, answerMaster)
    }
}
