/*
 * Shows the answer options of one concept-check question in a RecyclerView and marks the right
 * answer and the tapped answer after the first tap. invalidateItems loads the question set, takes
 * the row count from the entry at queIndex, records the correct row, clears the reveal state and
 * rebinds. A tap in ViewHolder paints that row, stores isClicked and selectedIndex, then rebinds
 * every row so onBindViewHolder also marks the correct one. The Callback gets the tapped option's
 * feedback, and updateIndex moves queIndex on and tells the host to show the next check or that
 * the flow is done.
 */
package com.veldazo.sdk.interaction.onboarding.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.onboarding.model.OnboardingModel
import com.veldazo.sdk.interaction.onboarding.model.data.LocalizedContents

class OptionsAdapter(
    val context: Context,
    val callback: Callback,
    var options: OnboardingModel.CCOptions? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var callbacks: Callback? = callback
    private var cLocalizedContents: LocalizedContents? = null

    private val inflater: LayoutInflater
    /**
     * Key into options.queAns for the current question, shared by binding, invalidateItems and
     * revealAnswer.
     */
    var queIndex: Int = 1
    /**
     * Set by invalidateItems to the position of a correct option; it keeps its old value when no
     * option is correct.
     */
    var correctIndex: Int = -1
    /**
     * Position of the first tapped row, so binding can mark only that wrong row.
     */
    var selectedIndex = -1
    /**
     * True from the first tap until the next invalidateItems; while true, further taps are ignored
     * and binding shows the reveal styling.
     */
    private var isClicked = false
    /**
     * Backs getItemCount, so the list shows no rows until invalidateItems has run.
     */
    private var optionsSize = 0
    private var queSize = 0

    init { inflater = LayoutInflater.from(context) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.mcpr_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every row reads the same question, and position picks its option; when options or that
        // entry is null, the row keeps whatever it showed before.
        val item = options?.queAns?.get(queIndex)
        if (item != null) {

            val viewHolder = holder as ViewHolder
            viewHolder.optionsText.text = item.options[position].option
            viewHolder.optionsText.contentDescription =
                if (item.options[position].isCorrect == true) "correctAnswer" else "wrongAnswer"
            // Example with the correct option at 2 and a tap on 0: row 0 gets the wrong styling,
            // row 2 the right styling, and rows 1 and 3 the plain border.
            if (this.isClicked) {
                if (item.options[position].isCorrect == true) {
                    viewHolder.optionView.setBackgroundResource(R.drawable.bg_option_right)
                    viewHolder.optionIcon.setImageResource(R.drawable.right_icon)
                    viewHolder.optionIcon.visibility = View.VISIBLE
                } else {
                    // An option whose isCorrect is null matches neither branch, so it keeps the
                    // plain border even when it was tapped.
                    if (selectedIndex == position && item.options[position].isCorrect == false) {
                        viewHolder.optionView.setBackgroundResource(R.drawable.bg_option_wrong)
                        viewHolder.optionIcon.setImageResource(R.drawable.wrong_icon)
                        viewHolder.optionIcon.visibility = View.VISIBLE
                    } else {
                        viewHolder.optionView.setBackgroundResource(R.drawable.bg_option_border)
                        viewHolder.optionIcon.visibility = View.GONE
                    }
                }
            } else {
                // Recycled views are reset here so styling from an earlier reveal does not carry
                // over.
                viewHolder.optionView.setBackgroundResource(R.drawable.bg_option_border)
                viewHolder.optionIcon.visibility = View.GONE
            }
            viewHolder.optionsText.setTextColor(context.getColor(R.color.option_normal_text_iap))
        }
    }

    override fun getItemCount(): Int {
        return optionsSize
    }

    /**
     * The entry at queIndex must be present, or the !! calls below throw a NullPointerException.
     */
    fun invalidateItems(options: OnboardingModel.CCOptions, cLocalizedContents: LocalizedContents) {
        this.options = options
        val queSize: Int = options.queAns.size
        this.isClicked = false
        this.queSize = queSize
        this.optionsSize = options.queAns[queIndex]!!.options.size
        // A later correct option overwrites an earlier one, so with two correct options
        // correctIndex ends on the higher position.
        for (j in 0 until options.queAns[queIndex]!!.options.size) {
            if (options.queAns[queIndex]!!.options[j].isCorrect == true) correctIndex = j
        }
        this.cLocalizedContents = cLocalizedContents
        notifyDataSetChanged()
    }

    fun updateIndex() {
        // queIndex starts at 1. With 3 entries it goes 1→2→3, and the next call completes the
        // flow and sets it back to 1 for the next concept check. This does not rebind; the row
        // count and the reveal state change only in invalidateItems.
        if (queIndex < queSize) {
            queIndex++
            callback.showConceptCheck()
        } else {
            queIndex = 1
            callback.ccFlowCompleted()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var optionsText: TextView = itemView.findViewById(R.id.optionTextView)
        var optionIcon: ImageView = itemView.findViewById(R.id.optionIcon)
        var optionView: RelativeLayout = itemView.findViewById(R.id.optionView)

        /**
         * Only the text view listens, so taps on the icon or the rest of the row do not reveal.
         */
        init { optionsText.setOnClickListener(this) }

        override fun onClick(v: View?) {
            if (v?.id == R.id.optionTextView) revealAnswer(adapterPosition)
        }

        private fun revealAnswer(adapterPosition: Int) {
            if (isClicked.not()) {
                // The flag is set before the lookup, so a second tap is ignored even if the
                // question entry is null.
                isClicked = true
                selectedIndex = adapterPosition
                options?.queAns?.get(queIndex)?.let {
                    if (it.options[adapterPosition].isCorrect == true) {
                        optionView.setBackgroundResource(R.drawable.bg_option_right)
                        optionIcon.setImageResource(R.drawable.right_icon)
                        optionIcon.visibility = View.VISIBLE
                        optionsText.setTextColor(context.getColor(R.color.option_normal_text_iap))
                    } else {
                        optionView.setBackgroundResource(R.drawable.bg_option_wrong)
                        optionIcon.setImageResource(R.drawable.wrong_icon)
                        optionIcon.visibility = View.VISIBLE
                        optionsText.setTextColor(context.getColor(R.color.option_normal_text_iap))
                    }
                    // The tapped row was painted directly above, and this rebind repaints it the
                    // same way while onBindViewHolder also marks the correct row.
                    notifyDataSetChanged()
                    callback.answerRevealed(it.options[adapterPosition].feedback)
                }
            }
        }
    }

    /**
     * Implemented by the host: showConceptCheck after queIndex advances, answerRevealed with the
     * tapped option's feedback text, ccFlowCompleted after the last question.
     */
    interface Callback {
        fun showConceptCheck()
        fun answerRevealed(feedback: String)
        fun ccFlowCompleted()
    }

    /**
     * Builds options from the localized METHOD content: index 0 gives the four QUESTION_ONE
     * answers, 1 and 2 give two answers each, and any other index gives an empty list. It returns
     * null until invalidateItems has stored the contents.
     */
    private fun getMethodOptions(index: Int): ArrayList<OnboardingModel.Options>? {
        if (cLocalizedContents == null) return null
        // All eight answers are read with !! before the index is checked, so one missing answer
        // throws whatever index is asked for.
        val answerA1 = cLocalizedContents!!.METHOD.QUESTION_ONE.ANSWER_A!!
        val answerB1 = cLocalizedContents!!.METHOD.QUESTION_ONE.ANSWER_B!!
        val answerC1 = cLocalizedContents!!.METHOD.QUESTION_ONE.ANSWER_C!!
        val answerD1 = cLocalizedContents!!.METHOD.QUESTION_ONE.ANSWER_D!!
        val answerA2 = cLocalizedContents!!.METHOD.QUESTION_TWO.ANSWER_A!!
        val answerB2 = cLocalizedContents!!.METHOD.QUESTION_TWO.ANSWER_B!!
        val answerA3 = cLocalizedContents!!.METHOD.QUESTION_THREE.ANSWER_A!!
        val answerB3 = cLocalizedContents!!.METHOD.QUESTION_THREE.ANSWER_B!!
        val list: ArrayList<OnboardingModel.Options> = ArrayList()
        if (index == 0) {
            list.add(OnboardingModel.Options(answerA1.VALUE, answerA1.FEEDBACK, answerA1.ISCORRECT))
            list.add(OnboardingModel.Options(answerB1.VALUE, answerB1.FEEDBACK, answerB1.ISCORRECT))
            list.add(OnboardingModel.Options(answerC1.VALUE, answerC1.FEEDBACK, answerC1.ISCORRECT))
            list.add(OnboardingModel.Options(answerD1.VALUE, answerD1.FEEDBACK, answerD1.ISCORRECT))
        }
        if (index == 1) {
            list.add(OnboardingModel.Options(answerA2.VALUE, answerA2.FEEDBACK, answerA2.ISCORRECT))
            list.add(OnboardingModel.Options(answerB2.VALUE, answerB2.FEEDBACK, answerB2.ISCORRECT))
        }
        if (index == 2) {
            list.add(OnboardingModel.Options(answerA3.VALUE, answerA3.FEEDBACK, answerA3.ISCORRECT))
            list.add(OnboardingModel.Options(answerB3.VALUE, answerB3.FEEDBACK, answerB3.ISCORRECT))
        }
        return list
    }
}
