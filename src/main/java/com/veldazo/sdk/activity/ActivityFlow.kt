/*
 * Runs one activity or assessment as a single shared state machine: a landing page, then each
 * content page in turn, then a score report. setActivityJson must come first; it clears the stored
 * state and picks an AssessmentType. Each loadNextPage call then moves the flow on: the first call
 * opens the landing page, and later calls advance index and either skip the page or download and
 * open it. Interaction screens record results for the current index through addInteractionData,
 * and the skip rules and scoring read those results back. Past the last page the score goes to the
 * callback, then to the result screen or the next activity.
 */
package com.veldazo.sdk.activity

import android.content.Context
import android.content.Intent
import android.util.Log
import com.veldazo.sdk.Presenter
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

object ActivityFlow {

    const val TAG = "ActivityFlow"

    /**
     * Receives score updates and requests for the next activity; while it is null, finishing an
     * activity does nothing and the completion lambdas passed in are never invoked.
     */
    private var callback: ActivityFlowCallback? = null

    fun getCallback(): ActivityFlowCallback? = callback
    fun setCallback(callback: ActivityFlowCallback?) {
        ActivityFlow.callback = callback
    }

    // In an end-of-lesson assessment every odd page is the remediation of the page before it
    fun isRemediation(): Boolean = type == AssessmentType.END_OF_LESSON && index % 2 == 1

    private var currentActivityJson: ActivityJson? = null

    private var iapConfiguration: ConfigurationJson? = null

    private var isIntroScreenShown = false
    private var isShowFeedbackToggle = false
    /**
     * When on, plain recording pages are skipped in favour of ASR variants, and when off the ASR
     * variants are skipped; it is also ANDed with isShowFeedback before being sent with the score.
     */
    private var isFeedbackOn = true
    fun getFeedbackToggleValue() = isFeedbackOn
    fun setFeedbackToggleValue(value: Boolean) {
        ActivityFlow.isFeedbackOn = value
    }

    fun setShowFeedbackToggle(isShowFeedbackToggle: Boolean) {
        this.isShowFeedbackToggle = isShowFeedbackToggle
    }

    fun isShowFeedbackToggle(): Boolean {
        // Turns feedback off where it cannot be shown at all; elsewhere the user's toggle is kept.
        isFeedbackOn = isFeedbackOn && isShowFeedback()
        // The return value says whether a toggle should be offered, independent of the choice the
        // user currently holds.
        return isShowFeedback()
    }

    /**
     * These getters read the loaded activity and fall back to an empty string, or to null for
     * media, when none is loaded.
     */
    val instruction get() = currentActivityJson?.instruction ?: ""
    val instructionMedia get() = currentActivityJson?.instructionMedia
    val description get() = currentActivityJson?.description ?: ""
    val descriptionMedia get() = currentActivityJson?.descriptionMedia
    val focus get() = currentActivityJson?.activityFocus ?: ""
    val focusMedia get() = currentActivityJson?.activityFocusMedia
    val example get() = currentActivityJson?.activityExample ?: ""
    val exampleMedia get() = currentActivityJson?.activityExampleMedia
    val duration get() = currentActivityJson?.duration ?: ""
    val title get() = currentActivityJson?.title ?: ""
    val contentId get() = currentActivityJson?.contentId ?: ""

    private var isResultScreenShown = false
    /**
     * Position in contents and key into interactionData; it stays -1 until the first interaction,
     * because loadNextPage increments it before use and so the first page is 0.
     */
    private var index = -1
    /**
     * For a remediation page, collects the can-do statements the learner missed on the main page
     * just before it, deduplicated by code; outside remediation it is empty. CORRECT_ANSWER_NUMBER
     * takes the interaction's whole list, while CORRECT_ANSWER takes only wrongly answered
     * questions and prefers each question's own non-empty list.
     */
    val remediationCanDoStatement: ArrayList<CanDoStatement>
        get() {
            val canDo = arrayListOf<CanDoStatement>()
            if (isRemediation()) {
                val interaction = interactionData[index - 1]
                interaction?.let {
                    when (interaction.calculateType) {
                        InteractionData.CalculationType.CORRECT_ANSWER_NUMBER -> {
                            interaction.canDoStatement?.let { canDo.addAll(it) }
                        }
                        InteractionData.CalculationType.CORRECT_ANSWER -> {
                            interaction.questionArray.forEach { question ->
                                if (question.isCorrect != true) {
                                    mergeCanDo(canDo, (question.canDoStatement?.takeIf { it.isNotEmpty() }) ?: interaction.canDoStatement)
                                }
                            }
                        }
                    }
                }
            }
            return canDo
        }

