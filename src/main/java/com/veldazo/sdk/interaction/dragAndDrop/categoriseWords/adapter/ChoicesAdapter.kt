/*
 * Shows the word choices of a categorise-words exercise as a list and tracks, for each choice,
 * whether it is selected or disabled. All instances and view holders share one list stored in the
 * companion object: updateChoices replaces that list, and taps in a CustomViewHolder mark one
 * choice as selected and report it through Callback. After a choice is placed, the host calls
 * disabledSelected to lock it, calls addBackSelectedItem to release it again, or calls
 * deselectWrongAnswer to clear the pending choice. The flag clickable must be set to true from
 * outside before a tap has any effect.
 */
package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model.CategoriseWordsModel.Answer
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model.CategoriseWordsModel.Answers
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.CategoriseWordsViewModel
import com.veldazo.sdk.utils.HelperFunctions

import java.util.Collections

class ChoicesAdapter(val context: Context, callback: Callback, val type: CategoriseWordsViewModel.Type) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Lives in the companion object, so every ChoicesAdapter instance reads and mutates the
         * same list.
         */
        var choicesList: ArrayList<Answers> = ArrayList()
    }

    /**
     * The choice most recently selected by a tap; deselectWrongAnswer clears its selection and
     * then resets this to null.
     */
    private var lsItem: Answers? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var callback: Callback?
    var clickable = false
    val isSelected = false

    init {
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = inflater.inflate(R.layout.item_choice_category, parent, false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return choicesList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = choicesList[position]
        if (holder is CustomViewHolder) {
            holder.textView.text = HelperFunctions.setHtml(item.answer)
            holder.textView.contentDescription = item.answer
            holder.textView.tag = position

            // Disabled wins over selected, because disabled choices keep isSelected true; a choice
            // that is both is drawn as disabled.
            when {
                item.isDisabled -> {
                    holder.disable()
                }
                item.isSelected -> {
                    holder.selected()
                }
                else -> {
                    holder.enable()
                }
            }
        }
    }

    /**
     * Locks every currently selected choice and re-enables every unselected one, so an earlier
     * disabled choice stays locked only while its isSelected is still true.
     */
    fun disabledSelected() {
        for (answer in choicesList) {
            answer.isDisabled = answer.isSelected
        }
        // Collections.sort is stable, so [A disabled, B, C disabled, D] becomes [B, D, A, C],
        // keeping relative order inside each group.
        Collections.sort(choicesList, CustomComparator())
        checkAllItemsSelected()
        notifyDataSetChanged()
    }

    /**
     * Asks the host to hide the choices once no enabled choice is left; an empty list also counts
     * as all selected and triggers the hide.
     */
    private fun checkAllItemsSelected() {
        var allSelected = true
        for (answer in choicesList) {
            if (!answer.isDisabled) {
                allSelected = false
            }
        }

        if (allSelected) {
            callback?.hideBottomChoices()
        }
    }

    inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val textView: TextView = itemView.findViewById(R.id.text)
        override fun onClick(v: View?) {
            if (clickable) {
                (v?.tag as? Int)?.let {
                    // Tapping an unselected choice selects it, and tapping the selected one
                    // deselects it and tells the host to clear the category.
                    if (!choicesList[adapterPosition].isSelected) {
                        clickable = false

                        // Clears any other pending selection first, so at most one enabled choice
                        // is selected at a time.
                        deselectUnAnswered()

                        lsItem = choicesList[adapterPosition]
                        choicesList[adapterPosition].isSelected = true

                        if (v is TextView) {
                            callback?.updateCategoryAfterAnswered(choicesList[adapterPosition])
                            notifyDataSetChanged()
                        }
                    } else {

                        callback?.deselectCategory()

                        deselectUnAnswered()
                        notifyDataSetChanged()
                    }
                }
            }
        }

        /**
         * Leaves disabled choices untouched, since their isSelected flag is what keeps
         * disabledSelected from re-enabling them.
         */
        private fun deselectUnAnswered() {
            for (answer in choicesList) {
                if (!answer.isDisabled && answer.isSelected) {
                    answer.isSelected = false
                }
            }

        }

        init {
            textView.setOnClickListener(this)
        }

        fun disable() {
            textView.isEnabled = false
            textView.setBackgroundResource(R.drawable.bg_option_wrong_unselected)
            textView.setTextColor(context.getColor(R.color.text_match_response_disable_iap))
            textView.foreground = context.getDrawable(R.drawable.bg_empty)
        }

        fun enable() {
            textView.isEnabled = true
            textView.setBackgroundResource(R.drawable.bg_option_border)
            textView.setTextColor(context.getColor(R.color.content_iap))
            textView.foreground = context.getDrawable(R.drawable.ripple_white)
        }

        fun selected() {
            textView.isEnabled = true
            textView.setBackgroundResource(R.drawable.bg_paragraph_selected)
            textView.setTextColor(context.getColor(R.color.white_iap))
            textView.foreground = context.getDrawable(R.drawable.bg_empty)
        }
    }

    /**
     * Swaps the shared list reference, which also changes what every other instance displays.
     */
    fun updateChoices(choicesList: ArrayList<Answers>) {
        Companion.choicesList = choicesList

        notifyDataSetChanged()
    }

    interface Callback {
        fun showBottomChoiceList()
        fun updateCategoryAfterAnswered(selectedAnswer: Answers)
        fun deselectCategory()
        fun hideBottomChoices()
    }

    /**
     * Matches by answer text, so every choice with the same text is re-enabled and deselected.
     */
    fun addBackSelectedItem(answer: Answer) {
        for (item in choicesList) {
            if (item.answer == answer.answer) {
                item.isDisabled = false
                item.isSelected = false
            }
        }

        notifyDataSetChanged()
    }

    fun deselectWrongAnswer() {
        for (item in choicesList) {
            if (lsItem != null && item == lsItem) {
                item.isSelected = false
                // Only the two instant types also lose the score of the cleared choice.
                if (type == CategoriseWordsViewModel.Type.INSTANT_DISTRACTOR || type == CategoriseWordsViewModel.Type.INSTANT)
                    item.score = 0
            }
        }

        lsItem = null

        notifyDataSetChanged()
    }

    // Moves disabled items behind enabled ones
    class CustomComparator : Comparator<Answers> {
        /**
         * Puts disabled items after enabled ones and treats all other pairs as equal, so a sort
         * only splits the two groups.
         */
        override fun compare(item1: Answers, item2: Answers): Int {
            return when {
                item1.isDisabled && !item2.isDisabled -> {
                    1
                }
                !item1.isDisabled && item2.isDisabled -> {
                    -1
                }
                else -> {
                    0
                }
            }
        }
    }
}
