/*
 * Robolectric tests that drive the pool-into-gaps interaction: each gap is tapped, a word is
 * picked from a bottom sheet, and the test then reads the result page. open builds the Intent
 * through SdkB.intent, runs the activity through its full setup and idles the main looper. fill
 * taps a gap's slot, picks a row in the sheet and waits for the feedback to settle. result reads
 * the ResultFragment from the fragment container. SdkB.start runs in setUp, so the server and the
 * session exist before any Intent is built.
 */
package com.veldazo.sdk.interaction

import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.PoolIntoGapsActivity
import com.veldazo.sdk.utils.config.ConfigurationJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoolIntoGapsTest {

    /**
     * Fragment tag that tapInSheet looks up. It must equal the tag under which the activity shows
     * its word sheet, or the lookup's !! fails.
     */
    private val sheet = "PoolIntoGapsBottomSheetFragment"

    @Before
    fun setUp() = SdkB.start()

    /**
     * edit runs on the parsed content JSON before the Presenter opens it. A test can turn on a
     * flag such as doOver without needing a separate content file.
     */
    private fun open(config: ConfigurationJson = SdkB.config(), edit: (JSONObject) -> Unit = {}): PoolIntoGapsActivity {
        val intent = SdkB.intent(PoolIntoGapsActivity::class.java, "pool_into_gaps.json", config, edit)
        val activity = Robolectric.buildActivity(PoolIntoGapsActivity::class.java, intent).setup().get()
        SdkB.idle()
        return activity
    }

    /** Taps the empty gap [gap], then the word [option] in the sheet. */
    private fun fill(activity: PoolIntoGapsActivity, gap: Int, option: String, wait: Long = 1600) {
        // "answer$gap" is the content description of the gap's view. Clicking its optionImageView
        // child is what opens the word sheet.
        SdkB.tapChild(activity, "answer$gap", R.id.optionImageView)
        SdkB.tapInSheet(activity, sheet, option)
        // The default wait of 1600 ms lets the per-gap check and its feedback finish. The doOver
        // test passes 0 because its answers are checked later with the Check button.
        SdkB.idle(wait)
    }

    /**
     * The cast throws if the container holds any other fragment, so call this only after Next has
     * opened the result.
     */
    private fun result(activity: PoolIntoGapsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ResultFragment

    @Test
    fun wordsPooledIntoTheGapsAreCheckedAndScored() {
        val activity = open()
        fill(activity, 0, "option0")
        // A distractor put into gap 1 is wrong, so the answer-specific feedback fragment must
        // appear. Gap 1 is then filled again with its right word.
        fill(activity, 1, "distractors0")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnswerSpecificFeedbackFragment"))
        fill(activity, 1, "option1")
        fill(activity, 2, "option2")
        // Once all three gaps hold their right words, each shows a correctTextView, read here in
        // layout order.
        assertEquals(listOf("get", "have", "go"), SdkB.texts(activity, R.id.correctTextView))
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        val result = result(activity)
        assertEquals(ResultFragment.Type.ONLY_NEXT_PERCENTAGE, result.type)
        // The expected 67 matches two of three gaps counted right: 2/3 = 66.7, shown as 67. This
        // agrees with the wrong first pick in gap 1 counting against the score.
        assertEquals(67, result.percentage)
        SdkB.click(activity, R.id.finishInteraction)
        // Finishing starts EmptyActivity. The !! fails the test if nothing was started.
        assertEquals(EmptyActivity::class.java.name, SdkB.started(activity)!!.component?.className)
    }

    @Test
    fun doOverKeepsRightWordsForTheRetry() {
        // doOver is switched on in the content itself before it is opened.
        val activity = open { it.put("doOver", true) }
        // Options 0 and 1 are swapped between gaps 0 and 1, so only gap 2 is right. That gives 1
        // of 3, shown as 33.
        fill(activity, 0, "option1", 0)
        fill(activity, 1, "option0", 0)
        fill(activity, 2, "option2", 0)
        SdkB.idle(1000)
        // With doOver the fills were not checked one by one; the Check button checks all gaps
        // together.
        SdkB.click(activity, R.id.checkButton)
        SdkB.idle(1600)
        SdkB.click(activity, R.id.nextButton)
        // A score of 33 lands in the compulsory-retry branch, so the result page offers only a
        // retry.
        assertEquals(ResultFragment.Type.COMPULSORY_RETRY_DO_OVER, result(activity).type)
        assertEquals(33, result(activity).percentage)
        SdkB.click(activity, R.id.compulsoryRetry)
        // The right word stays; the two wrong gaps are open again, now checked at once.
        assertEquals(listOf("go"), SdkB.texts(activity, R.id.correctTextView))
        fill(activity, 0, "option0")
        fill(activity, 1, "option1")
        SdkB.idle(1000)
        SdkB.click(activity, R.id.nextButton)
        // After the retry the gaps are all right, but the result still shows 33 and the low
        // after-do-over type. The score kept is the one from the first attempt.
        assertEquals(ResultFragment.Type.AFTER_DO_OVER_LOW, result(activity).type)
        assertTrue(activity.findViewById<TextView>(R.id.percent).text.contains("33"))
    }
}
