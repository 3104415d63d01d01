package com.veldazo.sdk.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.utils.Constants

/**
 * The result of one interaction ("score", a percentage, when it is scored). With "doOver" the
 * learner may go back and answer again; Next closes the interaction and moves the flow on.
 */
class ResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val score = intent.getStringExtra("score")
        val doOver = intent.getBooleanExtra("doOver", false)

        val percent = findViewById<TextView>(R.id.percent)
        val message = findViewById<TextView>(R.id.description)
        if (score.isNullOrEmpty()) {
            percent.visibility = View.GONE
            message.setText(R.string.result_done_message_sdk)
        } else {
            percent.text = getString(R.string.result_percentage, score)
            val passed = (score.toFloatOrNull() ?: 0f) >= PASS_PERCENTAGE
            findViewById<TextView>(R.id.titleTv).setText(if (passed) R.string.result_passed_title_sdk else R.string.result_low_title_sdk)
            message.setText(if (passed) R.string.result_passed_message_sdk else R.string.result_low_message_sdk)
        }

        findViewById<Button>(R.id.retryButton).apply {
            visibility = if (doOver) View.VISIBLE else View.GONE
            setOnClickListener {
                Constants.fromDoOver = true
                finish()
            }
        }
        findViewById<Button>(R.id.nextButton).setOnClickListener { next(false) }
    }

    private fun next(isRetry: Boolean) {
        // An interaction still waiting below for a do-over closes when it is shown again.
        Constants.finishInteraction = true
        ActivityFlow.loadNextPage(this, { finish() },
            { showError(CustomSnackbar.Type.INTERNET) },
            { showError(CustomSnackbar.Type.API) },
            isRetry)
    }

    private fun showError(type: CustomSnackbar.Type) {
        CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout), type = type) { next(true) }.show()
    }

    companion object {
        private const val PASS_PERCENTAGE = 70f
    }
}
