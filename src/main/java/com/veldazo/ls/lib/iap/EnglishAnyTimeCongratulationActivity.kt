/*
 * Shows the congratulation text for a finished English Anytime activity. The text is picked from
 * the type and result extras and filled with the level, unit and lesson numbers. Keep learning
 * asks the in-app integration to open the next activity and closes this screen when that succeeds;
 * a failure offers a retry.
 */
package com.veldazo.ls.lib.iap

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.ls.lib.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.webServices.CustomVolley.ErrorMsg

/**
 * The end of an English Anytime session: what was completed ("type": a lesson, a mini cycle, a
 * checkpoint with its "result_type", or a remediation, at "level"/"unit"/"lesson"). Keep learning
 * opens the next activity; Dashboard goes back.
 */
class EnglishAnyTimeCongratulationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_english_anytime_congratulation)
        // Missing numbers show as 0.
        val level = intent.getIntExtra("level", 0)
        val unit = intent.getIntExtra("unit", 0)
        val lesson = intent.getIntExtra("lesson", 0)
        val title = findViewById<TextView>(R.id.titleTv)
        val message = findViewById<TextView>(R.id.messageTv)
        // An unknown or missing type leaves the layout's default text. For a checkpoint, any
        // result_type other than the two named ones, including a missing one, is shown as a pass.
        when (intent.getStringExtra("type")) {
            "type_mini_cycle" -> message.text = getString(R.string.congrats_mini_cycle_iap, intent.getIntExtra("mini_cycle", 0), level, unit)
            "type_lesson" -> message.text = getString(R.string.congrats_lesson_iap, lesson, level, unit)
            "type_remediation" -> message.text = getString(R.string.congrats_remediation_iap, level, unit)
            "type_checkpoint" -> when (intent.getStringExtra("result_type")) {
                "result_type_below" -> {
                    // Only a result below the checkpoint also changes the title.
                    title.setText(R.string.checkpoint_below_title_iap)
                    message.text = getString(R.string.checkpoint_below_iap, level, unit)
                }
                "result_type_above_can_do_fail" -> message.text = getString(R.string.checkpoint_can_do_fail_iap, level, unit)
                else -> message.text = getString(R.string.checkpoint_pass_iap, level, unit)
            }
        }
        findViewById<Button>(R.id.dashboardButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.keepLearningButton).setOnClickListener { keepLearning() }
    }

    private fun keepLearning() {
        val progress = findViewById<View>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        // On failure the spinner hides and a retry snackbar appears: NoConnectionError gets the
        // no-connection style and every other error the API style. On success this screen closes.
        IapIntegration.openEnglishAnyTime(this, { error ->
            progress.visibility = View.GONE
            CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout),
                type = if (error == ErrorMsg.NoConnectionError) CustomSnackbar.Type.INTERNET else CustomSnackbar.Type.API) { keepLearning() }.show()
        }) { finish() }
    }
}
