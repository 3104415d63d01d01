/*
 * Renders a paragraph in which each gap word becomes a tappable answer box. Tapping a box opens
 * one shared bottom sheet that lists that gap's options, and picking an option writes the choice
 * into the GapFillWord and tells the view model whether every gap now has text. Each bind draws a
 * gap in one of four ways: the worked example, the solution, the revealed right/wrong result, or
 * the user's current answer. showAnswer and showSolutionAnswer set flags that binding reads, then
 * post a runnable that rebinds the gap items through notifyNonCustomItems.
 */
package com.veldazo.dswplayer.interactions.gapFill.view

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.CustomMediaPlayer
import com.veldazo.dswplayer.customViews.customMedia.ExtendableGenericViewParagraph
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView
import com.veldazo.dswplayer.databinding.GapFillAnswerSheetBinding
import com.veldazo.dswplayer.databinding.ItemGapFillEachAnswerBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.gapFill.model.AnswerOptionsItem
import com.veldazo.dswplayer.interactions.gapFill.model.GapFillWord
import com.veldazo.dswplayer.interactions.gapFill.viewModel.GapFillViewModel

class GapFillView : ExtendableGenericViewParagraph {
    private val tag: String = GapFillView::class.java.simpleName
    val viewHandler: Handler = Handler()
    /**
     * Holds only the most recently posted runnable; each bind and each show call overwrites it,
     * while runnables posted earlier still run.
     */
    var viewRunnable: Runnable? = null
    var viewModel: GapFillViewModel? = null
    /**
     * Keyed by the word's index, so rebinding a gap with the same index replaces the stored
     * holder.
     */
    var answerViewHolder: HashMap<Int, AnswerViewHolder> = HashMap()
    /**
     * Set on a tap before the sheet opens and cleared again at the start of showAnswersSheet.
     */
    var isClicked: Boolean = false
    private var index: Int = 0
    /**
     * Records the answer box that was tapped last.
     */
    private var lsInput: TextView? = null
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Created once in the constructor and reused; each tap swaps in freshly inflated sheet
     * content.
     */
    private lateinit var dialog: BottomSheetDialog
    private var listener: GapFillCallBacks? = null
    /**
     * Set by the runnable in showAnswer; binding checks it only after the solution flag.
     */
    var isAnswerRevealed: Boolean = false

