package com.veldazo.dswplayer.interactions.dnd.categorise.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.dnd.categorise.WordBankAdapterCallback
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerReference
import com.veldazo.dswplayer.interactions.dnd.categorise.model.WordState
import com.veldazo.dswplayer.lesson.model.AnswerRef

/**
 * The word bank of the categorise and pool-into-gaps screens: one chip per word with the number of
 * copies left. A tap picks the word (PRESSED) and hands it to the screen; placing or clearing a
 * copy moves the count. A word marked <s>…</s> is the example and cannot be picked.
 * The saved answerRef count is what each screen restores: copies left for pool into gaps, copies
 * placed for categorise.
 */
class WordBankAdapter(
    private val words: ArrayList<AnswerReference>,
    private val categoriseAdapter: CategoriseAdapter?,
    private val callback: WordBankAdapterCallback,
    private val isPoolIntoGaps: Boolean,
    private val answerRefList: ArrayList<AnswerRef>
) : RecyclerView.Adapter<WordBankAdapter.WordViewHolder>() {

    init {
        // The state follows the copies left, so a restored word with copies left stays usable.
        words.forEach { it.wordstate = stateForCount(it) }
    }

    inner class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val wordText: TextView = itemView.findViewById(R.id.wordBankText)
        val wordCount: TextView = itemView.findViewById(R.id.wordBankCount)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                onWordTapped(words[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dnd_word_bank, parent, false)
        return WordViewHolder(view)
    }

    override fun getItemCount(): Int = words.size

    override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
        val item = words[position]
        val context = holder.itemView.context
        holder.wordText.text = plainWord(item.answer)
        holder.itemView.contentDescription = plainWord(item.answer)
        val struck = isExample(item)
        holder.wordText.paintFlags = if (struck) {
            holder.wordText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.wordText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        holder.wordCount.visibility = if (item.count > 1) View.VISIBLE else View.GONE
        holder.wordCount.text = item.count.toString()
        holder.itemView.visibility = if (item.wordstate == WordState.HIDDEN) View.GONE else View.VISIBLE
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            width = if (item.wordstate == WordState.HIDDEN) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        holder.itemView.isEnabled = item.wordstate == WordState.NORMAL || item.wordstate == WordState.PRESSED
        holder.itemView.setBackgroundResource(
            when (item.wordstate) {
                WordState.PRESSED -> R.drawable.bg_pool_into_gaps_selected_dsw
                WordState.DISABLED -> R.drawable.bg_mc_choose_phrase_answer_freeze
                else -> R.drawable.bg_pool_into_gaps_normal_dsw
            }
        )
        holder.wordText.setTextColor(
            context.getColor(
                if (struck || item.wordstate == WordState.DISABLED) R.color.upcoming_page else R.color.activity_text
            )
        )
    }

    private fun onWordTapped(item: AnswerReference) {
        if (item.wordstate != WordState.NORMAL && item.wordstate != WordState.PRESSED) return
        val word = plainWord(item.answer)
        if (item.wordstate == WordState.PRESSED) {
            item.wordstate = WordState.NORMAL
            if (isPoolIntoGaps) {
                callback.clearSelectedWord()
            } else {
                callback.onWordSelected(null)
                categoriseAdapter?.isWordSelectedFromWordBank = false
                categoriseAdapter?.setDragMode(false)
            }
        } else {
            words.forEach { if (it.wordstate == WordState.PRESSED) it.wordstate = WordState.NORMAL }
            item.wordstate = WordState.PRESSED
            if (isPoolIntoGaps) {
                callback.saveSelectedWord(word)
            } else {
                callback.onWordSelected(word)
                categoriseAdapter?.let {
                    it.isWordSelectedFromWordBank = true
                    it.tappedWordContainerPosition = -1
                    it.removePressedStateOfOtherWords()
                    it.setDragMode(true)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Drops the picked state, e.g. when the user picks a word inside a category instead.
     */
    fun removeThePressedStateFromWordBank() {
        words.forEach { if (it.wordstate == WordState.PRESSED) it.wordstate = WordState.NORMAL }
        notifyDataSetChanged()
    }

    /**
     * A copy of [word] was placed (isCleared false) or given back to the bank (isCleared true).
     */
    fun onUserClearedOrEnteredTheWord(word: String, isCleared: Boolean) {
        val item = words.firstOrNull { plainWord(it.answer) == word } ?: return
        if (isCleared) {
            item.count = (item.count + 1).coerceAtMost(item.actualCount)
            item.usedCount = (item.usedCount - 1).coerceAtLeast(0)
        } else {
            item.count = (item.count - 1).coerceAtLeast(0)
            item.usedCount = (item.usedCount + 1).coerceAtMost(item.actualCount)
        }
        item.wordstate = WordState.NORMAL
        item.wordstate = stateForCount(item)
        notifyDataSetChanged()
    }

    /**
     * The bank state to save, one entry per word, the example included.
     */
    fun getAnswerRefFromWordBank(): ArrayList<AnswerRef> {
        val list = ArrayList<AnswerRef>()
        words.forEach { item ->
            val used = item.actualCount - item.count
            list.add(
                AnswerRef(
                    if (isPoolIntoGaps) item.count else used,
                    used > 0,
                    item.answer,
                    isExample(item)
                )
            )
        }
        // The categorise bank holds no example; its saved entry comes from the content's list.
        answerRefList.filter { ref -> ref.wordStrike == true && words.none { plainWord(it.answer) == ref.word } }
            .forEach { list.add(AnswerRef(it.count, it.isUsed, it.word, it.wordStrike)) }
        return list
    }

    private fun stateForCount(item: AnswerReference): WordState = when {
        isPoolIntoGaps && (item.count <= 0 || isExample(item)) -> WordState.DISABLED
        !isPoolIntoGaps && item.count <= 0 -> WordState.HIDDEN
        item.wordstate == WordState.PRESSED -> WordState.PRESSED
        else -> WordState.NORMAL
    }

    private fun isExample(item: AnswerReference): Boolean =
        item.answer.contains("<s>", true) ||
            answerRefList.firstOrNull { it.word == plainWord(item.answer) }?.wordStrike == true

    private fun plainWord(word: String): String =
        if (word.contains("<s>", true)) HelperFunctions.replaceHtmlTags(word) else word
}
