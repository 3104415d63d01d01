/*
 * Backs the matching-sentences screen: it reads the first interaction of a lesson activity, builds
 * pairs of left and right sentence segments, and pushes titles, instructions and rebuilt answers
 * to the screen through the Callback. `dswActivity` must be assigned before `onCreate`, which
 * fills `dswInteraction` and the sentence list that the other getters and scoring read. Saved
 * results come back as JSON through `updateInteractions`, which restores the attempt count and the
 * cell states. Saving builds an `ActivityResults` from the attempt count, `rightAttempt` and the
 * score, then hands it to `LessonFlow`.
 */
package com.veldazo.dswplayer.interactions.matchingSentences.viewModel

import android.util.Log

import androidx.lifecycle.ViewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchCellState
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchSentenceModel
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWInteraction
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.MatchingQuestions
import com.veldazo.dswplayer.lesson.model.Segment
import com.veldazo.dswplayer.lesson.model.UserAnswer

import org.json.JSONObject

class MatchingSentencesViewModel(
    callbacks: Callback,
    response: DSWLessonModel?
) : ViewModel() {

    /**
     * Receiver for all screen updates; every call goes through a safe call, so a null callback
     * silently drops updates.
     */
    private var callBack: Callback? = callbacks
    private var model: DSWLessonModel? = response

    /**
     * Must be set by the caller before `onCreate`, since `dswInteraction` and the sentence list
     * are derived from it.
     */
    var dswActivity  : DSWActivity? = null
    var dswInteraction  : DSWInteraction? = null
    /**
     * Stays null until `onCreate` runs; `getScore` then counts nothing and scores zero out of
     * zero.
     */
    var matchingSentencesList : ArrayList<MatchSentenceModel>? = null
    /**
     * Starts at 3 but is overwritten by `updateInteractions`, which falls back to 0 when the saved
     * interaction is absent.
     */
    var checkAnswerAttemptCount = 3

    /**
     * Is only read here, when deciding the saved score and the notice flags; it is assigned from
     * outside.
     */
    var rightAttempt = false

    interface Callback {
        fun setTitle(title: String)
        fun setActivityTitle(title: String)
        fun setInstruction(instruction: String)
        fun setStageColor(stage: String)
        fun updateUserAnswers(matchingSentencesList: ArrayList<MatchSentenceModel>)
        fun enableCheckAnswer(isEnable: Boolean)
        fun setPreviousDuration(duration: Int)
    }

    fun onCreate() {
        val title = "Unit ${model?.unit} | Lesson ${model?.lessonSequence}"
        // Only the first interaction of the activity is used; `get(0)` throws on an empty
        // interactions list.
        this.dswInteraction = this.dswActivity?.interactions?.get(0)
        callBack?.setTitle(title)
        callBack?.setActivityTitle(dswInteraction?.activityNumber?:"")
        callBack?.setStageColor(model?.stage?: "")
        callBack?.setInstruction(HelperFunctions.replaceHtmlTags(dswInteraction?.instruction?: ""))
        // Must run after `dswInteraction` is assigned above, because the list is built from its
        // first question.
        this.matchingSentencesList = getMatchSentencesList()
    }

    fun getSubType(): String {
        return dswInteraction?.subType.toString()
    }

    fun getInteractionTitle(): String {
        return this.dswActivity?.interactions?.get(0)?.studentActivityTitle?:""
    }

    fun isFirstItemAsExample(): Boolean {
        return dswInteraction?.firstItemAsExample?:false
    }

    fun getSecondaryText(): String {
        return this.dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent?:""
    }

    fun isSecondaryScreens() : Boolean {
        // Returns true when the activity has no secondary screens, whether the list is null or
        // empty.
        return this.dswActivity?.secondaryScreens.isNullOrEmpty()
    }

    fun getSecondaryMedia() : ArrayList<CustomMediaViewData>? {
        // Prefers `secondaryContentMedia` and falls back to `secondaryImages` only when the former
        // is null, not when it is empty.
        return this.dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia
            ?: this.dswActivity?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryImages
    }

    fun getAuxiliaryMedia() : ArrayList<CustomMediaViewData> {
        val audioList = ArrayList<CustomMediaViewData>()
        this.dswInteraction?.let {
            it.auxiliaryMedia?.let {
                for (item in it) {
                    // The second argument is `ignoreCase = false`, so only the exact lowercase
                    // strings "video" and "audio" match.
                    if (item.type.equals("video",false)
                        || item.type.equals("audio",false)) {
                        audioList.add(item)
                    }
                }
            }
        }
        return audioList
    }

    fun getAuxiliaryImageMedia() : ArrayList<CustomMediaViewData> {
        val imageList = ArrayList<CustomMediaViewData>()
        this.dswInteraction?.let {
            it.auxiliaryMedia?.let {
                for (item in it) {
                    if (item.type.equals("image",false)) {
                        imageList.add(item)
                    }
                }
            }
        }
        return imageList
    }


    /**
     * With five pairs, the first used as an example, and four correct including the example,
     * `correctScore` is 3 and `maxTotal` is 4.
     */
    private fun getScore() : Number {

        var rightCount = 0
        var maxTotal = 0
        this.matchingSentencesList?.let { list ->
            for (item in list) {
                if (item.isCorrect == true) {
                    rightCount += 1
                }
            }

            maxTotal = if (isFirstItemAsExample()) { list.size - 1 }
            else { list.size }
        }
        // The example pair is assumed to be correct, so one is subtracted from any nonzero count;
        // a count of zero is left at zero.
        val correctScore = if (rightCount != 0 && isFirstItemAsExample()) { rightCount - 1 }
        else { rightCount }

        return  HelperFunctions.calculateScore(correctScore,maxTotal)
    }

    private fun getMatchSentencesList() : ArrayList<MatchSentenceModel> {
        val matchingSentences = ArrayList<MatchSentenceModel>()
        // Only the first question of the first content block is read.
        val questions = this.dswInteraction?.contents?.get(0)?.question?.get(0)

        // Left segment i is paired with right segment i by position; `!!` throws when
        // `secondSegment` is null, and a shorter right list throws an index error.
        questions?.firstSegment?.forEachIndexed { index, firstSegment ->
            matchingSentences.add(
                MatchSentenceModel(
                    MatchCellState.unMatched,
                    firstSegment,
                    this.dswInteraction?.contents?.get(0)?.question?.get(0)?.secondSegment!![index],
                    getCorrectMatchSentences(firstSegment.key.orEmpty()),
                    0,
                    this.dswInteraction?.firstItemAsExample?:false,
                    false,
                    false,
                    null,
                    ""
                )
            )
        }

        return matchingSentences
    }

    /**
     * Looks up the right segment whose key equals the given key; the first match wins, and a
     * missing key yields an empty pair.
     */
    private fun getCorrectMatchSentences(key: String) : MatchingQuestions {
        this.dswInteraction?.contents?.get(0)?.question?.get(0)?.secondSegment?.forEach {
            if (key == it.key) { return MatchingQuestions(it.key, it.value) }
        }
        return MatchingQuestions("", "")
    }

    fun updateUserAnswers(answers: ArrayList<Answers>?, isCompleted: Boolean = false) {
        Log.d("tag", "MS 123 segment-> ${answers}")
        // The first answers entry supplies the left column and the last entry supplies the right
        // column; with a single entry, both columns come from it.
        val arrIn:ArrayList<Segment>?= answers?.first()?.segment
        // `get(index)` on this list throws when it is shorter than the left list, and yields a
        // null pair when the whole list is null.
        val arrOut:ArrayList<Segment>?= answers?.last()?.segment

        val matchingSentences = ArrayList<MatchSentenceModel>()
        // Rows are rebuilt from the saved segments in saved order rather than from
        // `matchingSentencesList`, and are sent only to the callback.
        arrIn?.let { arr ->
            arr.forEachIndexed { index, segments ->
                matchingSentences.add(
                    MatchSentenceModel(
                        setMatchedUserState(segments.state.toString(), isCompleted),
                        MatchingQuestions(segments.key, segments.value),
                        MatchingQuestions(arrOut?.get(index)?.key, arrOut?.get(index)?.value),
                        getCorrectMatchSentences(arr[index].key?: ""),
                        0,
                        isFirstItemAsExample(),
                        isCorrect = validationMatching(segments.state.toString())
                    )
                )
            }
        }
        callBack?.updateUserAnswers(matchingSentences)
    }

    /**
     * Maps the saved state string to the correctness flag: "true" and "false" become booleans, and
     * any other state, such as "updated", stays ungraded (null).
     */
    private fun validationMatching(userAnswerState: String): Boolean? {
        return when (userAnswerState) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /**
     * The order of checks matters: a graded state shows as answered even when the activity is
     * completed, and only unmatched cells become disabled on completion.
     */
    private fun setMatchedUserState(userAnswerState: String, isCompleted: Boolean = false): MatchCellState {
        return if (userAnswerState == "true" || userAnswerState == "false") {
            MatchCellState.answer
        } else if (userAnswerState == "updated") {
            MatchCellState.matched
        } else if (isCompleted) {
            MatchCellState.disabled
        } else {
            MatchCellState.unMatched
        }
    }

    fun updateInteractions(jsonObject: JSONObject): Interaction? {

        // Check the user previous answers
        val userActivityResults: ActivityResults? = HelperFunctions.gson.fromJson(jsonObject.toString(), ActivityResults::class.java)
        // Only the first saved interaction is restored.
        val interaction = userActivityResults?.interactions?.get(0)

        callBack?.setPreviousDuration(userActivityResults?.duration?: 0)
        // A missing interaction or count resets the attempts to 0, which `getInteractionList` then
        // treats as exhausted.
        this.checkAnswerAttemptCount = interaction?.checkAnswerCount ?: 0
        val isCompleted = interaction?.completed ?: false
        val allUserAnswers = interaction?.userAnswer?.get(0)?.answers
        // Passes the completion flag on, so that cells left unmatched after completion are
        // disabled.
        updateUserAnswers(allUserAnswers,isCompleted)
        return interaction
    }

    private fun getUserAnswerList(userAnswers: UserAnswer) : ArrayList<UserAnswer> {
        val userAnswersList = ArrayList<UserAnswer>()
            userAnswersList.add(userAnswers)
        return userAnswersList
    }

    private fun getInteractionList(userAnswers: UserAnswer) : ArrayList<Interaction> {
        // The notice is granted once no check attempts remain or an attempt was right; the same
        // flag fills both boolean positions of the interaction.
        val accessNotice = checkAnswerAttemptCount == 0 || rightAttempt
        val myInteraction = Interaction(
            this.dswInteraction?.activityNumber.toString(),
            this.dswInteraction?.category.toString(),
            checkAnswerAttemptCount,
            accessNotice,
            accessNotice,
            this.dswInteraction?.contentId.toString(),
            this.dswInteraction?.firstItemAsExample?:false,
            0,
            false,
            false,
            getUserAnswerList(userAnswers)
        )

        val interactionsList = ArrayList<Interaction>()
            interactionsList.add(myInteraction)
        return interactionsList
    }

    fun saveUserAnswerToGlobalUserAnswer(
        userAnswers: UserAnswer,
        activityDuration: Int,
        response: (response: String) -> Unit,
        error: (type: CustomSnackbar.Type, errorResponse: String) -> Unit
    ){
        // While attempts remain and no attempt was right, the saved score is 0; otherwise the
        // computed score is used.
        val finalScore = if (checkAnswerAttemptCount != 0 && !rightAttempt) { 0 } else { getScore() }
        val activityResults = ActivityResults(
            activityIndex        = LessonFlow.activityIndex,
            contentId            = this.dswActivity?.contentId.toString(),
            courseContentId      = LessonFlow.courseContentId,
            duration             = activityDuration,
            interactions         = getInteractionList(userAnswers),
            score                = finalScore,
            studentId            = LessonFlow.studentId
        )

        // Both callbacks are forwarded unchanged.
        saveMatchingActivityResults(
            activityResults   = activityResults,
            response = { response(it) },
            error = { type, errorResponse -> error(type, errorResponse) }
        )
    }

    fun saveMatchingActivityResults(
        activityResults : ActivityResults,
        response : (response: String) -> Unit,
        error   : (type: CustomSnackbar.Type, errorResponse: String) -> Unit,
    ) {
        // Sends the results to `LessonFlow`, which reports back through the success or error
        // lambda.
        LessonFlow.saveActivityResultByStudentId(
            activityResults,
            { response(it) },
            { type, errorResponse -> error(type, errorResponse) }
        )

    }

    fun getMatchingActivityResults(
        activityContentId : String,
        response : (response: JSONObject) -> Unit,
        error : (type: CustomSnackbar.Type) -> Unit,
    ) {
        // Fetches the saved results for the activity; the JSON passed to `response` is what
        // `updateInteractions` expects.
        LessonFlow.getActivityResultByActivityReferenceId(
            activityContentId,
            { response(it) },
            { error(it) }
        )
    }

}
