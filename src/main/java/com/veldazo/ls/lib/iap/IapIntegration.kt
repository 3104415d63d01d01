/*
 * Drives an EnglishAnyTime session as a singleton that the activity SDK calls back into.
 * openEnglishAnyTime resets dashboard data, registers this object with ActivityFlow, fetches the
 * server configuration and merges it into the cached local config, then loads user state and hands
 * it to UserStateUrlHandler, which fills the public fields (level, lesson, unit, activityType,
 * ids, mini-cycle flags) before the first activity opens. Later SDK callbacks read that shared
 * state: activityCompleted either shows a congratulation screen or loads the next activity, and
 * updateScore stores the can-do scores and reports completion to the server. The cached config in
 * lsConfigHolder is dropped in updateScore and exitEnglishAnyTime, so the next getLsConfig call
 * reparses it from assets.
 */
package com.veldazo.ls.lib.iap

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders

import com.veldazo.ls.lib.application.APIConfig
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.dataCenter.DashboardHomeData
import com.veldazo.ls.lib.features.dashboard.DashboardActivity
import com.veldazo.ls.lib.features.dashboard.viewModel.ProgressViewModel
import com.veldazo.ls.lib.utils.HelperClass
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg
import com.veldazo.ls.lib.webServices.WebServices
import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.ActivityFlowCallback
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

object IapIntegration : ActivityFlowCallback {
    /**
     * Filled lazily by getLsConfig and changed in place by mergeConfiguration; setting it to null
     * makes the next getLsConfig call reparse the asset file.
     */
    var lsConfigHolder: ConfigurationJson? = null
    /**
     * Written by UserStateUrlHandler from the next-step response (0 when a key is absent) and used
     * as the default extras of the congratulation page.
     */
    var level: Int = 0
    var lesson: Int = 0
    var unit: Int = 0
    var miniCycle: Int = 0
    /**
     * Set through checkMiniCycle; when true it takes precedence over activityType both in
     * activityCompleted and in the congratulation type.
     */
    var isEndOfMiniCycle: Boolean = false
    /**
     * These ids, set by UserStateUrlHandler, identify the activity, registration and user when
     * endEnglishAnyTime reports completion.
     */
    var userId = ""
    var registrationId = ""
    var activityId = ""
    /**
     * Both are written only in updateScore and serve as the defaults of getCheckCongratsType.
     */
    private var canDoScore: Array<CanDoScore>? = null
    private var scorePercentage: Int? = null

    // activity details
    var activityType = ""

    /**
     * Gson fills each element of the can-do JSON array into this class by matching the keys
     * canDoCode and score.
     */
    data class CanDoScore(val canDoCode: String, val score: Float)

    /**
     * Returns the cached config, or else parses ls_config.json from assets and caches the result;
     * if loading returns null, "{}" is parsed instead, giving a config with no sections set.
     */
    fun getLsConfig(context: Context): ConfigurationJson {
        return lsConfigHolder
                ?: HelperFunctions.gson.fromJson(
                        HelperClass.loadJSONFromAsset(context, "ls_config.json") ?: "{}",
                        ConfigurationJson::class.java
                ).also {
                    lsConfigHolder = it
                }
    }

    /**
     * API to open EnglishAnyTime module from start of the session
     */
    fun openEnglishAnyTime(context: Context,
                           error: (ErrorMsg) -> Unit,
                           completion: () -> Unit = {}) {

        // Cleared before the session starts so no dashboard data from an earlier session is
        // carried into this one.
        DashboardHomeData.reset()
        // After this, the SDK delivers activityCompleted, updateScore and exitEnglishAnyTime to
        // this object.
        ActivityFlow.setCallback(this)

        // The merge must finish before openActivity, because InteractionUrlHandler passes
        // getLsConfig to the Presenter and so opens the interaction with the merged values.
        WebServices.configuration({
            mergeConfiguration(getLsConfig(context), it)
            // Start clean English anytime
            openActivity(context, InteractionUrlHandler(context, completion, error), error)
        }, error)
    }

