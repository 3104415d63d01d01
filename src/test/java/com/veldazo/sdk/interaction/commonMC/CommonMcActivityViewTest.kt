package com.veldazo.sdk.interaction.commonMC

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.advance
import com.veldazo.sdk.interaction.commonMC.view.CommonMcActivityView
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.downloadContent
import com.veldazo.sdk.interaction.presenterIntent
import com.veldazo.sdk.interaction.shownTexts
import com.veldazo.sdk.interaction.textView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonMcActivityViewTest {

    private fun feedback(activity: FragmentActivity): FeedbackFragment? =
        activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<FeedbackFragment>().firstOrNull()

    private fun tapNext(activity: FragmentActivity) {
        advance()
        activity.findViewById<View>(R.id.nextButton).performClick()
        advance()
    }

    @Test
    fun promptResponse_wrongThenRight_resultShowsFiftyPercent() {
        val intent = presenterIntent(downloadContent("mc_prompt_response.json"))
        val activity = Robolectric.buildActivity(CommonMcActivityView::class.java, intent).setup().get()
        advance()
        val root = activity.window.decorView
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("Where did Anna go on Saturday?"))

        (textView(root, "To the cinema").parent as View).performClick()
        advance()
        val sheet = feedback(activity)!!
        assertTrue(shownTexts(sheet.requireView()).contains("No: she went to the park."))
        sheet.dismiss()
        tapNext(activity)

        assertTrue(shownTexts(root).contains("What did she play?"))
        (textView(root, "Football").parent as View).performClick()
        advance()
        feedback(activity)!!.dismiss()
        tapNext(activity)

        assertTrue(shownTexts(root).toString(), shownTexts(root).contains("50%"))
    }
}