    /**
     * Appends each source statement whose code is not already present, keeping order; repeated
     * codes inside the source are added once, e.g. codes A, B, A into an empty list give A, B. A
     * null source changes nothing.
     */
    private fun mergeCanDo(destinationList: ArrayList<CanDoStatement>, sourceList: ArrayList<CanDoStatement>?) {
        sourceList?.forEach { canDo ->
            var isExist = false
            destinationList.forEach { destinationCanDoStatement ->
                if (canDo.code == destinationCanDoStatement.code) {
                    isExist = true
                }
            }
            if (!isExist) {
                destinationList.add(canDo)
            }
        }
    }

    /**
     * True as soon as any code appears in both lists; a null or empty list on either side gives
     * false.
     */
    private fun containsCanDo(destinationList: ArrayList<CanDoStatement>, sourceList: ArrayList<CanDoStatement>?): Boolean {
        sourceList?.forEach { currentMainCanDo ->
            destinationList.forEach { currentRemediationCanDo ->
                if (currentMainCanDo.code == currentRemediationCanDo.code) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * reset runs first so data recorded for the previous activity cannot leak into this one; type
     * is derived only after the content is stored.
     */
    fun setActivityJson(activityJson: ActivityJson, iapConfiguration: ConfigurationJson) {
        reset()
        this.currentActivityJson = activityJson
        this.iapConfiguration = iapConfiguration
        type = assessmentType(activityJson, iapConfiguration)
        isIntroScreenShown = false
        isResultScreenShown = false
        index = -1
        isFeedbackOn = true
    }

    /**
     * On a remediation page, a question is skipped unless it shares a can-do code with what was
     * missed, so a question with no can-do list is skipped there; outside remediation it is never
     * skipped. The default argument is recomputed on each call.
     */
    fun isSkipQuestion(
        canDoStatement: ArrayList<CanDoStatement>?,
        remediationCanDoStatement: ArrayList<CanDoStatement> = this.remediationCanDoStatement
    ) = isRemediation() && !containsCanDo(remediationCanDoStatement, canDoStatement)

    /**
     * Checks run in order, so a content type of "activity" wins over resultType "type3", and a
     * non-empty configured can-do set matters only when neither applies.
     */
    private fun assessmentType(activityJson: ActivityJson, iapConfiguration: ConfigurationJson): AssessmentType {
        return when {
            activityJson.type == "activity" -> {
                AssessmentType.ACTIVITY
            }
            activityJson.resultType == "type3" -> {
                AssessmentType.END_OF_LESSON
            }
            iapConfiguration.canDoSet?.count() ?: 0 > 0 -> {
                AssessmentType.END_OF_LEVEL_REMEDIATION
            }
            else -> {
                AssessmentType.END_OF_LEVEL
            }
        }
    }

    enum class AssessmentType {
        ACTIVITY, END_OF_LESSON, END_OF_LEVEL, END_OF_LEVEL_REMEDIATION
    }

    var type = AssessmentType.ACTIVITY

    /**
     * Stores under the current index and replaces any earlier entry for the same page.
     */
    fun addInteractionData(data: InteractionData) {
        interactionData[index] = data
    }

    /**
     * Folds the second map into the first: lists for existing codes are extended, and a new code
     * is stored as that same list instance.
     */
    private fun addScore(source: HashMap<String, ArrayList<Boolean>>, destination: HashMap<String, ArrayList<Boolean>>) {
        destination.entries.forEach {
            if (source.containsKey(it.key)) {
                source[it.key]?.addAll(it.value)
            } else {
                source[it.key] = it.value
            }
        }
    }

    // Each correct remediation answer replaces the last wrong answer of the same can-do
    private fun addScoreRemediation(source: HashMap<String, ArrayList<Boolean>>, destination: HashMap<String, ArrayList<Boolean>>) {
        // False remediation answers change nothing, and codes missing from the main map are
        // ignored because lastIndexOf then yields null.
        destination.entries.forEach { remediationItem ->
            remediationItem.value.forEach {
                if (it) {
                    val lastIndex = source[remediationItem.key]?.lastIndexOf(false)
                    // The main page's list is built before the remediation page is folded in, so a
                    // true here overwrites that can-do's most recent false and appends the true.
                    // Example: [false, true, false] becomes [false, true, true]. Once no false is
                    // left there is nothing to replace.
                    if (lastIndex != null && lastIndex >= 0) {
                        source[remediationItem.key]?.removeAt(lastIndex)
                        source[remediationItem.key]?.add(true)
                    }
                }
            }
        }
    }

    /**
     * In END_OF_LESSON, contents come in pairs, the main page at i and its remediation at i+1, so
     * the loop steps by two; other types fold every page in. Pages with no recorded data are
     * passed over.
     */
    private fun getCanDoScore(): JSONArray {
        val canDoSource = HashMap<String, ArrayList<Boolean>>()

        currentActivityJson?.contents?.count()?.let { size ->
            var i = 0
            while (i < size) {
                if (type == AssessmentType.END_OF_LESSON) {
                    val lessonInteractionData = interactionData[i]
                    lessonInteractionData?.canDoScore?.let { addScore(canDoSource, it) }

                    val remediationInteractionData = interactionData[i + 1]
                    remediationInteractionData?.canDoScore?.let { addScoreRemediation(canDoSource, it) }

                    i += 2
                } else {
                    val interactionData = interactionData[i]
                    interactionData?.canDoScore?.let { addScore(canDoSource, it) }
                    i++
                }
            }
        }

        val canDoArray = JSONArray()
        canDoSource.entries.forEach { item ->
            val matchedCount = 1f * item.value.count { it }

            val jsonObject = JSONObject()
            jsonObject.put("canDoCode", item.key)
            jsonObject.put("score", String.format(Locale.ENGLISH, "%.2f", matchedCount / item.value.count()))
            canDoArray.put(jsonObject)
        }
        Log.d(TAG, canDoArray.toString())
        return canDoArray
    }

    /**
     * Averages calculatePercentage over scorable pages and rounds, e.g. 80 and 65 give 72.5 and
     * then 73; it returns null when nothing is scorable, which also keeps n from ever dividing as
     * zero.
     */
    private fun getActivityResultPercentage(): Int? {
        var totalPercentage: Int? = null
        var n = 0
        currentActivityJson?.contents?.count()?.let { size ->
            for (i in 0 until size) {
                val data = interactionData[i]
                if (data?.isScorable() == true) {
                    totalPercentage = if (totalPercentage == null) {
                        data.calculatePercentage
                    } else {
                        totalPercentage!!.plus(data.calculatePercentage)
                    }
                    n++
                }
            }
        }
        return ((totalPercentage?.toFloat()?.div(n)))?.roundToInt()
    }

    /**
     * Rows marked -1 have no answers and are left out of the average; with no rows left the result
     * is 0.
     */
    fun getResultPercentage(): Int {
        var totalPercentage = 0
        var n = 0

        getResultData().forEach {
            if (it.percentage > -1) {
                totalPercentage += it.percentage
                n++
            }
        }
        if (n == 0) return 0
        return (totalPercentage.toFloat().div(n)).roundToInt()
    }

    /**
     * Builds one result row per main page, so END_OF_LESSON reads only even indices. A row holds
     * focus text, percentage, per-question correctness, remediation bonus and a label such as "2
     * of 3" for [true, false, true]. Focus falls back to the activity's focus when the page has
     * none.
     */
    fun getResultData(): ArrayList<AssessmentResultPageActivity.InteractionScore> {
        val score = arrayListOf<AssessmentResultPageActivity.InteractionScore>()
        currentActivityJson?.contents?.count()?.let { size ->
            var i = 0
            while (i < size) {
                val interactionData = interactionData[i]
                interactionData?.let {
                    val bonus = getResultBonus(i)
                    val percentage = getResultPercentage(i, interactionData)
                    val array = it.resultQuestionArray

                    val focus = getFocusText(it.focus ?: currentActivityJson?.focus?.toTypedArray())
                    score.add(AssessmentResultPageActivity.InteractionScore(focus, percentage, array, bonus, "${array.count { it }} of ${array.count()}"))
                }
                if (type == AssessmentType.END_OF_LESSON) {
                    i += 2
                } else {
                    i++
                }
            }
        }
        return score
    }

    /**
     * For END_OF_LESSON the remediation bonus counts as extra correct answers on the main page,
     * e.g. 3 of 5 plus a bonus of 1 gives 80. It returns -1 with no answers, so
     * getResultPercentage leaves the row out.
     */
    private fun getResultPercentage(i: Int, interaction: InteractionData): Int {
        return if (type == AssessmentType.END_OF_LESSON) {
            val interactionRem = interactionData[i + 1]
            if (interaction.totalAnswerCount == 0) return -1
            ((interaction.correctAnswerCount + (interactionRem?.remediationBonus ?: 0)).toFloat() / interaction.totalAnswerCount * 100).roundToInt()
        } else {
            interaction.calculatePercentage
        }
    }

    /**
     * Null outside END_OF_LESSON so rows can show that no bonus applies; 0 when the remediation
     * page has no recorded data.
     */
    private fun getResultBonus(i: Int): Int? {
        return if (type == AssessmentType.END_OF_LESSON) {
            val interactionRem = interactionData[i + 1]
            (interactionRem?.remediationBonus ?: 0)
        } else {
            null
        }
    }

    /**
     * Joins the words with single spaces, e.g. ["a", "b"] gives "a b"; a null or empty array gives
     * "".
     */
    internal fun getFocusText(focus: Array<String>?): String {
        var focusText = ""
        focus?.forEach {
            focusText += "$it "
        }
        return focusText.trim()
    }

    /**
     * Sole navigation entry point. With no activity loaded it completes at once. The first call
     * only opens the landing page and does not call completion. isRetry keeps index unchanged so
     * the same page is requested again, e.g. after a download error.
     */
    fun loadNextPage(
        context: Context,
        completion: () -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit,
        isRetry: Boolean = false
    ) {
        val activityJson = currentActivityJson ?: run {
            completion()
            return
        }
        if (isIntroScreenShown) {
            activityJson.let { json ->
                if (!isRetry) index++
                Log.d(TAG, "index $index json.contents?.size ${json.contents?.size}")
                redirectInteraction(json, context, completion, internetError, syncError)
            }
        } else {
            openIntroScreen(context)
        }
    }

    private fun redirectInteraction(
        json: ActivityJson,
        context: Context,
        completion: () -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit
    ) {
        // Still inside contents. A skipped page re-enters loadNextPage, which increments index
        // again, so runs of skipped pages are passed one at a time until a page opens or the end
        // is reached.
        if ((json.contents?.size ?: 0) > index) {
            isSkipInteraction(
                context, currentActivityJson!!,
                { needSkip ->
                    if (needSkip) {
                        loadNextPage(context, completion, internetError, syncError)
                    } else {
                        openInteraction(context, json, completion, internetError, syncError)
                    }
                }, internetError, syncError, iapConfiguration!!
            )
        } else {
            // A plain activity reports an empty can-do array with its average and moves straight
            // on. Other types show the result screen first; because index stays past the end, the
            // next call takes the nextActivity branch.
            when (type) {
                AssessmentType.ACTIVITY -> {
                    callback?.let { callback ->
                        callback.updateScore(
                            context,
                            JSONArray(), getActivityResultPercentage(),
                            isShowFeedback() && isFeedbackOn,
                            { nextActivity(context, completion, internetError, syncError) },
                            internetError, syncError
                        )
                    }
                }
                else -> {
                    if (isResultScreenShown) {
                        nextActivity(context, completion, internetError, syncError)
                    } else {
                        openResult(context, completion, internetError, syncError)
                    }
                }
            }
        }
    }

    private fun openResult(
        context: Context,
        completion: () -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit
    ) {
        // The result screen is started and marked shown only after the callback reports success,
        // so a failed sync leaves the flow able to resend the score.
        callback?.let { callback ->
            callback.updateScore(
                context, getCanDoScore(), getResultPercentage(), isShowFeedback() && isFeedbackOn,
                {
                    context.startActivity(Intent(context, AssessmentResultPageActivity::class.java))
                    isResultScreenShown = true
                    completion()
                },
                internetError, syncError
            )
        }
    }

    private fun openIntroScreen(context: Context) {
        // The flag is set here, so the next loadNextPage advances to the first page instead of
        // reopening this one.
        context.startActivity(Intent(context, ActivityLandingPage::class.java))
        isIntroScreenShown = true
    }

    internal fun openInteraction(
        context: Context,
        json: ActivityJson,
        completion: () -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit
    ) {
        // Index is read again inside the download callback, so the page opened is the one index
        // points to when the response arrives.
        DownloadTask.downloadJsonUrl(context, HelperFunctions.removeParamsUrl(json.contents!![index].url!!), { jsonResponse ->
            val contentId = HelperFunctions.removeParamsUrl(json.contents!![index].url!!)
            // contentId is the last path segment with ".json" removed, e.g.
            // ".../lesson/abc.json?x=1" becomes "abc" once parameters are stripped.
            val contentStartPosition = contentId.lastIndexOf("/") + 1
            jsonResponse.put("contentId", contentId.substring(contentStartPosition).replace(".json", ""))
            Presenter.openInteraction(context, jsonResponse, iapConfiguration!!)
            completion()
        }, internetError, syncError)
    }

    private fun isSkipInteraction(
        context: Context,
        json: ActivityJson,
        completion: (needSkip: Boolean) -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit,
        lsConfigurationJson: ConfigurationJson
    ) {
        when (type) {
            AssessmentType.ACTIVITY -> isSkipInteractionActivity(completion)
            AssessmentType.END_OF_LESSON -> {
                // The remediation page is skipped when the main page before it scored 100; main
                // pages are never skipped here, and END_OF_LEVEL pages never are.
                completion(isRemediation() && interactionData[index - 1]?.calculatePercentage == 100)
            }
            AssessmentType.END_OF_LEVEL_REMEDIATION -> isSkipInteractionLevelRemediation(context, json, lsConfigurationJson, completion, internetError, syncError)
            else -> completion(false)
        }
    }

    private fun isSkipInteractionActivity(completion: (needSkip: Boolean) -> Unit) {
        if (isActivityJsonContainsFlashCard()) {
            // With flashcards enabled, non-flashcard pages are skipped. With flashcards disabled,
            // flashcard pages are always skipped and other pages follow the recording rule used
            // below.
            val isSkip = if (isFlashCardEnable()) {
                isSkipInteractionActivityFlashCardEnable()
            } else {
                if (currentActivityJson?.contents?.get(index)?.type != "flashcards") {
                    isFeedbackOn && currentActivityJson?.contents!![index].type == "recording" ||
                            !isFeedbackOn && currentActivityJson?.contents!![index].type == "recording_with_asr"
                } else {
                    true
                }
            }
            completion(isSkip)
        } else {
            val isSkip = (isFeedbackOn && currentActivityJson?.contents!![index].type == "recording" ||
                    !isFeedbackOn && currentActivityJson?.contents!![index].type == "recording_with_asr")
            completion(isSkip)
        }
    }

    /**
     * Quiz flashcards are never skipped. Other flashcard subtypes are skipped when they do not
     * match the feedback setting: with feedback on, present_pronounce and retrieve_type_in; with
     * feedback off, their ASR variants. The defaults read the page at the current index.
     */
    fun isSkipInteractionActivityFlashCardEnable(
        type: String? = currentActivityJson?.contents?.get(index)?.type,
        subType: String? = currentActivityJson?.contents?.get(index)?.subType
    ) =
        if (type == "flashcards") {
            if (subType == "quiz") {
                subType == "flashcards"
            } else {
                (isFeedbackOn && subType == "present_pronounce") ||
                        (isFeedbackOn && subType == "retrieve_type_in") ||
                        (!isFeedbackOn && subType == "present_pronounce_with_asr") ||
                        (!isFeedbackOn && subType == "retrieve_with_asr")
            }
        } else {
            true
        }

    private fun isSkipInteractionLevelRemediation(context: Context, json: ActivityJson, lsConfigurationJson: ConfigurationJson, completion: (needSkip: Boolean) -> Unit, internetError: () -> Unit, syncError: () -> Unit) {
        // Downloads the page before deciding, because its can-do list lives only in the page JSON.
        // Focus text and contentSize are written back onto the content entry as a side effect.
        DownloadTask.downloadJsonUrl(context, HelperFunctions.removeParamsUrl(json.contents!![index].url!!), { response ->
            val jsonInteraction = json.contents!![index]
            val jsonFocus = response.getJSONArray("focus")
            var focus: Array<String>? = null
            if (jsonFocus.length() > 0) {
                val ls = arrayListOf<String>()
                for (k in 0 until jsonFocus.length()) {
                    ls.add(jsonFocus.getString(k))
                }
                focus = ls.toTypedArray()
            }
            jsonInteraction.focus = getFocusText(focus ?: currentActivityJson?.focus?.toTypedArray())
            json.contents!![index].contentSize = response.getJSONArray("contents").length()

            // The interaction is kept only when one of its can-do statements is in the configured set
            val canDo = response.getJSONArray("canDoStatement")
            var canDoVisibility = false
            for (k in 0 until canDo.length()) {
                if (lsConfigurationJson.canDoSet?.contains(canDo.getJSONObject(k).getString("code")) == true) {
                    canDoVisibility = true
                    break
                }
            }
            completion(!canDoVisibility)
        }, internetError, syncError)
    }

    fun nextActivity(context: Context, completion: () -> Unit, internetError: () -> Unit, syncError: () -> Unit) {
        // A null next target ends the flow; otherwise the next interaction URL is opened and
        // completion runs after that.
        callback?.let { callback ->
            callback.activityCompleted(context, {
                if (it == null) {
                    completion()
                } else {
                    Presenter.openInteractionUrl(
                        context, it, iapConfiguration!!, { completion() },
                        internetError, syncError
                    )
                }
            }, internetError, syncError)
        }
    }

    private fun isShowFeedback(): Boolean {
        // Feedback is offered only when ASR is enabled and some page is recording_with_asr, or
        // flashcards are enabled and some page has an ASR subtype; the subtype check applies to
        // any page type.
        if (isAsrEnable()) {
            currentActivityJson?.let { json ->
                json.contents?.forEach {
                    if (it.type == "recording_with_asr" || (isFlashCardEnable() && (it.subType == "present_pronounce_with_asr" || it.subType == "retrieve_with_asr"))) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Both flags count as enabled when no configuration is loaded.
     */
    private fun isAsrEnable() = iapConfiguration?.isAsrEnabled ?: true
    private fun isFlashCardEnable() = iapConfiguration?.isFlashcardEnabled ?: true

    private fun isActivityJsonContainsFlashCard(): Boolean {
        currentActivityJson?.let { json ->
            json.contents?.forEach {
                if (it.type == "flashcards") {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The callback and the toggle-visibility flag are not touched, so they survive between
     * activities.
     */
    fun reset() {
        interactionData.clear()
        type = AssessmentType.ACTIVITY
        currentActivityJson = null
        iapConfiguration = null
        index = -1
        isIntroScreenShown = false
        isResultScreenShown = false
        isFeedbackOn = true
    }

    /**
     * Keyed by page index; pages with no recorded data have no entry, so every read treats the
     * lookup as nullable.
     */
    private val interactionData = HashMap<Int, InteractionData>()
}
