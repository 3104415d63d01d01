/*
 * Shows the categories as tappable columns and holds the placement state of a categorise-words
 * round. A word picked in the choices arrives through setSelected and waits as pendingChoice. The
 * next column tap turns it into an Answer in place, which either sends it back through the
 * callback or adds it to dAnswerList. updateData then regroups dAnswerList into
 * categoriesWiseAnswerList for onBindViewHolder to draw, and showNextButton compares the placed
 * count with the number of answers the categories hold. Both lists live in the companion, so every
 * instance shares them.
 */
package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model.CategoriseWordsModel
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.CategoriseWordsViewModel
import com.veldazo.sdk.utils.HelperFunctions

/**
 * The category columns. With a word picked from the choices, tapping a column places it there;
 * instant types check it at once and send a wrong word back. Tapping a column that holds words
 * with nothing picked opens that category's answers.
 */
class CategoriesAdapter(
    val context: Context,
    private val callback: Callback,
    private val categories: ArrayList<CategoriseWordsModel.Category>,
    private var type: CategoriseWordsViewModel.Type
) : RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder>() {

    /**
     * Because this state is shared, a new adapter draws whatever words dAnswerList already holds,
     * since init regroups it.
     */
    companion object {
        /** Every placed word, in placing order. */
        var dAnswerList: ArrayList<CategoriseWordsModel.Answer> = ArrayList()

        /** The placed words by category title, rebuilt from dAnswerList. */
        var categoriesWiseAnswerList: LinkedHashMap<String, ArrayList<CategoriseWordsModel.Answer>> = LinkedHashMap()
    }

    interface Callback {
        fun disableChoice()
        fun enableChoice()
        fun answeredChoices()
        fun wronglyAnswered()
        fun showNextButton(show: Boolean)
        fun addBackToChoices(answer: CategoriseWordsModel.Answer)
        fun deselectWrongAnswer()
        fun navigateToCategoryAnswerActivity(category: String, categoryList: ArrayList<String>)
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * The word picked but not yet placed; while it is set, every column shows the selected
     * background and the next tap places it.
     */
    private var pendingChoice: CategoriseWordsModel.Answers? = null
    private var isRevealed = false
    /**
     * Counted once at construction: with columns of 2, 3 and 1 answers, Next appears once the
     * sixth word is placed.
     */
    private val totalAnswers = categories.sumOf { it.answers.size }

    init {
        // Builds the per-column lists right away, so words already in dAnswerList show on the
        // first bind.
        updateData()
    }

    private fun isInstant() = type == CategoriseWordsViewModel.Type.INSTANT || type == CategoriseWordsViewModel.Type.INSTANT_DISTRACTOR

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CategoryViewHolder(inflater.inflate(R.layout.item_category_column, parent, false))

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.title.text = HelperFunctions.setHtml(category.title)
        holder.itemView.contentDescription = "category$position"
        // The tag carries the position to onClick, which ignores views without it.
        holder.itemView.tag = position
        holder.itemView.setBackgroundResource(
            if (pendingChoice != null) R.drawable.categorise_drop_down_bg_selected else R.drawable.bg_option_border
        )
        holder.answers.removeAllViews()
        categoriesWiseAnswerList[category.title]?.forEach { answer ->
            val text = inflater.inflate(R.layout.item_choice_category, holder.answers, false) as TextView
            text.text = HelperFunctions.setHtml(answer.answer)
            text.isClickable = false
            // In instant types, place never adds a wrong word, so their columns show as correct at
            // once; other types stay neutral until revealAnswer.
            when {
                isRevealed || isInstant() -> {
                    text.setBackgroundResource(if (answer.isRight()) R.drawable.bg_paragraph_correct else R.drawable.bg_paragraph_wrong)
                    text.setTextColor(context.getColor(R.color.white_iap))
                }
                else -> {
                    text.setBackgroundResource(R.drawable.bg_paragraph_normal)
                    text.setTextColor(context.getColor(R.color.content_iap))
                }
            }
            holder.answers.addView(text)
        }
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val title: TextView = itemView.findViewById(R.id.categoryTitle)
        val answers: LinearLayout = itemView.findViewById(R.id.categoryAnswers)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = v?.tag as? Int ?: return
            val category = categories[position].title
            val choice = pendingChoice
            if (choice != null) {
                // A picked word takes precedence over opening the column's answers.
                place(choice, category)
            } else if (categoriesWiseAnswerList[category]?.isNotEmpty() == true) {
                // Without a picked word, an empty column does nothing; otherwise the category and
                // all titles, in column order, go to the answers screen.
                callback.navigateToCategoryAnswerActivity(category, ArrayList(categories.map { it.title }))
            }
        }
    }

    private fun place(choice: CategoriseWordsModel.Answers, category: String) {
        // Cleared first, so the pick is spent whether the word stays or goes back.
        pendingChoice = null
        val answer = CategoriseWordsModel.Answer(choice.answer, category, choice.category, 0)
        // The point counts only when isRight() holds; in non-instant types a wrong word stays
        // placed with a score of 0.
        answer.score = if (answer.isRight()) choice.score else 0
        // Only instant types reject a word on placing; the others keep wrong words until
        // revealAnswer colours them.
        if (isInstant() && !answer.isRight()) {
            // A wrong word goes back to the choices and loses its point.
            callback.wronglyAnswered()
            callback.deselectWrongAnswer()
            callback.addBackToChoices(answer)
        } else {
            // Only kept words count toward showNextButton, so a returned word must be placed again
            // before Next appears.
            dAnswerList.add(answer)
            callback.answeredChoices()
        }
        callback.enableChoice()
        // The regrouping and the button check run after the list has changed, whichever branch
        // ran.
        updateData()
        showNextButton()
    }

    /** A word picked from the choices (or the pick withdrawn). */
    fun setSelected(isSelected: Boolean, answer: CategoriseWordsModel.Answers) {
        pendingChoice = if (isSelected) answer else null
        // While a word waits to be placed, the choices stay collapsed.
        if (isSelected) callback.disableChoice() else callback.enableChoice()
        // Redraws every column, since all of them change background with the pick.
        notifyDataSetChanged()
    }

    fun deselectCategory() {
        pendingChoice = null
        callback.enableChoice()
        notifyDataSetChanged()
    }

    /** Offers Next (or Submit) once as many words are placed as belong to the categories. */
    fun showNextButton() {
        // Uses equality, not at-least: the button hides again whenever the count differs from the
        // total.
        callback.showNextButton(dAnswerList.size == totalAnswers)
    }

    fun revealAnswer() {
        isRevealed = true
        notifyDataSetChanged()
    }

    fun updateType(type: CategoriseWordsViewModel.Type) {
        this.type = type
        // No redraw happens here; the next notify, such as one from updateData, draws with the new
        // type.
        isRevealed = false
    }

    /** Rebuilds the per-category lists from dAnswerList and redraws. */
    fun updateData() {
        // Every title is first seeded with an empty list, so the map keeps the column order and
        // columns without words still have an entry; getOrPut adds a key for a word whose category
        // is not a column title.
        categoriesWiseAnswerList.clear()
        categories.forEach { categoriesWiseAnswerList[it.title] = ArrayList() }
        dAnswerList.forEach { categoriesWiseAnswerList.getOrPut(it.category) { ArrayList() }.add(it) }
        notifyDataSetChanged()
    }
}