    /**
     * Fetches user state with the listed fields; UserStateUrlHandler then sets the shared fields
     * and finally calls nextActivityUrl with the bookmarked activity URL.
     */
    fun openActivity(context: Context,
                     nextActivityUrl: (String) -> Unit,
                     error: (ErrorMsg) -> Unit) {
        WebServices.userState(
                { userState: JSONObject ->
                    UserStateUrlHandler(userState, error, this, context, nextActivityUrl)(APIConfig.registeredPlatformType)
                }, error, "?fields=userId,+userName,+isNewUser,+serverTime,+bookmarks,+registration,+timeZone,+currentCourse,+privacyPolicyApprove,+englishAnytime,+studentLevelInfo")
    }

    /**
     * Quiz, Checkpoint and Remediation activities, and the end of a mini cycle, close the flow by
     * passing null and then showing the congratulation page; any other activity loads the next
     * bookmarked activity.
     */
    override fun activityCompleted(context: Context, nextActivityUrl: (String?) -> Unit, internetError: () -> Unit, syncError: () -> Unit) {
        if (activityType == "Quiz"
                || activityType == "Checkpoint"
                || activityType == "Remediation"
                || isEndOfMiniCycle) {
            nextActivityUrl(null)
            openCongratulationPage(context)
        } else {
            openActivity(context, nextActivityUrl, syncError, internetError)
        }
    }

    /**
     * Adapts the ErrorMsg callback to the SDK's two error callbacks: SyncError goes to syncError
     * and any other ErrorMsg goes to internetError, for failures of either request.
     */
    private fun openActivity(context: Context,
                             nextActivityUrl: (String) -> Unit,
                             syncError: () -> Unit,
                             internetError: () -> Unit) {
        // The configuration response is not used here; the user state request runs only after it
        // succeeds.
        WebServices.configuration({
            openActivity(context, nextActivityUrl) {
                if (it == ErrorMsg.SyncError) syncError() else internetError()
            }
        }, {
            if (it == ErrorMsg.SyncError) syncError() else internetError()
        })
    }

