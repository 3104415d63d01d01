/*
 * Renders the gaps of a paragraph exercise as RecyclerView items that the user fills by tapping,
 * using a word picked elsewhere from a word bank. getSelectedWordFormWordBank stores the picked
 * word in selectedWord, which all holders share. Tapping a gap then moves that word into the gap's
 * PoolIntoGapsWord, or clears the gap when no word is pending. Each move is reported through
 * Listeners, and each change ends with notifyNonCustomItems. On bind, the word's flags (example,
 * solution shown, answer revealed) choose which holder method draws it, and the answer state lives
 * on the view model's answerList.
 */
package com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.customMedia.ExtendableGenericViewParagraph
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.model.PoolIntoGapsWord
import com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.viewModel.DnDPoolIntoGapsViewModel

class DnDPoolIntoGapsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ExtendableGenericViewParagraph(context, attrs, defStyle) {

    private val layoutInflater = LayoutInflater.from(context)
    var viewModel: DnDPoolIntoGapsViewModel? = null
    var listener: Listeners? = null
    /**
     * Handler() uses the looper of the thread that builds the view; showSolutionAnswer posts
     * through it and keeps only the latest runnable in viewRunnable.
     */
    val viewHandler: Handler = Handler()
    var viewRunnable: Runnable? = null
    /**
     * Keyed by word index; every bind overwrites the entry, so it holds the holder that last bound
     * each word.
     */
    var answerViewHolder: HashMap<Int, AnswerViewHolder> = HashMap()
    /**
     * Word picked in the bank but not yet placed; an empty string means none is pending, and
     * holders reset it to empty after placing or clearing.
     */
    var selectedWord = ""
    var removedPosition = -1

    /**
     * onUserClearedOrEnteredTheWord gets isCleared true when a word leaves a gap and false when
     * one is placed; isAllAnswersCorrect is only ever called with true here.
     */
    interface Listeners {
        fun onUserClearedOrEnteredTheWord(selectedWord: String, isCleared: Boolean)
        fun isAllAnswersCorrect(isAllAnswerCorrect: Boolean)
    }

    fun setCallbackListeners(listener: Listeners) {
        this.listener = listener
    }

    /**
     * Reports only when the count of correct words equals the list size, e.g. 4 of 4; with 3 of 4
     * nothing is called. An empty list matches (0 == 0), while a null view model or list gives
     * null != 0 and no call.
     */
    fun checkAllAnswersCorrect() {
        var count = 0
        viewModel?.answerList?.forEach {
            if(it.isCorrect) {
                count += 1
            }
        }
        if (viewModel?.answerList?.size == count) {
            listener?.isAllAnswersCorrect(true)
        }
    }

    override fun onCreateViewHolderCustomView(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        return AnswerViewHolder(layoutInflater.inflate(R.layout.item_pool_into_gaps_answer, parent,false))
    }

    override fun onBindViewHolderCustomView(
        holder: RecyclerView.ViewHolder, position: Int, get: CustomParagraphView.Word?
    ) {
        when (holder) {
            is AnswerViewHolder -> {
                if (get is PoolIntoGapsWord) {
                    holder.word = get
                    // The id goes on whichever view is shown: correctTextView for an example word,
                    // answerInput otherwise. A null isFirstItemAsExample throws here.
                    if (get.isFirstItemAsExample!!) {
                        holder.correctTextView.contentDescription = "question${get.index}"
                    } else {
                        holder.answerInput.contentDescription = "question${get.index}"
                    }
                    answerViewHolder[get.index] = holder
                    // Before any attempt, both views are made non-clickable; this file never sets
                    // them clickable again on later binds.
                    if (viewModel?.attemptCount == 0) {
                        holder.answerInput.isClickable = false
                        holder.correctTextView.isClickable = false
                    }
                    // Order matters: an example at index 0 wins, then solution mode, then a
                    // revealed word.
                    if (get.isFirstItemAsExample!! && get.index == 0) {
                        holder.firstItemAsExample()
                    } else if (viewModel?.isSolutionClicked == true) {
                        holder.showSolutionAnswers()
                    } else if (get.isRevealAnswer) {
                        holder.revealAnswer()
                    }
                    // Runs after the branch above, so it gives the final look to every word that
                    // is neither revealed nor an example.
                    if(!get.isRevealAnswer && get.isFirstItemAsExample!!.not()) {
                        holder.updateInputUI()
                    }
                }
            }
        }
    }

    /**
     * The refresh lets empty gaps switch to the unselected background in updateInputUI while a
     * word is pending.
     */
    fun getSelectedWordFormWordBank(word: String) {
        this.selectedWord = word
        notifyNonCustomItems()
    }

