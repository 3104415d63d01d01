/*
 * Tests ActivityFlow's scoring and page-skipping rules with a fake host that records what the flow
 * reports. start() hands the flow an activity JSON whose pages point at the stub server's content
 * files. next() steps one page and waits for its download, and addInteractionData records a page's
 * answers. When the pages run out, the flow sends its totals through updateScore. ActivityFlow
 * keeps its state across tests, so both the callback and the flow are cleared after each one.
 */
package com.veldazo.sdk.activity

import android.app.Activity
import android.content.Context
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CanDoStatement
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testsupport.idleUntil
import testsupport.startServer

@RunWith(RobolectricTestRunner::class)
class ActivityFlowRulesTest {
    private lateinit var base: String
    private lateinit var context: Activity
    private var score: Int? = null
    private var canDo: JSONArray? = null

    /**
     * updateScore stores the reported score and can-do array, then calls completion at once so the
     * flow can go on. activityCompleted does nothing, which leaves the flow at its end.
     */
    private val host = object : ActivityFlowCallback {
        override fun activityCompleted(context: Context, nextActivityUrl: (String?) -> Unit, internetError: () -> Unit, syncError: () -> Unit) {}
        override fun updateScore(context: Context, canDo: JSONArray, scorePercentage: Int?, isAsr: Boolean,
                                 completion: () -> Unit, internetError: () -> Unit, syncError: () -> Unit) {
            this@ActivityFlowRulesTest.canDo = canDo
            score = scorePercentage
            completion()
        }
        override fun exitEnglishAnyTime() {}
    }

    @Before
    fun setUp() {
        base = startServer()
        context = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The flow reports to this host only once it is set as the callback.
        ActivityFlow.setCallback(host)
    }

    @After
    fun tearDown() {
        ActivityFlow.setCallback(null)
        ActivityFlow.reset()
    }

    private fun start(type: String, resultType: String?, vararg pages: Pair<String, String>) {
        // Each page URL gets a ?x=1 query; the log checks below match the path alone.
        val contents = pages.joinToString(",") { """{"url":"$base/content/iap/L3U1/${it.first}.json?x=1","type":"${it.second}","subType":"${it.second}"}""" }
        // resultType is written only when given. For example, start("assessment", "type3", …)
        // yields {"type":"assessment","subType":"assessment","resultType":"type3","contents":[…]}.
        val json = """{"type":"$type","subType":"$type",${resultType?.let { "\"resultType\":\"$it\"," } ?: ""}"contents":[$contents]}"""
        ActivityFlow.setActivityJson(HelperFunctions.gson.fromJson(json, ActivityJson::class.java),
            ConfigurationJson().apply { asrEnabled = false; flashcardEnabled = false })
        // This first call is not waited for; the pages themselves are stepped through with next().
        ActivityFlow.loadNextPage(context, {}, {}, {})
    }

    /** Opens the next page as the screens do and waits until it is downloaded. */
    private fun next() {
        var done = false
        ActivityFlow.loadNextPage(context, { done = true }, {}, {})
        idleUntil { done }
    }

    /**
     * Builds one page's data: one question per Boolean, marked right when true, all under a single
     * can-do code.
     */
    private fun page(vararg answers: Boolean, canDo: String = "C1", scorable: Boolean = true) = InteractionData().apply {
        answers.forEach { a -> questionArray.add(InteractionData.InteractionQuestion().apply { isAnswer = a }) }
        canDoStatement = arrayListOf(CanDoStatement(canDo))
        isScorable = scorable
    }

    /** An activity's score is the average of its scored pages. */
    @Test
    fun activityScoreIsTheAverageOfScoredPages() {
        start("activity", null, "video_1" to "video", "audio_1" to "audio", "image_1" to "image")
        next(); ActivityFlow.addInteractionData(page(true, true, true, false))
        next(); ActivityFlow.addInteractionData(page(true, false, scorable = false))
        // The scored pages give 3 of 4 (75 %) and 2 of 3 (about 66.7 %). Their average of 70.8
        // rounds to the 71 expected, and the unscorable page adds nothing. Pooling the answers, 5
        // of 7, would also round to 71.
        next(); ActivityFlow.addInteractionData(page(true, true, false))
        // Past the last page, this call makes the flow report its score.
        ActivityFlow.loadNextPage(context, {}, {}, {})
        idleUntil { score != null }
        assertEquals(71, score)
        // A plain activity reports no can-do scores.
        assertEquals(0, canDo!!.length())
    }

