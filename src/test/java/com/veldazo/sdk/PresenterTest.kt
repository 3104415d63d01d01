/*
 * Checks Presenter's dispatch from a content JSON's type and subType to the screen that shows it.
 * It also checks the path that first downloads the JSON by address. Each test reads the Intent
 * that Presenter starts from the Robolectric shadow of one plain host activity. ActivityFlow's
 * shared state is reset after every test.
 */
package com.veldazo.sdk

import android.app.Activity
import android.content.Intent
import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.ActivityLandingPage
import com.veldazo.sdk.interaction.commonMC.view.CommonMcActivityView
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.PoolIntoGapsActivity
import com.veldazo.sdk.interaction.flashCards.quiz.view.QuizActivity
import com.veldazo.sdk.interaction.recording.readNRepeat.view.readAndRecord.ReadNRecordActivity
import com.veldazo.sdk.interaction.video.VideoActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.idleUntil
import testsupport.startServer

@RunWith(RobolectricTestRunner::class)
class PresenterTest {
    /**
     * A new host activity is built for each test instance, so started Intents do not carry over
     * between tests.
     */
    private val context: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val config = ConfigurationJson()

    @After
    fun tearDown() = ActivityFlow.reset()

    /**
     * Returns null when Presenter started nothing; reading the Intent also removes it from the
     * queue.
     */
    private fun open(json: String): Intent? {
        Presenter.openInteraction(context, JSONObject(json), config)
        return shadowOf(context).nextStartedActivity
    }

    /** Each type (and sub-type) opens its screen with the content and the configuration. */
    @Test
    fun typesOpenTheirScreens() {
        val video = open("""{"type":"image","subType":"image","title":"T"}""")!!
        assertEquals(VideoActivity::class.java.name, video.component?.className)
        assertTrue(video.getStringExtra("jsonKey")!!.contains("\"title\":\"T\""))
        // This is an identity check, not equality: the screen must receive this very configuration
        // object.
        assertTrue(video.getSerializableExtra("iapConfigKey") === config)
        assertEquals(CommonMcActivityView::class.java.name, open("""{"type":"meaning","subType":"choose_picture"}""")!!.component?.className)
        val recording = open("""{"type":"recording","subType":"read_and_record"}""")!!
        assertEquals(ReadNRecordActivity::class.java.name, recording.component?.className)
        assertTrue(recording.getSerializableExtra("jsonKey") != null)
        assertEquals(PoolIntoGapsActivity::class.java.name, open("""{"type":"drag_and_drop","subType":"pool_into_gaps"}""")!!.component?.className)
        assertEquals(QuizActivity::class.java.name, open("""{"type":"flashcards","subType":"quiz"}""")!!.component?.className)
        assertEquals(ActivityLandingPage::class.java.name, open("""{"type":"activity","subType":"activity","contents":[]}""")!!.component?.className)
    }

    /** An unknown type only says it is coming soon; it opens nothing (not the screen opened before). */
    @Test
    fun unknownTypeIsComingSoon() {
        // A known screen is opened first and its Intent consumed here, so a null below shows the
        // unknown type started nothing new.
        open("""{"type":"video","subType":"video"}""")
        assertNull(open("""{"type":"crossword","subType":"grid"}"""))
        assertEquals("This feature will be coming soon", ShadowToast.getTextOfLatestToast())
        // A known type with an unknown subType is refused as well.
        assertNull(open("""{"type":"flashcards","subType":"memory"}"""))
    }

    /** Opening by address downloads the content and names it after its file. */
    @Test
    fun openingByAddressAddsTheContentId() {
        val base = startServer()
        var done = false
        // The query is dropped and the extension removed when the file name becomes contentId, so
        // video_1.json?v=3 gives video_1.
        Presenter.openInteractionUrl(context, "$base/content/iap/L3U1/video_1.json?v=3", config, { done = true }, {}, {})
        idleUntil { done }
        val intent = shadowOf(context).nextStartedActivity
        assertTrue(JSONObject(intent.getStringExtra("jsonKey")!!).getString("contentId") == "video_1")
        var syncError = false
        // A missing file reaches the third callback, not the first.
        Presenter.openInteractionUrl(context, "$base/content/iap/L3U1/missing.json", config, {}, {}, { syncError = true })
        idleUntil { syncError }
    }
}