    fun showCheckAnswersButton() {
        if (isAnsweredAll()) {
            viewModel?.answeredAllQuestions(true)
        } else {
            viewModel?.answeredAllQuestions(false)
        }
    }
    /**
     * Returns false at the first null or empty selectedAnswer; with no view model or list the loop
     * does not run and it returns true.
     */
    private fun isAnsweredAll(): Boolean {
        viewModel?.answerList?.forEach {
            if (it.selectedAnswer.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * Pending word is dropped so revealAnswer takes its branches for an empty selectedWord, which
     * show correct or incorrect styling instead of editable inputs.
     */
    fun showAnswer(){
        viewModel?.answerList?.forEach {
            it.isRevealAnswer = true
            it.isCleared = false
        }
        this.selectedWord = ""
        notifyNonCustomItems()
    }

    /**
     * Refresh is posted 10 ms later; each call replaces viewRunnable without removing runnables
     * posted before.
     */
    fun showSolutionAnswer(showSolutionAnswers: Boolean) {
        viewModel?.isSolutionClicked = showSolutionAnswers
        viewRunnable = Runnable { notifyNonCustomItems() }
        viewHandler.postDelayed(viewRunnable!!,10)
    }

    /**
     * One gap. answerInput inside inputContainer is the tappable slot, and correctTextView shows
     * fixed text for example, result or solution; the draw methods show one and hide the other.
     */
    inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var word: PoolIntoGapsWord? = null
        val answerInput: TextView = itemView.findViewById(R.id.answerInput)
        val correctTextView: TextView = itemView.findViewById(R.id.correctTextView)
        private val inputContainer: ConstraintLayout = itemView.findViewById(R.id.inputContainer)

        init {

            // Both checks run in turn. After the first clears a gap, selectedWord is empty, so the
            // second is skipped. A filled gap that is not revealed ignores taps while a word is
            // pending.
            answerInput.setOnClickListener {
                if (word?.selectedAnswer?.isNotEmpty()!! && selectedWord.isEmpty()) {
                    word?.isCleared = true
                    word?.isCorrect = false
                    listener?.onUserClearedOrEnteredTheWord(
                        word?.selectedAnswer!!, word?.isCleared!!
                    )
                    selectedWord = ""
                    word?.selectedAnswer = ""
                    word?.userAnswerState = "updated"
                    notifyNonCustomItems()
                }
                // Example: a revealed gap holds "cat" and "dog" is pending; "cat" is reported with
                // true (back to the bank), then "dog" with false, and selectedAnswer becomes
                // "dog".
                if (selectedWord.isNotEmpty() && (word?.isRevealAnswer == true || word?.selectedAnswer!!.isEmpty())) {
                    if(word?.selectedAnswer!!.isNotEmpty()) listener?.onUserClearedOrEnteredTheWord(
                        word?.selectedAnswer!!,true)
                    word?.selectedAnswer = selectedWord
                    word?.isCleared = false
                    word?.isRevealAnswer = false
                    listener?.onUserClearedOrEnteredTheWord(
                        selectedWord, word?.isCleared!!
                    )
                    selectedWord = ""
                    checkWrongAndCorrectAnswer()
                    notifyNonCustomItems()
                }
            }

            // Only a filled, incorrect answer can be removed here. isRevealAnswer stays true, so
            // the next bind reaches revealAnswer's branch for a cleared word with nothing pending,
            // which draws an empty normal input.
            correctTextView.setOnClickListener {
                if (word?.selectedAnswer?.isNotEmpty()!! && !word?.isCorrect!!) {
                    listener?.onUserClearedOrEnteredTheWord(word?.selectedAnswer!!, true)
                    word?.isCleared = true
                    selectedWord = ""
                    word?.selectedAnswer = ""
                    removedPosition = adapterPosition
                    notifyNonCustomItems()
                }
            }
        }

        /**
         * Marks the example correct and fills selectedAnswer with the first "^^" alternative, so
         * isAnsweredAll and checkAllAnswersCorrect count it; e.g. "is^^'s" shows "is".
         */
        fun firstItemAsExample() {
            word?.isCorrect = true
            correctTextView.visibility = View.VISIBLE
            answerInput.visibility = View.GONE
            correctTextView.setBackgroundResource(R.drawable.bg_paragraph_normal_dsw)
            correctTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // Alternative answers are separated by "^^"
            val answers = word?.answer?.let { HelperFunctions.replaceHtmlTags(it).split("^^") }
            if (answers != null && answers.size > 1) {
                word?.isMultipleAnswer = true
                correctTextView.text = answers.first()
                word?.selectedAnswer = answers.first()
            } else {
                correctTextView.text = answers?.first()
                word?.selectedAnswer = answers?.first().toString()
            }
        }

        /**
         * Filled gap shows its word with a close icon; an empty gap shows the unselected
         * background only while a word is pending. Both paths refresh the check-answers state.
         */
        fun updateInputUI(){
            inputContainer.visibility = View.VISIBLE
            answerInput.visibility = View.VISIBLE
            correctTextView.visibility = View.GONE
            answerInput.setTextColor(context.getColor(R.color.activity_text))

            if (word?.selectedAnswer?.isNotEmpty()!!) {
                answerInput.text = word?.selectedAnswer
                showCheckAnswersButton()
                answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_selected_dsw)
                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_blue_close_button, 0)
            } else {
                answerInput.text = ""
                showCheckAnswersButton()
                if(selectedWord.isNotEmpty()) {
                    answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected_dsw)
                    answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                } else {
                    answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_normal_dsw)
                    answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        }

        /**
         * First branch covers a filled non-example word: a correct one gets correct styling; a
         * wrong one stays editable if a word is pending, otherwise it gets incorrect styling and a
         * close icon only after an attempt. The later branches cover empty or cleared gaps.
         */
        fun revealAnswer() {
            if (word?.selectedAnswer?.isNotEmpty() == true && word?.isFirstItemAsExample == false) {
                correctTextView.text = word?.selectedAnswer
                inputContainer.visibility = View.GONE
                correctTextView.visibility = View.VISIBLE
                if (word?.isCorrect == true) {
                    correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_correct_answer)
                    correctTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    showCheckAnswersButton()
                } else {
                    if(selectedWord.isNotEmpty()) {
                        answerInput.text = word?.selectedAnswer
                        answerInput.setTextColor(context.getColor(R.color.upcoming_page))
                        inputContainer.visibility = View.VISIBLE
                        correctTextView.visibility = View.GONE
                        answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected_dsw)
                        answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    } else {
                        answerInput.text = ""
                        correctTextView.text = word?.selectedAnswer
                        correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                        if (viewModel?.attemptCount != 0) {
                            correctTextView.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_wrong_close_button, 0
                            )
                            showCheckAnswersButton()
                        } else {
                            correctTextView.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, 0, 0
                            )
                            showCheckAnswersButton()
                        }
                    }
                }
            } else if ((!word?.isCleared!! && selectedWord.isNotEmpty())) {
                answerInput.text = word?.selectedAnswer
                answerInput.setTextColor(context.getColor(R.color.upcoming_page))
                inputContainer.visibility = View.VISIBLE
                correctTextView.visibility = View.GONE
                answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected_dsw)
                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            } else if (word?.isCleared!! && selectedWord.isEmpty()) {
                answerInput.text = ""
                inputContainer.visibility = View.VISIBLE
                correctTextView.visibility = View.GONE
                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_normal_dsw)
                showCheckAnswersButton()
            } else {
                // Reached when the word is not cleared and nothing is pending, or when it is
                // cleared and a word is pending; an unanswered gap with nothing pending is drawn
                // as incorrect.
                if ((word?.selectedAnswer!!.isEmpty() && selectedWord.isEmpty())) {
                    correctTextView.text = word?.selectedAnswer
                    inputContainer.visibility = View.GONE
                    correctTextView.visibility = View.VISIBLE
                    correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                    correctTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                } else if ((word?.isCleared!! && selectedWord.isNotEmpty())) {
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                    answerInput.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected_dsw)
                }
                showCheckAnswersButton()
            }
        }

        /**
         * The whole tag-stripped answer is shown first and stays for a single alternative. With
         * several, the first non-empty one replaces it, gets the multiple-solution icon, and the
         * return ends the method; e.g. "^^b^^c" shows "b".
         */
        fun showSolutionAnswers() {
            if (word?.isFirstItemAsExample == false) {
                inputContainer.visibility = View.GONE
                correctTextView.visibility = View.VISIBLE
                correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_solution)
                correctTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                correctTextView.text = HelperFunctions.replaceHtmlTags(word?.answer!!)
                val answers = word?.answer?.let { HelperFunctions.replaceHtmlTags(it).split("^^") }
                // With several alternatives only the first non-empty one is shown
                answers?.forEach {
                    if (it.isNotEmpty() && answers.size > 1) {
                        correctTextView.isClickable = true
                        word?.isMultipleAnswer = true
                        correctTextView.text = HelperFunctions.replaceHtmlTags(it)
                        correctTextView
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_multiple_solution,
                                0)
                        return@showSolutionAnswers
                    }
                }
            }
        }
        // Compares the selected answer with each non-empty expected answer
        private fun checkWrongAndCorrectAnswer() {
            // Correctness is reset first so an earlier match cannot linger. Matching is exact,
            // case-sensitive equality after tag removal, and empty alternatives are skipped; e.g.
            // "colour^^color" accepts "color" but not "Color".
            val answer = word?.answer?.let { HelperFunctions.replaceHtmlTags(it).split("^^") }
            word?.isCorrect = false
            answer?.forEach {
                if (it.isNotEmpty() && it == word?.selectedAnswer) {
                    word?.isCorrect = true
                }
            }
        }
    }

}