    /**
     * Both shorter constructors chain to the three-argument one, so the dialog is created
     * whichever one is used.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        dialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
    }

    /**
     * Every custom item in the paragraph gets the gap layout, whatever the viewType.
     */
    override fun onCreateViewHolderCustomView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_gap_fill_answer_dsw, parent, false)
        return AnswerViewHolder(view)
    }

    /**
     * Holders that are not AnswerViewHolder, or words that are not GapFillWord, are left unbound.
     */
    override fun onBindViewHolderCustomView(holder: RecyclerView.ViewHolder, position: Int, get: CustomParagraphView.Word?) {

        if (holder is AnswerViewHolder) {
            if (get is GapFillWord) {
                holder.word = get
                // An example gap shows correctTextView instead of the input, so the accessibility
                // label goes on the view that is visible.
                if (get.isFirstItemAsExample == true) {
                    holder.correctTextView.contentDescription = "question" + get.index
                } else {
                    holder.answerInput.contentDescription = "question" + get.index
                }
                // Throws if the word has no index.
                answerViewHolder[get.index!!] = holder
                // The runnable reads this paragraph view's width when the message runs, not while
                // binding. It either stretches the input to that width or clamps both text views
                // to one line, with an ellipsis on the input.
                viewRunnable = Runnable {
                    if (viewModel?.extendedGapLength == true) {
                        holder.answerInput.width = width
                    } else {
                        holder.answerInput.isSingleLine = true
                        holder.answerInput.setLines(1)
                        holder.answerInput.maxLines = 1
                        holder.answerInput.ellipsize = TextUtils.TruncateAt.END
                        holder.correctTextView.isSingleLine = true

                    }
                }
                viewHandler.postDelayed(viewRunnable!!, 0)
                // With no attempts left, taps on both views are turned off and the dropdown arrow
                // is removed.
                if (viewModel?.attemptCount == 0) {
                    holder.answerInput.isClickable = false
                    holder.correctTextView.isClickable = false
                    holder.answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                // Order of precedence: the example (index 0 only), then the solution, then the
                // revealed result, then the user's own answer. An example-flagged word at any
                // other index falls through to the when.
                if (get.isFirstItemAsExample == true && get.index == 0) {
                    holder.firstItemAsExample()
                } else {
                    when {
                        viewModel?.isSolutionClicked == true -> {
                            holder.showSolutionAnswers()
                        }
                        isAnswerRevealed == true -> {
                            holder.revealAnswer()
                        }
                        else -> {
                            holder.loadUserAnswers()
                        }
                    }
                }
            }
        }
    }

    fun setCallbackListeners(listener: GapFillCallBacks) {
        this.listener = listener
    }

    /**
     * Inner class, so it shares the outer view's isClicked, lsInput, dialog and viewModel with
     * every other gap.
     */
    inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val inputContainer: ConstraintLayout = itemView.findViewById(R.id.inputContainer)
        val answerInput: TextView = itemView.findViewById(R.id.answerInput)
        val correctTextView: TextView = itemView.findViewById(R.id.correctTextView)
        var context: Context = itemView.context
        val customMediaPlayer: CustomMediaPlayer = CustomMediaPlayer()
        var word: GapFillWord? = null


        init {
            correctTextView.compoundDrawablePadding = 24

            // On a tap: refresh the check-answers state, highlight this box with an up arrow, then
            // open the option sheet for its word.
            answerInput.setOnClickListener {
                if (!isClicked) {
                    isClicked = true
                    showCheckAnswersButton()
                    lsInput = answerInput
                    answerInput.setBackgroundResource(R.drawable.bg_gap_fill_in_focus)
                    answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_fill, 0)
                    word?.let { it1 -> showAnswersSheet(it1) }
                }
            }

            correctTextView.setOnClickListener {
                // For a wrong, non-example gap while the solution is hidden, a tap switches back
                // to the input box and shows the user's text on the solution background. Otherwise
                // a multiple-answer gap swaps to the list icon.
                if (word?.isFirstItemAsExample == false && word?.isCorrect == false && viewModel?.isSolutionClicked == false) {
                    answerInput.text = word?.editTextString.toString()
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                    answerInput.setBackgroundResource(R.drawable.bg_mc_choose_phrase_solution)
                }
                else if (word?.isMultipleAnswer == true) {
                    correctTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_multiple_solution_list, 0)
                }
            }
        }

        /**
         * The flag is cleared here, so a later tap can open the sheet again.
         */
        private fun showAnswersSheet(word: GapFillWord) {
            (isClicked) = false
            val gapFillSheet = GapFillAnswerSheetBinding.inflate(LayoutInflater.from(context))
            dialog.setContentView(gapFillSheet.root)
            gapFillSheet.answerList.layoutManager = LinearLayoutManager(context)
            // Stores the picked option as the answer for this gap
            val adapter = GapFillAnswersAdapter(context, object : OptionClicked {
                override fun answerOptionClick(item: AnswerOptionsItem?, position: Int) {
                    // A null option becomes the text "null". It then counts as answered in
                    // isAnsweredAll but is excluded by loadUserAnswers.
                    word.editTextString = item?.option.toString()
                    word.isCorrect = item?.isCorrect
                    // The "updated" state is read by loadUserAnswers when it redraws this gap.
                    word.userAnswerState = "updated"
                    answerInput.text = item?.option
                    showCheckAnswersButton()
                }
            })
            // Without an answer list the adapter keeps its empty list, and the sheet opens with no
            // options.
            word.answer?.let { adapter.getAnswersList(it) }
            gapFillSheet.answerList.adapter = adapter
            // Also runs after an option is picked, because the adapter dismisses the dialog. It
            // restores the normal background and the down arrow.
            dialog.setOnDismissListener {
                it.dismiss()
                answerInput.setBackgroundResource(R.drawable.bg_gap_fill_input_normal)
                answerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_fill, 0)
            }
            dialog.show()
        }

        /**
         * Non-empty text on a non-example gap is shown as correct or incorrect, and empty text is
         * marked incorrect. A null text, or an example gap with text, leaves the views as they
         * are.
         */
        fun revealAnswer() {
            when {
                (word?.editTextString?.length != null && word?.editTextString?.length!! > 0 && word?.isFirstItemAsExample == false) -> {
                    // Example: text "cat" with isCorrect true hides the input and shows "cat" on
                    // the correct-answer background, with state "true".
                    correctTextView.text = word?.editTextString
                    if (word?.isCorrect == true) {
                        word?.userAnswerState = "true"
                        inputContainer.visibility = View.GONE
                        correctTextView.visibility = View.VISIBLE
                        correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_correct_answer)
                    } else {
                        word?.userAnswerState = "false"
                        answerInput.text = word?.editTextString
                        inputContainer.visibility = View.VISIBLE
                        correctTextView.visibility = View.GONE
                        answerInput.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                    }

                }
                (word?.editTextString?.length == 0) -> {
                    word?.userAnswerState = "false"
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                    answerInput.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                }

            }
        }


        /**
         * If several options are flagged correct, the last one wins because each match overwrites
         * the text. Storing it and marking the word correct lets checkAllAnswersCorrect count the
         * example.
         */
        fun firstItemAsExample() {
            inputContainer.visibility = View.GONE
            correctTextView.visibility = View.VISIBLE
            var mCorrectAnswer = ""
            word?.answer?.forEach {
                if (it.isCorrect == true) {
                    correctTextView.text = it.option
                    mCorrectAnswer = it.option.toString()
                }
            }
            word?.editTextString = mCorrectAnswer
            word?.isCorrect = true
            correctTextView.setBackgroundResource(R.drawable.bg_paragraph_normal_dsw)
        }

        /**
         * For a single answer, the correct option is shown as it is.
         */
        fun showSolutionAnswers() {
            if (word?.isFirstItemAsExample == false) {
                var mCorrectAnswer = ""
                inputContainer.visibility = View.GONE
                correctTextView.visibility = View.VISIBLE
                correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_solution)
                word?.answer?.forEach {
                    if (it.isCorrect == true) {
                        correctTextView.text = it.option
                        mCorrectAnswer = it.option.toString()
                    }
                }
                // Example: if replaceHtmlTags yields "cat^^dog", the split gives ["cat","dog"], so
                // "cat" is shown with the multiple-solution icon and the gap becomes clickable.
                // "^^dog" gives ["","dog"] and shows "dog".
                val answersListDerivative: List<String> = HelperFunctions.replaceHtmlTags(mCorrectAnswer).split("^^")
                if (answersListDerivative.size > 1) {
                    answersListDerivative.forEach {
                        if (it.isNotEmpty()) {
                            correctTextView.isClickable = true
                            word?.isMultipleAnswer = true
                            correctTextView.text = it
                            correctTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_multiple_solution, 0)
                            // Leaves the whole method after the first non-empty piece.
                            return
                        }
                    }
                }
            }
        }

        /**
         * Reads userAnswerState, which holds "true", "false", "edit" or "updated" as set in this
         * view, to decide how a gap looks when its answer is not revealed.
         */
        fun loadUserAnswers() {
            when {
                (word?.editTextString?.length ?: 0) > 0 && word?.isFirstItemAsExample == false && word?.editTextString != "null" -> {
                    if (word?.userAnswerState == "true") {
                        inputContainer.visibility = View.GONE
                        correctTextView.visibility = View.VISIBLE
                        correctTextView.text = word?.editTextString
                        correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_correct_answer)
                    }
                    else if (word?.userAnswerState == "false" || word?.userAnswerState == "edit") {
                        inputContainer.visibility = View.VISIBLE
                        correctTextView.visibility = View.GONE
                        answerInput.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                        answerInput.text = word?.editTextString
                    }
                    else {
                        inputContainer.visibility = View.VISIBLE
                        correctTextView.visibility = View.GONE
                        answerInput.text = word?.editTextString
                    }
                }
                // Reached when the text is empty or "null", or when the gap is an example.
                word?.userAnswerState == "false" || word?.userAnswerState == "edit" -> {
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                    answerInput.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                }
                word?.userAnswerState == "updated" -> {
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                }
                else -> {
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                    answerInput.text = ""
                    answerInput.setBackgroundResource(R.drawable.bg_gap_fill_input_normal)
                }
            }
        }

    }

    /**
     * The listener is called only with true. Nothing is reported when any gap is wrong.
     */
    fun checkAllAnswersCorrect() {
        var isCorrectAnswers = 0
        viewModel?.answerList?.forEach {
            if (it.isCorrect == true) {
                isCorrectAnswers += 1
            }
        }
        // An empty answer list gives size 0, which equals a count of 0, so it reports all correct.
        // A null list reports nothing.
        if (viewModel?.answerList != null && viewModel?.answerList?.size == isCorrectAnswers) {
            listener?.isAllAnswersCorrect(true)
        }
    }

    /**
     * Inner to GapFillView so its rows can dismiss the shared dialog.
     */
    open inner class GapFillAnswersAdapter(val context: Context, val listener: OptionClicked) : RecyclerView.Adapter<GapFillAnswersAdapter.ViewHolder>() {
        var answersList = ArrayList<AnswerOptionsItem>()
        /**
         * Never reset, so numbering continues across rebinds. Two wrong options are labelled
         * wrongAnswer0 and wrongAnswer1, and after a pick refreshes the list they become
         * wrongAnswer2 and wrongAnswer3.
         */
        var wrongAnswer = 0
        fun getAnswersList(answers: ArrayList<AnswerOptionsItem>) {
            // Keeps the word's own list rather than a copy, so selection flags set here stay on
            // the word for the next time the sheet opens.
            answersList = answers
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = ItemGapFillEachAnswerBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(view)

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val answersList = answersList[position]
            holder.setDataToView(answersList)
        }

        override fun getItemCount() = answersList.size

        inner class ViewHolder(binding: ItemGapFillEachAnswerBinding) : RecyclerView.ViewHolder(binding.root) {
            var option = binding.answerOption
            var answerOptionLayout = binding.answerOptionLayout

            init {
                // Clears every selection, marks this row, reports it, closes the sheet and redraws
                // the rows so only the picked option is bold.
                answerOptionLayout.setOnClickListener {
                    answersList.forEach {
                        it.isUserSelected = false
                    }
                    answersList[adapterPosition].isUserSelected = true
                    listener.answerOptionClick(answersList[adapterPosition], adapterPosition)
                    dialog.dismiss()
                    notifyDataSetChanged()
                }
            }

            fun setDataToView(item: AnswerOptionsItem) {

                // A null isCorrect is treated as a wrong option.
                when (item.isCorrect) {
                    true -> option.contentDescription = "correctAnswer"
                    else -> {
                        option.contentDescription = "wrongAnswer" + wrongAnswer
                        wrongAnswer += 1
                    }
                }
                when {
                    item.isUserSelected == true -> {
                        option.typeface = Typeface.DEFAULT_BOLD
                    }
                    else -> {
                        option.typeface = Typeface.DEFAULT
                    }
                }
                option.text = item.option
            }

        }
    }

    /**
     * Implemented inside showAnswersSheet to store the picked option on the gap's word.
     */
    interface OptionClicked {
        fun answerOptionClick(item: AnswerOptionsItem?, position: Int)
    }

    /**
     * States are written at once, and the rebind runs later on the handler with the reveal flag
     * set.
     */
    fun showAnswer() {
        setUserState()
        viewRunnable = Runnable {
            isAnswerRevealed = true
            notifyNonCustomItems()
        }
        viewHandler.postDelayed(viewRunnable!!, 0)
    }

    /**
     * The flag changes at once, while the rebind is posted with a 10 ms delay. Passing false lets
     * binding fall back to the revealed or user-answer look.
     */
    fun showSolutionAnswer(isShow: Boolean) {
        viewModel?.isSolutionClicked = isShow
        viewRunnable = Runnable {
            notifyNonCustomItems()
        }
        viewHandler.postDelayed(viewRunnable!!, 10)
    }

    /**
     * Passes the view model whether every gap has text.
     */
    fun showCheckAnswersButton() {
        viewModel?.answeredAllQuestions(isAnsweredAll())
    }

    /**
     * An empty or null list counts as all answered, and a gap whose text is "null" counts as
     * answered.
     */
    private fun isAnsweredAll(): Boolean {
        viewModel?.answerList?.forEach {
            if (it.editTextString.isEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * Example: text "cat" with isCorrect true gives "true". Empty text, or isCorrect false or
     * null, gives "false".
     */
    private fun setUserState() {
        viewModel?.answerList?.forEach {
            if (it.editTextString.isNotEmpty() && it.isCorrect == true) {
                it.userAnswerState = "true"
            } else {
                it.userAnswerState = "false"
            }
        }
    }

    /**
     * Implemented by whoever calls setCallbackListeners; it is called from checkAllAnswersCorrect.
     */
    interface GapFillCallBacks {
        fun isAllAnswersCorrect(value: Boolean)
    }

}
