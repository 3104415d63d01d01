/*
 * Keeps the paragraphs in the array it is given and swaps entries of that same array, so any
 * holder of the array sees the learner's current order. Taps go through onClick and then swap,
 * which updates the lock flags and mistake count and reports progress through Callback. The host
 * calls validateAnswers, revealAnswers or performDoOverFlow to score, reveal or restart.
 * setCallback must come before the first tap, because every report goes through a nullable
 * callback and is silently skipped while it is unset.
 */
package com.veldazo.sdk.interaction.ordering.paragraph.view.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.ordering.paragraph.model.OrderingParagraphModel.Paragraph
import com.veldazo.sdk.utils.HelperFunctions
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The paragraph list. The learner taps an answer paragraph, then another one, and the two swap
 * places. [paginatedFeedback] null means instant checking: a paragraph that lands in its place is
 * locked, a swap that places none is a mistake. Otherwise the order is checked on submit
 * (revealed when true) or on Next.
 */
class OrderParagraphAdapter(
    val context: Context,
    private val data: Array<Paragraph>,
    accessibilityArray: SparseArray<Int>,
    private var paginatedFeedback: Boolean?
) : RecyclerView.Adapter<OrderParagraphAdapter.ParagraphViewHolder>() {

    interface Callback {
        fun showSubmitButton()
        fun updateInstantScore(totalCorrectAnswer: Int)
        fun selectedCompleted()
        fun calculatedScore(finalScore: String)
        fun wronglyAnswered()
        fun showDelayedFeedback()
    }

    private val inflater = LayoutInflater.from(context)
    private var callback: Callback? = null
    private var selectedPosition = -1
    private var isRevealed = false
    private var isCompleted = false
    private var mistakes = 0
    /**
     * The number of movable paragraphs; it is both the score's denominator and the top of the
     * instant score.
     */
    private val answerCount = data.count { it.isAnswer }
    /**
     * Fixed paragraphs start locked, so they can never be selected or swapped; instant checking
     * adds answer slots to this as they land.
     */
    private val locked = BooleanArray(data.size) { !data[it].isAnswer }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * A paragraph's index is its correct slot, so a slot is right when it holds the paragraph with
     * that index, for example data[2].index == 2.
     */
    private fun isRight(position: Int) = data[position].index == position

    private fun rightCount() = data.indices.count { data[it].isAnswer && isRight(it) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ParagraphViewHolder(inflater.inflate(R.layout.item_ordering_paragraph_movable, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ParagraphViewHolder, position: Int) {
        val paragraph = data[position]
        holder.text.text = HelperFunctions.setHtml(paragraph.text)
        // The tag stores the slot this row was last bound to, so a tap reads the current slot;
        // every change rebinds all rows and refreshes it.
        holder.text.tag = position
        holder.text.contentDescription = "paragraph${paragraph.index}"
        val (background, color) = when {
            !paragraph.isAnswer -> R.drawable.bg_empty to R.color.content_iap
            // Fixed paragraphs come first, then right/wrong colouring (after a reveal, or for
            // locked slots in instant mode), then the selection highlight.
            isRevealed || (paginatedFeedback == null && locked[position]) ->
                if (isRight(position)) R.drawable.bg_paragraph_correct to R.color.white_iap
                else R.drawable.bg_paragraph_wrong to R.color.white_iap
            position == selectedPosition -> R.drawable.bg_paragraph_selected to R.color.white_iap
            else -> R.drawable.bg_paragraph_normal to R.color.content_iap
        }
        holder.text.setBackgroundResource(background)
        holder.text.setTextColor(context.getColor(color))
    }

    inner class ParagraphViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val text: TextView = itemView.findViewById(R.id.text)

        init {
            text.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = v?.tag as? Int ?: return
            // && binds tighter than ||, so completion blocks taps only in instant mode, while a
            // reveal blocks them in every mode.
            if (isRevealed || isCompleted && paginatedFeedback == null || locked[position]) return
            // A first tap selects a slot, tapping it again clears the selection, and tapping a
            // different slot swaps the two.
            when (selectedPosition) {
                -1 -> selectedPosition = position
                position -> selectedPosition = -1
                else -> swap(selectedPosition, position)
            }
            notifyDataSetChanged()
        }
    }

    private fun swap(from: Int, to: Int) {
        val moved = data[from]
        data[from] = data[to]
        data[to] = moved
        selectedPosition = -1
        if (paginatedFeedback == null) {
            var placed = false
            // Both ends are checked because one swap can place two paragraphs: with data[0].index
            // == 1 and data[1].index == 0, swapping 0 and 1 locks both slots and counts no
            // mistake.
            listOf(from, to).forEach { if (isRight(it)) { locked[it] = true; placed = true } }
            if (!placed) {
                // A mistake is a swap that placed neither paragraph; each one lowers the instant
                // score by one.
                mistakes++
                callback?.wronglyAnswered()
            }
            // The interaction is complete once every slot is locked; with 4 answer paragraphs and
            // 1 mistake the reported score is 3, and it never goes below 0.
            if (locked.all { it }) {
                isCompleted = true
                callback?.updateInstantScore(max(answerCount - mistakes, 0))
                callback?.selectedCompleted()
            }
        } else if (paginatedFeedback == true) {
            // With revealed feedback every swap offers Submit again; without it every swap reports
            // completion, so Next stays available.
            callback?.showSubmitButton()
        } else {
            callback?.selectedCompleted()
        }
    }

    /** Works out the score of the present order and reports it (instant mode: the first-try count). */
    fun validateAnswers() {
        // Instant mode scores first tries rather than the final order; for example 2 right out of
        // 3 gives 66.67, rounded to "67", and no answer paragraphs gives "0".
        val right = if (paginatedFeedback == null) max(answerCount - mistakes, 0) else rightCount()
        callback?.updateInstantScore(right)
        callback?.calculatedScore(if (answerCount == 0) "0" else (right * 100f / answerCount).roundToInt().toString())
    }

    /** Delayed mode: shows every answer paragraph right or wrong and offers Next. */
    fun revealAnswers() {
        isRevealed = true
        notifyDataSetChanged()
        validateAnswers()
        // Delayed feedback is shown only when at least one answer paragraph is out of place.
        if (rightCount() < answerCount) callback?.showDelayedFeedback()
        callback?.selectedCompleted()
    }

    /** Do-over: the right paragraphs stay locked, the others are ordered again with instant checking. */
    fun performDoOverFlow() {
        isRevealed = false
        isCompleted = false
        paginatedFeedback = null
        mistakes = 0
        // Slots that are already right stay locked, so only the wrong ones can be moved again.
        data.indices.forEach { locked[it] = !data[it].isAnswer || isRight(it) }
        notifyDataSetChanged()
    }
}
