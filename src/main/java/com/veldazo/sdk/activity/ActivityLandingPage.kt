/*
 * Shows the intro screen of the activity that ActivityFlow currently holds, reading every text and
 * media list from it. ActivityFlow must therefore already be loaded when this screen opens. Each
 * intro section is hidden when it has neither text nor media; otherwise its media loads, and
 * failures show a snackbar whose retry reloads that section. Start asks ActivityFlow for the first
 * page and finishes this screen once that page is opened. On failure it offers a retry that
 * repeats the call with isRetry set.
 */
package com.veldazo.sdk.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * The intro of an activity or assessment: its title, duration, instruction, description, focus
 * and example (each with its media), the feedback switch where speech feedback is possible, and
 * Start, which opens the first page.
 */
class ActivityLandingPage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_page)
        // Applies the orientation rule that HelperFunctions uses for the player's screens.
        HelperFunctions.setOrientation(this)
        findViewById<TextView>(R.id.titleTv).text = ActivityFlow.title
        findViewById<TextView>(R.id.durationTv).text = ActivityFlow.duration
        findViewById<TextView>(R.id.contentId).text = ActivityFlow.contentId
        val subType = ActivityFlow.contentId
        showText(R.id.customMediaInstruction, ActivityFlow.instruction, ActivityFlow.instructionMedia, subType)
        showText(R.id.customMediaDescription, ActivityFlow.description, ActivityFlow.descriptionMedia, subType)
        showText(R.id.customMediaFocus, ActivityFlow.focus, ActivityFlow.focusMedia, subType)
        showText(R.id.customMediaExample, ActivityFlow.example, ActivityFlow.exampleMedia, subType)

        val toggle = findViewById<SwitchCompat>(R.id.feedbackToggle)
        // The switch appears only when ActivityFlow allows speech feedback. It starts from the
        // stored value and writes every change straight back.
        if (ActivityFlow.isShowFeedbackToggle()) {
            toggle.isChecked = ActivityFlow.getFeedbackToggleValue()
            toggle.setOnCheckedChangeListener { _, checked -> ActivityFlow.setFeedbackToggleValue(checked) }
        } else {
            toggle.visibility = View.GONE
        }
        // The first press passes isRetry false; only the snackbar's retry passes true.
        findViewById<Button>(R.id.startButton).setOnClickListener { start(false) }
        findViewById<ImageView>(R.id.closeButton).setOnClickListener { onBackPressed() }
    }

    /**
     * A section with empty text and no media (null or empty list) is hidden and nothing is loaded
     * for it.
     */
    private fun showText(id: Int, text: String, media: ArrayList<CustomMediaViewData>?, subType: String) {
        val view = findViewById<BaseGenericView>(id)
        if (text.isEmpty() && media.isNullOrEmpty()) {
            view.visibility = View.GONE
            return
        }
        view.setData(text, media, subType)
        loadMedia(view)
    }

    /**
     * Nothing happens on success. Either kind of failure offers a retry that reloads this same
     * view, so each section retries on its own.
     */
    private fun loadMedia(view: BaseGenericView) {
        view.loadContent({}, { showError(CustomSnackbar.Type.INTERNET) { loadMedia(view) } },
            { showError(CustomSnackbar.Type.API) { loadMedia(view) } })
    }

    /**
     * On success the landing page finishes, leaving the newly opened page on screen.
     */
    private fun start(isRetry: Boolean) {
        ActivityFlow.loadNextPage(this, { finish() },
            { showError(CustomSnackbar.Type.INTERNET) { start(true) } },
            { showError(CustomSnackbar.Type.API) { start(true) } },
            isRetry)
    }

    private fun showError(type: CustomSnackbar.Type, retry: () -> Unit) {
        CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout), type = type) { retry() }.show()
    }

    /**
     * super is not called, so Back alone never closes the screen. The dialog's lambda, tied to the
     * positive choice, finishes it.
     */
    override fun onBackPressed() {
        HelperFunctions.showMaterialAlert(this, getString(R.string.exit_dialog_title), getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive), getString(R.string.exit_dialog_negative)) { finish() }
    }
}
