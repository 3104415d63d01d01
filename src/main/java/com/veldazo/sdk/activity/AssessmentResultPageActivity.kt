/*
 * Builds the assessment result screen from ActivityFlow's result data: the overall percentage,
 * then one inflated row per InteractionScore in the order given. Each row colours its answers
 * green or red and shows the bonus only when it is above zero. Next calls
 * ActivityFlow.loadNextPage and finishes once the next activity opens. Internet and API failures
 * show a snackbar whose retry repeats the call with isRetry set.
 */
package com.veldazo.sdk.activity

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar

/**
 * The end of an assessment: one row per page (its focus, percentage, each answer right or wrong,
 * the remediation bonus) and the overall percentage. Next moves on to the next activity.
 */
class AssessmentResultPageActivity : AppCompatActivity() {

    /**
     * A percentage of -1 or below leaves the row's percentage blank. array holds one entry per
     * answer in order, true meaning right. A null or zero bonus hides the bonus line.
     */
    class InteractionScore(val focus: String, val percentage: Int, val array: ArrayList<Boolean>, val bonus: Int?, val scoreText: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment_result)
        /**
         * The overall percentage is formatted through the result_percentage string, like each
         * row's percentage.
         */
        findViewById<TextView>(R.id.percent).text = getString(R.string.result_percentage, ActivityFlow.getResultPercentage().toString())
        val list = findViewById<LinearLayout>(R.id.resultList)
        ActivityFlow.getResultData().forEach { list.addView(row(list, it)) }
        findViewById<Button>(R.id.nextButton).setOnClickListener { next(false) }
    }

    /**
     * Rows are inflated without being attached (false), because onCreate adds each returned row to
     * the list itself.
     */
    private fun row(parent: ViewGroup, score: InteractionScore): View {
        val row = LayoutInflater.from(this).inflate(R.layout.item_assessment_result, parent, false)
        row.findViewById<TextView>(R.id.focusTv).text = score.focus
        row.findViewById<TextView>(R.id.percentTv).text =
            if (score.percentage > -1) getString(R.string.result_percentage, score.percentage.toString()) else ""
        // Each answer adds a symbol and a space, coloured as a pair. For example, [true, false]
        // gives "✓ ✗ ", with characters 0 to 2 green and 2 to 4 red. An empty array leaves the
        // text empty.
        val answers = SpannableStringBuilder()
        score.array.forEach { correct ->
            val start = answers.length
            answers.append(if (correct) "✓ " else "✗ ")
            val color = ContextCompat.getColor(this, if (correct) R.color.green_iap else R.color.red_iap)
            answers.setSpan(ForegroundColorSpan(color), start, answers.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        row.findViewById<TextView>(R.id.answersTv).text = answers
        row.findViewById<TextView>(R.id.bonusTv).apply {
            // Null counts as 0, so the bonus line shows only for a positive bonus. Its text is
            // still set, with 0, when it is hidden.
            visibility = if ((score.bonus ?: 0) > 0) View.VISIBLE else View.GONE
            text = getString(R.string.remediation_bonus, score.bonus ?: 0)
        }
        row.findViewById<TextView>(R.id.scoreTv).text = score.scoreText
        return row
    }

    /**
     * Success finishes this screen. Failures show a snackbar without resending at once.
     */
    private fun next(isRetry: Boolean) {
        ActivityFlow.loadNextPage(this, { finish() },
            { showError(CustomSnackbar.Type.INTERNET) },
            { showError(CustomSnackbar.Type.API) },
            isRetry)
    }

    /**
     * The snackbar's retry always calls next with isRetry true, whichever kind of error it
     * reports.
     */
    private fun showError(type: CustomSnackbar.Type) {
        CustomSnackbar.make(findViewById<ViewGroup>(R.id.rootLayout), type = type) { next(true) }.show()
    }
}