    /** With feedback on a plain recording page is skipped; with it off the speech-scored one is. */
    @Test
    fun recordingPagesFollowTheFeedbackSwitch() {
        start("activity", null, "video_1" to "recording", "audio_1" to "recording_with_asr")
        // The switch is set before next(), so it governs which page is fetched.
        ActivityFlow.setFeedbackToggleValue(true)
        next()
        assertFalse(StubServer.log.contains("GET /content/iap/L3U1/video_1.json"))
        assertTrue(StubServer.log.contains("GET /content/iap/L3U1/audio_1.json"))
        assertTrue(ActivityFlow.isSkipInteractionActivityFlashCardEnable("flashcards", "present_pronounce"))
        assertFalse(ActivityFlow.isSkipInteractionActivityFlashCardEnable("flashcards", "quiz"))
        assertTrue(ActivityFlow.isSkipInteractionActivityFlashCardEnable("video", "video"))
        ActivityFlow.setFeedbackToggleValue(false)
        assertTrue(ActivityFlow.isSkipInteractionActivityFlashCardEnable("flashcards", "retrieve_with_asr"))
        assertFalse(ActivityFlow.isSkipInteractionActivityFlashCardEnable("flashcards", "retrieve_type_in"))
    }

    /** End of lesson: remediation answers make up for the main page's wrong ones, per can-do. */
    @Test
    fun remediationMakesUpForWrongAnswers() {
        // With type3 results, pages pair up: each main page is followed by its remediation page.
        start("assessment", "type3", "video_1" to "video", "audio_1" to "audio")
        // 1 of 3 right leaves 2 wrong answers open to remediation.
        next(); ActivityFlow.addInteractionData(page(false, true, false))
        assertTrue(ActivityFlow.isRemediation().not())
        next()
        assertTrue(ActivityFlow.isRemediation())
        assertEquals(listOf("C1"), ActivityFlow.remediationCanDoStatement.map { it.code })
        ActivityFlow.addInteractionData(page(true))
        // One right remediation answer makes up one wrong answer, so 2 of 3 gives 67 and a can-do
        // score of 0.67. The result row keeps the main page's 1 of 3 and shows a bonus of 1.
        next()
        assertEquals(67, score)
        assertEquals("C1", canDo!!.getJSONObject(0).getString("canDoCode"))
        assertEquals("0.67", canDo!!.getJSONObject(0).getString("score"))
        val row = ActivityFlow.getResultData().single()
        assertEquals(1, row.bonus)
        assertEquals("1 of 3", row.scoreText)
    }

    /** A main page at 100 % skips its remediation; more right remediation answers than wrong ones count once. */
    @Test
    fun fullMarksSkipRemediation() {
        start("assessment", "type3", "video_1" to "video", "audio_1" to "audio", "image_1" to "image", "video_1" to "video")
        next(); ActivityFlow.addInteractionData(page(true, true))
        // The main page scored 100 %, so this step passes over audio_1 and fetches the next main
        // page instead.
        next()
        assertFalse(StubServer.log.contains("GET /content/iap/L3U1/audio_1.json"))
        ActivityFlow.addInteractionData(page(false, canDo = "C2"))
        // Two right remediation answers against one wrong answer count as one, so C2 reaches 1 of
        // 1 and goes no higher.
        next(); ActivityFlow.addInteractionData(page(true, true, canDo = "C2"))
        next()
        val scores = (0 until canDo!!.length()).associate { canDo!!.getJSONObject(it).getString("canDoCode") to canDo!!.getJSONObject(it).getString("score") }
        assertEquals(mapOf("C1" to "1.00", "C2" to "1.00"), scores)
    }

    /** An assessment whose pages are all unscored ends at 0 %. */
    @Test
    fun assessmentWithoutScoresEndsAtZero() {
        start("assessment", null, "image_1" to "image")
        // The image page gets no interaction data; the second step ends the assessment, which
        // reports 0 with no result rows.
        next()
        next()
        assertEquals(0, score)
        assertEquals(0, ActivityFlow.getResultData().size)
    }
}
