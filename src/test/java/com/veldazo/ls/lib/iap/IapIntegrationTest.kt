/*
 * Checks IapIntegration's bridge between the SDK flow and the server: opening a lesson's activity,
 * posting scores, moving on to the quiz and ending on the congratulations screen. It also covers
 * two pure rules, the checkpoint result type and the merging of server settings into a
 * ConfigurationJson. The first test depends on call order, because openActivity and
 * activityCompleted advance state kept inside IapIntegration, which activityType exposes.
 */
package com.veldazo.ls.lib.iap

import android.app.Activity
import com.veldazo.ls.lib.features.signedIn
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.EntryRoutes
import stubserver.SdkCoreRoutes
import stubserver.StubServer
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class IapIntegrationTest {

    /** A finished activity's score is stored; the next activity follows; a finished quiz ends on the congratulations. */
    @Test
    fun scoresAreStoredAndTheQuizEndsTheSession() {
        signedIn()
        val context = Robolectric.buildActivity(Activity::class.java).setup().get()
        val userId = EntryRoutes.byName("student").id
        var url: String? = null
        IapIntegration.openActivity(context, { url = it }, {})
        idleUntil { url != null }
        // The first activity's address carries a lang query; the quiz address checked below has
        // none.
        assertEquals("${StubServer.baseUrl}/content/iap/L3U1/activity_1.json?lang=en", url)
        assertEquals("Activity", IapIntegration.activityType)

        var stored = false
        // An empty can-do array with isAsr false is stored as asrType "NoASR" with a JSON null
        // canDo.
        IapIntegration.updateScore(context, JSONArray(), 80, false, { stored = true }, {}, {})
        idleUntil { stored }
        val result = SdkCoreRoutes.results.getValue(userId).single()
        assertEquals("act-L3-U1-1", result.get("activityId").asString)
        assertEquals(80, result.get("scorePercentage").asInt)
        assertEquals("NoASR", result.get("asrType").asString)
        assertTrue(result.get("canDo").isJsonNull)

        url = null
        // After the activity, activityCompleted hands back the unit's quiz rather than a further
        // activity.
        IapIntegration.activityCompleted(context, { url = it }, {}, {})
        idleUntil { url != null }
        assertEquals("${StubServer.baseUrl}/content/iap/L3U1/assessment_1.json", url)
        assertEquals("Quiz", IapIntegration.activityType)

        stored = false
        // The quiz score comes with one can-do score and isAsr true, and the stored results grow
        // to two.
        IapIntegration.updateScore(context, JSONArray("""[{"canDoCode":"C1","score":"0.50"}]"""), 50, true, { stored = true }, {}, {})
        idleUntil { stored }
        var ended = false
        // A null address reports the end of the session. It is asserted without waiting, so the
        // test requires this callback to arrive synchronously.
        IapIntegration.activityCompleted(context, { ended = it == null }, {}, {})
        assertTrue(ended)
        val congratulation = shadowOf(context).nextStartedActivity
        assertEquals(EnglishAnyTimeCongratulationActivity::class.java.name, congratulation.component?.className)
        assertEquals("type_lesson", congratulation.getStringExtra("type"))
        // Level 3 and unit 1 match the L3U1 content folder used above.
        assertEquals(3, congratulation.getIntExtra("level", 0))
        assertEquals(1, congratulation.getIntExtra("unit", 0))
        assertEquals(2, SdkCoreRoutes.results.getValue(userId).size)
    }

    /** A checkpoint passes at 70 % with every can-do above 0.6999; a missing score counts as below. */
    @Test
    fun checkpointResultRules() {
        // A null percentage counts as below the pass mark, whatever the can-do scores.
        assertEquals("result_type_below", IapIntegration.getCheckCongratsType(null, arrayOf()))
        assertEquals("result_type_below", IapIntegration.getCheckCongratsType(69, arrayOf()))
        // 70 is the lowest passing percentage, and 0.7 counts as above 0.6999.
        assertEquals("result_type_above_can_do_pass",
            IapIntegration.getCheckCongratsType(70, arrayOf(IapIntegration.CanDoScore("a", 0.8f), IapIntegration.CanDoScore("b", 0.7f))))
        assertEquals("result_type_above_can_do_fail",
            IapIntegration.getCheckCongratsType(90, arrayOf(IapIntegration.CanDoScore("a", 0.8f), IapIntegration.CanDoScore("b", 0.65f))))
        // A null can-do array above the pass mark is treated like a failed can-do.
        assertEquals("result_type_above_can_do_fail", IapIntegration.getCheckCongratsType(90, null))
    }

    /** Server settings replace the asset's; a setting the server leaves out is cleared. */
    @Test
    fun serverConfigurationIsMerged() {
        val config = ConfigurationJson().apply {
            readAndRecord = ConfigurationJson.RetryConfiguration().apply { retryCount = 5 }
            dragDrop = ConfigurationJson.DragDropConfiguration().apply { delayedFeedback = true }
            assessmentConfiguration = ConfigurationJson.AssessmentConfiguration()
        }
        // The server JSON names only the retry count, so the other settings show what happens to
        // values it leaves out.
        IapIntegration.mergeConfiguration(config, JSONObject("""{"repeatAndRecordRetryCount": 1}"""))
        assertEquals(1, config.readAndRecord?.retryCount)
        assertNull(config.dragDrop?.delayedFeedback)
        // The end-of-level feedback flag is expected to be true after the merge, though the server
        // JSON does not mention it.
        assertEquals(true, config.assessmentConfiguration?.endOfLevelFeedback)
    }
}
