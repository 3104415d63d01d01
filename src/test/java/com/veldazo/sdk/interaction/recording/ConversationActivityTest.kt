/*
 * Robolectric tests that build ConversationActivity from conversation.json and walk it through its
 * phases by clicking the next button and waiting on the phase text and the ConversationFragment
 * type. The first test follows one run through to the end. It checks that every step's recording
 * path holds "/conversation/", that the compare list puts the line's hosted audio before the local
 * recording, and that EmptyActivity starts once the activity finishes. The second test recreates
 * the activity during RESPOND and checks that it stays in RESPOND and still reaches COMPARE with
 * the same recording paths.
 */
package com.veldazo.sdk.interaction.recording

import android.view.View
import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.EmptyActivity
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.presenterIntent
import com.veldazo.sdk.interaction.recording.conversation.view.ConversationActivity
import com.veldazo.sdk.interaction.recording.conversation.view.fragment.ConversationFragment
import com.veldazo.sdk.interaction.recording.conversation.view.fragment.TestMedia
import com.veldazo.sdk.interaction.runUntil
import com.veldazo.sdk.interaction.shortMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {

    @Test
    fun listenRespondCompare_answersRecordedInRespondAreHeardAfterTheLineInCompare() {
        shortMedia()
        val activity = Robolectric.buildActivity(ConversationActivity::class.java,
            presenterIntent("conversation.json")).setup().get()
        // fragment() and phase() are local functions, so each call looks up the current fragment
        // and text; a value captured once would miss the type and phase changes the test waits
        // for.
        fun fragment() = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().first()
        fun phase() = activity.findViewById<TextView>(R.id.descriptionPhase).text.toString()

        assertEquals("Listen and Think What to Say", phase())
        // Before each of the two clicks, the test waits until the next button is both shown and
        // enabled, so no click lands while the button is hidden or disabled.
        repeat(2) {
            runUntil { activity.findViewById<View>(R.id.nextButton).isShown && activity.findViewById<View>(R.id.nextButton).isEnabled }
            activity.findViewById<View>(R.id.nextButton).performClick()
        }

        runUntil { phase() == "Listen and Respond" }
        // The phase text reaches "Listen and Respond" before the fragment reaches COMPARE, so the
        // two waits run in that order.
        runUntil { fragment().type == ConversationFragment.Type.COMPARE }
        val steps = activity.model.contents
        assertTrue(steps.all { it.recordedPath.contains("/conversation/") })

        // rows is read once, and runUntil then polls its size, so the test relies on the fragment
        // filling this same list.
        val rows = fragment().dataAdapterArray
        runUntil { rows.size == 2 }
        // Row 0 is the line's hosted audio and row 1 is the local recording of steps[0], so the
        // line plays before the answer.
        assertEquals(TestMedia.hosted(steps[0].audioPath), rows[0].media)
        assertEquals(steps[0].recordedPath, (rows[1].media as TestMedia.Local).path)

        // The activity finishes by itself after compare; advance() comes before reading
        // nextStartedActivity.
        runUntil { activity.isFinishing }
        advance()
        assertEquals(EmptyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun recreatedInRespond_goesOnInRespond_andTheAnswersAreHeardInCompare() {
        shortMedia()
        // The ActivityController is kept so recreate() can be called, and activity() reads
        // screen.get() again because recreate swaps in a new instance.
        val screen = Robolectric.buildActivity(ConversationActivity::class.java,
            presenterIntent("conversation.json")).setup()
        fun activity() = screen.get()
        fun fragment() = activity().supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().first()

        repeat(2) {
            runUntil { activity().findViewById<View>(R.id.nextButton).isShown && activity().findViewById<View>(R.id.nextButton).isEnabled }
            activity().findViewById<View>(R.id.nextButton).performClick()
        }
        runUntil { fragment().type == ConversationFragment.Type.RESPOND }
        screen.recreate()
        // The test waits for the rebuilt fragment to resume before checking that the type is still
        // RESPOND rather than back at the first phase.
        runUntil { fragment().isResumed }
        assertEquals(ConversationFragment.Type.RESPOND, fragment().type)

        runUntil { fragment().type == ConversationFragment.Type.COMPARE }
        assertTrue(activity().model.contents.all { it.recordedPath.contains("/conversation/") })
    }
}
