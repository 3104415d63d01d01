/*
 * Tests that drive CommonMcActivityView through content files opened as the Presenter opens them.
 * Each test taps option rows, closes feedback sheets and presses Next, then checks the shown
 * texts. feedback searches two levels of child fragment managers, because the feedback sheet sits
 * under the page fragment. tapNext advances the clock before and after the click, so enable delays
 * and page changes settle. answer chains a pick, a dismiss and Next. The tests cover
 * prompt-response, read-for-meaning, text-response and watch variants, a practice activity reached
 * through its landing page, pagination, and options that share a picture.
 */
package com.veldazo.sdk.interaction.commonMC

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.commonMC.view.CommonMcActivityView
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.presenterIntent
import com.veldazo.sdk.interaction.runUntil
import com.veldazo.sdk.interaction.shownTexts
import com.veldazo.sdk.interaction.textView
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.interaction.shortMedia
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.veldazo.sdk.Presenter
import com.veldazo.sdk.activity.ActivityLandingPage
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.interaction.commonMC.json.CommonMCJson
import com.veldazo.sdk.interaction.commonMC.json.ReadForMeaningJson
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil
import testsupport.startServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CommonMcActivityViewTest {

    /**
     * Returns null when no feedback sheet is attached at either level, which lets tests assert
     * that no feedback was given.
     */
    private fun feedback(activity: FragmentActivity): FeedbackFragment? =
        activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<FeedbackFragment>().firstOrNull()

    /**
     * The clock runs first so a Next button that is enabled after a delay can take the click.
     */
    private fun tapNext(activity: FragmentActivity) {
        advance()
        activity.findViewById<View>(R.id.nextButton).performClick()
        advance()
    }

    @Test
    fun promptResponse_wrongThenRight_resultShowsFiftyPercent() {
        // The activity is built from the exact Intent the Presenter started, so it receives the
        // same extras as in the app.
        val intent = presenterIntent("mc_prompt_response.json")
        val activity = Robolectric.buildActivity(CommonMcActivityView::class.java, intent).setup().get()
        advance()
        val root = activity.window.decorView
        // The message lists every shown text, so a failure shows what the screen held instead.
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("Where did Anna go on Saturday?"))

        (textView(root, "To the cinema").parent as View).performClick()
        advance()
        // A wrong answer opens a feedback sheet with its explanation.
        val sheet = feedback(activity)!!
        assertTrue(shownTexts(sheet.requireView()).contains("No: she went to the park."))
        // The sheet is dismissed before Next, so it cannot cover the next page.
        sheet.dismiss()
        tapNext(activity)

        assertTrue(shownTexts(root).contains("What did she play?"))
        (textView(root, "Football").parent as View).performClick()
        advance()
        feedback(activity)!!.dismiss()
        tapNext(activity)

        // The first answer is wrong and the second right, which gives 50%.
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("50%"))
    }

    private fun open(name: String, config: ConfigurationJson = ConfigurationJson()): FragmentActivity {
        // Media is shortened to 200 ms before the activity exists, so every player it creates
        // finishes quickly.
        shortMedia()
        val intent = presenterIntent(name, config)
        val activity = Robolectric.buildActivity(CommonMcActivityView::class.java, intent).setup().get()
        advance()
        return activity
    }

    private fun answer(activity: FragmentActivity, option: String) {
        (textView(activity.window.decorView, option).parent as View).performClick()
        advance()
        // The ?. allows answers or modes that open no feedback sheet.
        feedback(activity)?.dismiss()
        tapNext(activity)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device: the passage is longer than the screen
    fun readForMeaning_nextAfterScrolling_remediationAfterWrongAnswer() {
        val activity = open("read_for_meaning.json")
        val root = activity.window.decorView
        // Next stays hidden until the passage has been scrolled to its end. Native graphics make
        // the passage taller than the screen, so the scroll matters.
        assertFalse(activity.findViewById<View>(R.id.nextButtonLayout).isShown)
        val scroll = activity.findViewById<NestedScrollView>(R.id.scrollView)
        // Scrolling by the child's full height reaches the bottom of the passage.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        advance()
        tapNext(activity)

        answer(activity, "She played football")
        // The wrong answer is followed by a remediation screen that points back to the text. Its
        // own Next has to be pressed before the next question appears.
        assertTrue(shownTexts(root).toString(), shownTexts(root).any { it.startsWith("Read the last sentence again") })
        tapNext(activity)

        answer(activity, "Her friends")
        // One wrong and one right answer give 50%.
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("50%"))
    }

    @Test
    fun textResponses_questionsInTheCard_thenResult() {
        val activity = open("text_responses.json")
        val root = activity.window.decorView
        assertTrue(shownTexts(root).toString(), shownTexts(root).any { it.contains("I had a great weekend!") })
        // The arrow brings the question's options into view before answer looks them up by text.
        // It is pressed again for the second question.
        activity.findViewById<View>(R.id.arrowImage).performClick()
        advance()
        answer(activity, "Her grandmother")
        activity.findViewById<View>(R.id.arrowImage).performClick()
        advance()
        answer(activity, "Boring")
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("50%"))
    }

    @Test
    fun watchForLanguage_optionsOpenAfterTheReferenceIsPlayed() {
        val activity = open("watch_for_language.json")
        val root = activity.window.decorView
        // The download comes in on other threads, so the clock is stepped until Next is enabled
        // instead of being advanced once.
        runUntil { activity.findViewById<View>(R.id.nextButton).isEnabled } // the question's audio has downloaded
        tapNext(activity)
        assertTrue(shownTexts(root).toString(), shownTexts(root).any { it.contains("I went to the park.") })
        (textView(root, "go").parent as View).performClick()
        advance()
        // An option tapped before the reference is played gives no feedback sheet.
        assertTrue(feedback(activity) == null)

        val play = activity.findViewById<BaseGenericView>(R.id.referenceCustomMedia).findViewById<View>(R.id.audioPlayButton)
        // The play button shows only once the reference media is ready.
        runUntil { play.isShown }
        play.performClick()
        advance()
        answer(activity, "went")
        // The result is 100%, so the tap on "go" before the reference was played did not count as
        // an answer.
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("100%"))
    }

    @Test
    fun watchForMeaning_nextOnceThePresentationIsPlayed() {
        val activity = open("watch_for_meaning.json")
        val root = activity.window.decorView
        // Next stays hidden until the presentation has been played.
        assertFalse(activity.findViewById<View>(R.id.nextButtonLayout).isShown)
        (activity.supportFragmentManager.fragments.first().childFragmentManager.fragments.first()
                as BaseGenericView.Callback).playCompleted()
        // playCompleted is called directly on the nested fragment, as when playback reaches its
        // end.
        tapNext(activity)
        answer(activity, "Yes")
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("100%"))
    }

    @Test
    fun practiceActivity_pagesFollowEachOtherThroughTheActivityFlow() {
        shortMedia()
        val app = RuntimeEnvironment.getApplication()
        // Activities are started from the landing page and from EmptyActivity, not from one host,
        // so each started Intent is read from the application's record.
        fun started() = shadowOf(app).nextStartedActivity
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The practice file opens its landing page first, not a question page.
        Presenter.openInteractionUrl(host, "${startServer()}/content/sdk-a/activity_practice.json", ConfigurationJson(), {}, {}, {})
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val landing = Robolectric.buildActivity(ActivityLandingPage::class.java, started()).setup().get()
        landing.findViewById<View>(R.id.startButton).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val page = Robolectric.buildActivity(CommonMcActivityView::class.java, started()).setup().get()
        advance()
        answer(page, "To the park")
        answer(page, "Football")
        // Both answers are right, so the result is 100%.
        assertTrue(shownTexts(page).contains("100%"))
        page.findViewById<View>(R.id.finishInteraction).performClick()
        advance()
        // Finishing starts EmptyActivity, which loads the next interaction.
        val loader = shadowOf(page).nextStartedActivity
        assertEquals(EmptyActivity::class.java.name, loader.component!!.className)
        // Running EmptyActivity's setup makes it load the next content and start that page.
        Robolectric.buildActivity(EmptyActivity::class.java, loader).setup()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The next page's Intent carries its content as a ReadForMeaningJson extra.
        assertTrue(started().getSerializableExtra("read_for_meaning") is ReadForMeaningJson)
    }

    @Test
    fun paginatedConfiguration_pageNumbersAndNoFeedbackUntilTheResult() {
        // Pagination comes from the configuration, parsed as the server would send it.
        val config = com.veldazo.sdk.utils.HelperFunctions.gson.fromJson(
            """{"pagination": {"showPagination": true}}""", ConfigurationJson::class.java)
        val activity = open("mc_prompt_response.json", config)
        val root = activity.window.decorView
        // The header shows the current page over the total, "1/2" for two questions.
        assertEquals("1/2", activity.findViewById<TextView>(R.id.headerPagination).text.toString())
        (textView(root, "To the cinema").parent as View).performClick()
        advance()
        // In paginated mode a pick opens no feedback; feedback waits for the result.
        assertTrue(feedback(activity) == null)
        activity.findViewById<View>(R.id.paginatedNextButton).performClick()
        advance()
        assertEquals("2/2", activity.findViewById<TextView>(R.id.headerPagination).text.toString())
        (textView(root, "Football").parent as View).performClick()
        advance()
        activity.findViewById<View>(R.id.paginatedNextButton).performClick()
        advance()
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("50%"))
        // The result page shows no "n/m" page counter.
        assertFalse(shownTexts(root).toString(), shownTexts(root).any { it.matches(Regex("\\d+/\\d+")) })
    }

    @Test
    fun paginatedConfiguration_aDoubleTapOnNextMovesOnePage() {
        val config = com.veldazo.sdk.utils.HelperFunctions.gson.fromJson(
            """{"pagination": {"showPagination": true}}""", ConfigurationJson::class.java)
        val activity = open("mc_prompt_response.json", config)
        val root = activity.window.decorView
        (textView(root, "To the cinema").parent as View).performClick()
        advance()
        val next = activity.findViewById<View>(R.id.paginatedNextButton)
        // Two clicks arrive with no clock advance between them, yet only one page turn may follow.
        next.performClick()
        next.performClick()
        advance()
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("What did she play?"))
    }

    @Test
    fun optionsSharingAPicture_bothShowIt() {
        shortMedia()
        val intent = presenterIntent("mc_prompt_response.json")
        // Finds whichever known extra key the Presenter used for the content.
        val key = CommonMcActivityView.CONTENT_KEYS.first { intent.hasExtra(it) }
        val json = intent.getSerializableExtra(key) as CommonMCJson
        // Every option of the first question gets the same picture address.
        json.contents!![0].answers!!.forEach { it.imagePath = "${startServer()}/content/media/park.png" }
        // The changed JSON is put back before the activity reads it.
        intent.putExtra(key, json)
        val activity = Robolectric.buildActivity(CommonMcActivityView::class.java, intent).setup().get()
        fun pictures() = activity.findViewById<ViewGroup>(R.id.mcOptionView).let { options ->
            (0 until options.childCount).count { options.getChildAt(it).findViewById<View>(R.id.optionImageView).isShown }
        }
        // Both options must show the picture. The images load in the background, so the check is
        // polled and fails after runUntil's timeout.
        runUntil { pictures() == 2 }
    }
}
