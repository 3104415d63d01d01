/*
 * Drives a matching exercise held in a list of MatchSentenceModel rows, which it changes in place.
 * A tap on a right sentence goes to onRightSentenceTapped, which uses selectedPosition to pick,
 * swap or confirm, marks rows matched and reports again whether Check may be enabled.
 * validateAnswers compares each row's secondSegment key with correctMatch. setCheckAnswerCompleted
 * and showSolution switch the whole list into read-only or solution display. saveUserAnswer turns
 * the rows into two columns of segments. Calls to MatchSentencesCallback start in the constructor.
 */
package com.veldazo.dswplayer.interactions.matchingSentences.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchCellState
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchSentenceModel
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchSentencesCallback
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.Segment
import com.veldazo.dswplayer.lesson.model.UserAnswer

/**
 * The matching rows: each left sentence stays put, the right sentences are rearranged by the user.
 * Tapping a right sentence picks it; tapping another one swaps the two, tapping it again keeps it
 * where it is. Either way the rows become matched. Rows checked right, and the example row, are
 * fixed.
 */
class MatchingSentencesAdapter(
    private val list: ArrayList<MatchSentenceModel>,
    private val callback: MatchSentencesCallback
) : RecyclerView.Adapter<MatchingSentencesAdapter.MatchViewHolder>() {

    /**
     * Row whose right sentence is picked, or -1 when none is.
     */
    private var selectedPosition = -1
    /**
     * Once true, taps are ignored; it is set by a last attempt, an all-correct check or
     * setCheckAnswerCompleted.
     */
    private var isCheckAnswerCompleted = false
    private var isShowSolution = false

    init {
        if (list.isNotEmpty() && isExample(0)) {
            // The example row is shown already matched with its own right sentence.
            val example = list[0]
            // Found by key: a match at row 3 is swapped with row 0, while -1 (no row has it) or 0
            // leaves the order alone, yet the lines below still mark row 0 checked and right.
            val holder = list.indexOfFirst { it.secondSegment.key == example.correctMatch.key }
            if (holder > 0) swapRight(0, holder)
            example.state = MatchCellState.answer
            example.isCorrect = true
        }
        // Reported from the constructor, so the callback must be ready before the adapter is
        // built; a list holding only the example already counts as all matched.
        callback.enableCheckAnswerButton(isAllMatched())
    }

    inner class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val firstSentence: TextView = itemView.findViewById(R.id.firstSentence)
        val secondSentence: TextView = itemView.findViewById(R.id.secondSentence)

        init {
            secondSentence.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) onRightSentenceTapped(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_matching_sentences, parent, false)
        return MatchViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        val item = list[position]
        holder.firstSentence.text = HelperFunctions.replaceHtmlTags(item.firstSegment.value.orEmpty())
        holder.firstSentence.contentDescription = "Question$position"
        holder.secondSentence.contentDescription = "Answer$position"
        // Solution display shows each row's correct match and ignores picks and checked states.
        if (isShowSolution) {
            holder.secondSentence.text = HelperFunctions.replaceHtmlTags(item.correctMatch.value.orEmpty())
            holder.secondSentence.setBackgroundResource(
                if (isExample(position)) R.drawable.bg_paragraph_normal_dsw else R.drawable.bg_mc_choose_phrase_solution
            )
            return
        }
        holder.secondSentence.text = HelperFunctions.replaceHtmlTags(item.secondSegment.value.orEmpty())
        holder.secondSentence.setBackgroundResource(
            when {
                isExample(position) -> R.drawable.bg_paragraph_normal_dsw
                position == selectedPosition -> R.drawable.bg_pool_into_gaps_selected_dsw
                item.state == MatchCellState.answer || item.state == MatchCellState.disabled ->
                    if (item.isCorrect == true) R.drawable.bg_mc_choose_phrase_correct_answer
                    else R.drawable.bg_mc_choose_phrase_incorrect_answer
                item.state == MatchCellState.matched -> R.drawable.bg_gap_fill_input_normal
                else -> R.drawable.bg_pool_into_gaps_normal_dsw
            }
        )
    }

    private fun onRightSentenceTapped(position: Int) {
        // Locked lists, solution display, the example, and rows fixed by a right check or the
        // disabled state take no taps.
        if (isCheckAnswerCompleted || isShowSolution || isFixed(position)) return
        // Tap row 2 then row 5, and both right sentences swap and both rows become matched; tap
        // row 2 twice, and it stays in place and becomes matched.
        when (selectedPosition) {
            -1 -> selectedPosition = position
            position -> {
                setMatched(position)
                selectedPosition = -1
            }
            else -> {
                swapRight(selectedPosition, position)
                // setMatched clears isCorrect, so a row checked wrong goes back to unchecked once
                // touched.
                setMatched(selectedPosition)
                setMatched(position)
                selectedPosition = -1
            }
        }
        notifyDataSetChanged()
        // Check is offered only while no row is unMatched.
        callback.enableCheckAnswerButton(isAllMatched())
    }

    private fun swapRight(from: Int, to: Int) {
        val right = list[from].secondSegment
        list[from].secondSegment = list[to].secondSegment
        list[to].secondSegment = right
    }

    private fun setMatched(position: Int) {
        list[position].state = MatchCellState.matched
        list[position].isCorrect = null
    }

    private fun isExample(position: Int) = position == 0 && list[0].isFirstItemAsExample

    private fun isFixed(position: Int): Boolean {
        val item = list[position]
        return isExample(position) || item.state == MatchCellState.disabled ||
            (item.state == MatchCellState.answer && item.isCorrect == true)
    }

    private fun isAllMatched() = list.all { it.state != MatchCellState.unMatched }

    /**
     * Locks every row (a finished activity) and shows the checked colours.
     */
    fun setCheckAnswerCompleted(isCompleted: Boolean) {
        isCheckAnswerCompleted = isCompleted
        selectedPosition = -1
        notifyDataSetChanged()
    }

    /**
     * Checks each row, then asks the screen to save; when every row is right it first shows Next,
     * so the save carries the score.
     */
    fun validateAnswers(isLastAttempt: Boolean) {
        // A pending pick is dropped so no row stays highlighted after checking.
        selectedPosition = -1
        list.forEachIndexed { index, item ->
            if (!isExample(index)) {
                item.isCorrect = item.secondSegment.key == item.correctMatch.key
                item.state = MatchCellState.answer
            }
        }
        if (isLastAttempt) isCheckAnswerCompleted = true
        notifyDataSetChanged()
        // Includes the example row, true since init; an empty list passes as well.
        if (list.all { it.isCorrect == true }) {
            isCheckAnswerCompleted = true
            callback.enableNextButton()
        }
        callback.updateUserAnswers()
    }

    fun showSolution(show: Boolean) {
        isShowSolution = show
        notifyDataSetChanged()
    }

    /**
     * The left column and the right column in row order, each segment with its state: "true" or
     * "false" once checked, "updated" when matched but not checked, "" otherwise.
     */
    fun saveUserAnswer(): UserAnswer {
        val left = ArrayList<Segment>()
        val right = ArrayList<Segment>()
        list.forEach { item ->
            val state = when {
                // A checked or disabled row whose isCorrect is null gives an empty state.
                item.state == MatchCellState.answer || item.state == MatchCellState.disabled ->
                    if (item.isCorrect == true) "true" else if (item.isCorrect == false) "false" else ""
                item.state == MatchCellState.matched -> "updated"
                else -> ""
            }
            // Both columns carry the row's state, so a row checked wrong gives "false" on the left
            // and on the right.
            left.add(Segment(key = item.firstSegment.key, value = item.firstSegment.value, state = state))
            right.add(Segment(key = item.secondSegment.key, value = item.secondSegment.value, state = state))
        }
        return UserAnswer().apply {
            answers = arrayListOf(Answers().apply { segment = left }, Answers().apply { segment = right })
        }
    }
}