    /**
     * The defaults read the shared fields, so the screen reflects whatever UserStateUrlHandler and
     * checkMiniCycle stored last.
     */
    private fun openCongratulationPage(context: Context,
                                       level: Int = this.level,
                                       lesson: Int = this.lesson,
                                       unit: Int = this.unit,
                                       isEndOfMiniCycle: Boolean = this.isEndOfMiniCycle,
                                       miniCycle: Int = this.miniCycle,
                                       activityType: String = this.activityType) {

        context.startActivity(Intent(context, EnglishAnyTimeCongratulationActivity::class.java).also { intent ->
            intent.putExtra("level", level)
            intent.putExtra("lesson", lesson)
            intent.putExtra("unit", unit)
            // A mini-cycle end overrides the activity type; for example a Quiz with
            // isEndOfMiniCycle true is shown as type_mini_cycle with its miniCycle number.
            if (isEndOfMiniCycle) {
                intent.putExtra("type", "type_mini_cycle")
                intent.putExtra("mini_cycle", miniCycle)
            } else {
                when (activityType) {
                    "Quiz" -> intent.putExtra("type", "type_lesson")
                    "Checkpoint" -> {
                        intent.putExtra("type", "type_checkpoint")
                        // Only checkpoints carry a result type, computed from the scores stored by
                        // updateScore.
                        val resultType = getCheckCongratsType()
                        intent.putExtra("result_type", resultType)
                    }
                    "Remediation" -> intent.putExtra("type", "type_remediation")
                    else -> Toast.makeText(context, "activity type: $activityType", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * A null score counts as 0. For example, 65 gives result_type_below; 85 with every can-do
     * score at 0.7 or above gives the can-do pass type; 85 with a null can-do array, or with any
     * score of 0.6999 or below, gives the can-do fail type.
     */
    fun getCheckCongratsType(scorePercentage: Int? = this.scorePercentage,
                             canDoScore: Array<CanDoScore>? = this.canDoScore): String {
        return if ((scorePercentage ?: 0) < 70) {
            "result_type_below"
        } else {
            if (canDoScore != null && !anyCanDoFail(canDoScore))
                "result_type_above_can_do_pass" else "result_type_above_can_do_fail"
        }
    }

    private fun anyCanDoFail(canDoScore: Array<CanDoScore>): Boolean {
        for (canDoScoreItem in canDoScore) {
            println(canDoScoreItem)
            // A score of 0.7 passes and 0.69 fails; an empty array has no failures and so counts
            // as a pass.
            if (canDoScoreItem.score <= 0.6999) return true
        }
        return false
    }

    /**
     * Called at the end of a session with the learner's scores.
     */
    override fun updateScore(context: Context, canDo: JSONArray, scorePercentage: Int?,
                             isAsr: Boolean, completion: () -> Unit, internetError: () -> Unit, syncError: () -> Unit) {
        println(canDo)
        println(scorePercentage)
        // Drops the cached config so the next session rebuilds it from the asset file and fresh
        // server values.
        lsConfigHolder = null
        // The JSON array is reparsed through Gson into CanDoScore objects for the later checkpoint
        // result.
        this.canDoScore = HelperFunctions.gson.fromJson(canDo.toString(), Array<CanDoScore>::class.java)
        this.scorePercentage = scorePercentage
        // The user state result itself is ignored; only its success leads on to endEnglishAnyTime,
        // and failures are mapped so SyncError goes to syncError and anything else to
        // internetError.
        WebServices.userState({
            endEnglishAnyTime(scorePercentage, isAsr, canDo, completion, syncError, internetError)
        }, {
            if (it == ErrorMsg.SyncError) syncError() else internetError()
        }, "?fields=userId,+userName,+isNewUser,+serverTime,+bookmarks,+registration,+timeZone,+currentCourse,+privacyPolicyApprove,+englishAnytime,+studentLevelInfo")
    }

    /**
     * Reports the activity as completed using the ids stored by UserStateUrlHandler, with score
     * fixed at 0 and progress at 9; canDo is sent only for Checkpoint and Remediation, and takeIf
     * passes null for every other type.
     */
    internal fun endEnglishAnyTime(scorePercentage: Int?, isAsr: Boolean, canDo: JSONArray,
                                   completion: () -> Unit,
                                   syncError: () -> Unit, internetError: () -> Unit) {
        WebServices.endEnglishAnyTime(
                activityId,
                "completed",
                "activity", registrationId,
                userId, score = 0,
                progress = 9,
                scorePercentage = scorePercentage,
                asrType = if (isAsr) "ASROn" else "NoASR",
                canDoArray = canDo.takeIf { activityType == "Checkpoint" || activityType == "Remediation" },
                completion = { completion() },
                error = {
                    if (it == ErrorMsg.SyncError) syncError() else internetError()
                })
    }

    /**
     * Copies server values onto each config section that exists; a key missing from json sets that
     * field to null rather than keeping the local value. All four assessment feedback flags are
     * forced on, and the ASR and flashcard switches come from SharedContext.
     */
    fun mergeConfiguration(configurationJson: ConfigurationJson, json: JSONObject) {
        configurationJson.repeatFromAudio?.retryCount =
                getValueFromJson(json, "repeatFromAudioRetryCount")
        configurationJson.repeatFromAudioAsr?.retryCount =
                getValueFromJson(json, "repeatFromAudioRetryCount")
        configurationJson.readAndRecord?.retryCount =
                getValueFromJson(json, "repeatAndRecordRetryCount")
        configurationJson.readAndRecordAsr?.retryCount =
                getValueFromJson(json, "repeatAndRecordRetryCount")
        configurationJson.conversation?.setActivityRetryCount(
                getValueFromJson(json, "conversationRetryCount"))
        configurationJson.dragDrop?.delayedFeedback =
                getValueFromJson(json, "dragAndDropDelayedFeedback")
        configurationJson.mcqPage?.delayedFeedback =
                getValueFromJson(json, "multipleChoiceDelayedFeedback")
        configurationJson.mcqPage?.mcqRetry =
                getValueFromJson(json, "multipleChoiceMcqRetry")
        configurationJson.pagination?.showPagination =
                getValueFromJson(json, "paginationShowPagination")
        configurationJson.assessmentConfiguration?.endOfLessonFeedback = true
        configurationJson.assessmentConfiguration?.endOfLessonRemediationFeedback = true
        configurationJson.assessmentConfiguration?.endOfLevelFeedback = true
        configurationJson.assessmentConfiguration?.endOfLevelRemediationFeedback = true
        configurationJson.asrEnabled = SharedContext.isASREnable
        configurationJson.flashcardEnabled = SharedContext.isFlashCardEnable()
    }

    /**
     * Returns null when the key is absent; otherwise the value is cast, unchecked, to the type the
     * caller's target field expects.
     */
    private fun <T> getValueFromJson(json: JSONObject, key: String): T? {
        return if (json.has(key)) json.get(key) as T else null
    }

    /**
     * Reports whether the current activity ends a mini cycle and which mini cycle it is in. Only
     * the Activity type triggers a hierarchy request; the last Mini Cycle and Mini Cycle Step
     * sequences found are kept. Step 5 ends the cycle, as does step 4 when the description is
     * Exercise; for example step 4 with Exercise gives (true, n), while no step found leaves -1
     * and gives false.
     */
    internal fun checkMiniCycle(currentContentItemId: String, activityType: String, miniCycleResponse: (Boolean, Int) -> Unit, error: (ErrorMsg) -> Unit) {
        var miniCycleStep = -1
        var miniCycle = 1
        if (activityType == "Activity") {
            WebServices.includeHierarchy(currentContentItemId, { hierarchyResponse ->
                val hierarchyItems = hierarchyResponse.getJSONArray("hierarchy")
                for (item in 0 until hierarchyItems.length()) {
                    val type = hierarchyItems.getJSONObject(item).getString("type")
                    if (type == "Mini Cycle") {
                        miniCycle = hierarchyItems.getJSONObject(item).getInt("sequence")
                    } else if (type == "Mini Cycle Step") {
                        miniCycleStep = hierarchyItems.getJSONObject(item).getInt("sequence")
                    }
                }
                miniCycleResponse(miniCycleStep == 5 || (miniCycleStep == 4 && hierarchyResponse.getString("description") == "Exercise"), miniCycle)
            }, error)
        } else {
            // Every type other than Activity gets false with the default mini cycle 1, and no
            // request is made.
            miniCycleResponse(false, miniCycle)
        }

    }

    /**
     * Only Remediation fetches can-do statements, copying each string of the returned array in
     * order; every other type completes at once with an empty list.
     */
    fun getCanDoStatement(activityType: String, currentContentId: String, completion: (ArrayList<String>) -> Unit, error: (ErrorMsg) -> Unit) {
        if (activityType == "Remediation") {
            WebServices.checkPointRemediationCanDo(currentContentId, { canDo ->
                val canDoList = java.util.ArrayList<String>()
                for (item in 0 until canDo.length()) {
                    canDoList.add(canDo.getString(item))
                }
                completion(canDoList)
            }, error)
        } else {
            completion(arrayListOf())
        }
    }

    /**
     * Runs when the learner leaves: the cached config is dropped and, if a dashboard instance
     * exists, its banner data is requested again.
     */
    override fun exitEnglishAnyTime() {
        // clear config data
        lsConfigHolder = null
        DashboardActivity.getInstance()?.let {
            (it as FragmentActivity).run {
                // The view model is scoped to the dashboard activity, so this reaches the same
                // ProgressViewModel instance the dashboard already holds.
                ViewModelProviders.of(this).get(ProgressViewModel::class.java).bannerData()
            }
        }
    }
}
