/*
 * Renders the answer gaps of a fill-in exercise inside a paragraph view. Each gap word is bound to
 * a holder that switches among an editable input, the user's graded answer, a revealed answer and
 * the solution. Binding picks the mode from the view model's solution flag and this view's
 * isAnswerRevealed flag, and showAnswer and showSolutionAnswer change those flags before posting a
 * refresh. Tapping a gap opens one shared full-screen dialog whose text is mirrored back into that
 * gap and its word, and every edit reports to the view model whether all answers are filled.
 */
package com.veldazo.dswplayer.interactions.fillIn.view.customView

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.CustomMediaPlayer
import com.veldazo.dswplayer.customViews.FillInEditText
import com.veldazo.dswplayer.customViews.MultipleAnswersAdapter
import com.veldazo.dswplayer.customViews.WordbankBottomView
import com.veldazo.dswplayer.customViews.customMedia.ExtendableGenericViewParagraph
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.fillIn.model.FillInWord
import com.veldazo.dswplayer.interactions.fillIn.model.WordBankReference
import com.veldazo.dswplayer.interactions.fillIn.viewModel.FillInViewModel

class FillInCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ExtendableGenericViewParagraph(context, attrs, defStyle) {
    /**
     * The property's getter would be compiled as getTag(), which clashes with View.getTag() on the
     * JVM, so the getter is given a different JVM name.
     */
    @get:JvmName("getTag_2")
    val tag: String = FillInCustomView::class.java.simpleName
    var viewModel: FillInViewModel? = null
    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the view, so every
     * runnable posted here runs on that thread after the current message finishes.
     */
    val viewHandler = Handler()
    /**
     * Holds only the most recently posted runnable, but posting a new one does not cancel the
     * earlier ones, which still run.
     */
    var viewRunnable: Runnable? = null
    /**
     * Keyed by the word's index, so a later bind of the same index replaces the cached holder.
     */
    var answerViewHolder = HashMap<Int, AnswerViewHolder>()

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * The parent is passed only to resolve layout params; the row is not attached, because
     * RecyclerView adds it itself.
     */
    override fun onCreateViewHolderCustomView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(
            R.layout.item_fill_in_answer_dsw,
            parent,
            false
        )
        return AnswerViewHolder(view)
    }


    /**
     * Holds one gap's views and its word, and draws that word in whichever mode the bind step
     * chooses; it uses the outer view's state such as isClicked, viewModel and the dialog targets.
     */
    inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val inputContainer: ConstraintLayout
        val answerInput: TextInputEditText
        val correctTextView: TextView
        val dummyView: TextView
        var word: FillInWord? = null
        var context: Context
        val customMediaPlayer: CustomMediaPlayer

        init {
            inputContainer = itemView.findViewById(R.id.inputContainer)
            answerInput = itemView.findViewById(R.id.answerInput)
            correctTextView = itemView.findViewById(R.id.correctTextView)
            dummyView = itemView.findViewById(R.id.dummyView)
            context = itemView.context
            customMediaPlayer = CustomMediaPlayer()
            // The padding is in pixels and separates the text from the multiple-solution icon set
            // on the right.
            correctTextView.compoundDrawablePadding = 24

            // The isClicked guard stops a second dialog from opening while one is up, and lsInput
            // and lsDummyInput point the dialog's mirrored text at this gap.
            dummyView.setOnClickListener {
                if (!isClicked) {
                    isClicked = true
                    showCheckAnswersButton()
                    lsInput = answerInput
                    lsDummyInput = dummyView
                    answerInput.setBackgroundResource(R.drawable.bg_type_in_focused)
                    showFullScreenDialog(word)
                }
            }

            // A tap on a graded wrong answer (isCorrect exactly false, not the example, solution
            // hidden) turns the gap back into an input with the previous text; a null isCorrect
            // does not match, so such a tap falls through to the multiple-answer branch.
            correctTextView.setOnClickListener {
                if (word?.isFirstItemAsExample == false && word?.isCorrect == false
                    && viewModel?.isSolutionClicked == false
                ) {
                    answerInput.setText(word?.editTextString.toString())
                    inputContainer.visibility = View.VISIBLE
                    correctTextView.visibility = View.GONE
                    answerInput.setBackgroundResource(R.drawable.bg_type_in_typed)

                } else if (word?.isMultipleAnswer == true) {
                    // Swaps in the list icon while the popup is open; the popup's dismiss listener
                    // swaps the plain icon back.
                    correctTextView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_multiple_solution_list,
                        0
                    )
                    showAnswersList(correctTextView)
                }
            }
        }

        /**
         * Used when the view model reports zero attempts, so none of the gap's views react to
         * taps.
         */
        fun disableClickEvent() {
            answerInput.isClickable = false
            dummyView.isClickable = false
            correctTextView.isClickable = false
        }

        /**
         * The popup is anchored under the tapped text with a 10 px upward overlap and closes on
         * outside touches.
         */
        private fun showAnswersList(page: TextView) {
            val popWindow = showAlertFilter()
            popWindow.isOutsideTouchable = true
            popWindow.isFocusable = true
            popWindow.setOnDismissListener {
                correctTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_multiple_solution,
                    0
                )
            }
            popWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popWindow.showAsDropDown(page, 0, -10)
        }

        /**
         * Builds the popup that lists every accepted answer. For example, an answer "cat^^kitty^^"
         * with a correct editTextString "kitty" gives ["cat", "<b>kitty</b>"]; the empty trailing
         * segment is skipped and the match is an exact, case-sensitive comparison.
         */
        private fun showAlertFilter(): PopupWindow {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popUpView: View = inflater.inflate(R.layout.popup_layout, null)
            val rvList: RecyclerView = popUpView.findViewById(R.id.pop_list)
            rvList.layoutManager = LinearLayoutManager(context)
            val adapter = MultipleAnswersAdapter(context)

            // content: accepted answers are separated by "^^"; the user's correct one is shown bold
            val listOfAnswers = arrayListOf<String>()
            val strings = word?.answer?.let { HelperFunctions.replaceHtmlTags(it).split("^^") }
            if (strings != null) {
                for (item in strings) {
                    if (item.isNotEmpty()) {
                        if (word?.isCorrect == true && word?.editTextString.equals(item)) {
                            listOfAnswers.add("<b>$item</b>")
                        } else listOfAnswers.add(item)

                    }
                }
            }
            adapter.addItems(listOfAnswers)
            rvList.adapter = adapter
            // Both dimensions wrap the content, so the popup sizes itself to the list.
            return PopupWindow(
                popUpView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        }

        /**
         * Chooses the display from userAnswerState: "true" shows a correct-styled label, "false"
         * or "edit" shows an incorrect-styled one, and any other state, such as "updated", shows
         * the editable input with the typed text.
         */
        fun loadUserAnswers() {
            if (word?.editTextString != null && word?.editTextString!!.isNotEmpty() && word?.isFirstItemAsExample == false) {
                if (word?.userAnswerState == "true") {
                    inputContainer.visibility = View.GONE
                    correctTextView.visibility = View.VISIBLE
                    correctTextView.text = word?.editTextString.toString()
                    correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_correct_answer)
                } else if (word?.userAnswerState == "false" || word?.userAnswerState == "edit") {
                    inputContainer.visibility = View.GONE
                    correctTextView.visibility = View.VISIBLE
                    correctTextView.text = word?.editTextString.toString()
                    correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                } else {
                    correctTextView.visibility = View.GONE
                    inputContainer.visibility = View.VISIBLE
                    answerInput.setText(word?.editTextString.toString())
                    answerInput.setBackgroundResource(R.drawable.bg_type_in_typed)
                }
            } else {
                correctTextView.visibility = View.GONE
                inputContainer.visibility = View.VISIBLE
                if (word?.userAnswerState == "false" || word?.userAnswerState == "edit") {
                    answerInput.setBackgroundResource(R.drawable.bg_type_in_incorrect)
                }
            }
        }

        /**
         * Unlike loadUserAnswers, this grades by isCorrect, so a null isCorrect is styled as
         * incorrect; a null editTextString leaves the input's background unchanged.
         */
        fun revealAnswer() {
            if (word?.editTextString != null && word?.editTextString?.isNotEmpty() == true) {
                if (word?.isFirstItemAsExample == false) {
                    inputContainer.visibility = View.GONE
                    correctTextView.visibility = View.VISIBLE
                    correctTextView.text = word?.editTextString.toString()
                    if (word?.isCorrect == true) {
                        correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_correct_answer)
                    } else {
                        correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                    }
                } else {
                    if (word?.editTextString?.isEmpty() == true)
                        answerInput.setBackgroundResource(R.drawable.bg_type_in_incorrect)
                }
            } else if (word?.editTextString?.isEmpty() == true)
                answerInput.setBackgroundResource(R.drawable.bg_type_in_incorrect)
        }


        /**
         * Shows the example word as fixed text and marks it correct with editTextString filled, so
         * isAnsweredAll counts it as answered. With "a^^b", it shows "a", stores "a" and sets
         * isMultipleAnswer; the list icon and click are enabled only when the solution is shown.
         */
        fun firstItemAsExample(isShowSolution: Boolean) {
            inputContainer.visibility = View.GONE
            correctTextView.visibility = View.VISIBLE
            correctTextView.text = word?.answer
            word?.editTextString = word?.answer.toString()
            word?.isCorrect = true
            correctTextView.setBackgroundResource(R.drawable.bg_paragraph_normal_dsw)
            correctTextView.isClickable = false


            val strings = word?.answer?.let { HelperFunctions.replaceHtmlTags(it).split("^^") }
            if (strings != null) {
                if (strings.size > 1) {
                    word?.isMultipleAnswer = true
                    correctTextView.text = strings.first()
                    word?.editTextString = strings.first()
                    if (isShowSolution) {
                        correctTextView.isClickable = true
                        correctTextView.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_multiple_solution,
                            0
                        )
                    }
                } else {
                    correctTextView.text = word?.answer
                    word?.editTextString = word?.answer.toString()
                }
            }
        }

        /**
         * Shows the first non-empty accepted answer. For "^^cat^^kitty", the split gives "",
         * "cat", "kitty" and the label shows "cat" with the list icon; a single-segment answer
         * keeps the raw answer text and gets no icon.
         */
        fun showSolutionAnswers() {
            if (word != null && word?.isFirstItemAsExample == false) {
                inputContainer.visibility = View.GONE
                correctTextView.visibility = View.VISIBLE
                correctTextView.setBackgroundResource(R.drawable.bg_mc_choose_phrase_solution)
                correctTextView.text = word?.answer


                val strings = word?.answer?.let { HelperFunctions.replaceHtmlTags(it).split("^^") }
                if (strings != null) {
                    if (strings.size > 1) {
                        for (i in strings) {
                            if (i.isEmpty()) continue
                            correctTextView.isClickable = true
                            word?.isMultipleAnswer = true
                            correctTextView.text = i
                            correctTextView.setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.ic_multiple_solution,
                                0
                            )
                            break
                        }
                    }
                }
            }
        }
    }

    override fun onBindViewHolderCustomView(
        holder: RecyclerView.ViewHolder,
        position: Int,
        item: CustomParagraphView.Word?
    ) {
        // A holder or item of any other type is silently not bound.
        val holder = holder as? AnswerViewHolder ?: return
        val word = item as? FillInWord ?: return

        // Both views share the same description, so a lookup by "typeIn" plus the index finds the
        // gap in either mode.
        holder.answerInput.contentDescription = "typeIn${word.index}"
        holder.correctTextView.contentDescription = "typeIn${word.index}"



        holder.word = word
        answerViewHolder[word.index] = holder
        // Posted with zero delay so it runs after the current pass, when this paragraph view's own
        // width is known; an extended gap then spans that full width across several lines.
        viewRunnable = Runnable {
           if (viewModel?.extendedGapLength == true) {
                holder.answerInput.isSingleLine = false
                holder.correctTextView.isSingleLine = false
                holder.answerInput.width = width
                holder.dummyView.width = width
            } else {
               holder.answerInput.setSingleLine(true)
               holder.correctTextView.setSingleLine(true)
            }
        }
        viewHandler.postDelayed(viewRunnable!!, 0)


        if (viewModel?.attemptCount == 0) holder.disableClickEvent()

        // The stored text is set before the mode is chosen, so a later switch back to the input
        // shows it.
        holder.answerInput.setText(word.editTextString.toString())

        // The order decides precedence: the example at index 0 first, then the solution, then the
        // revealed answers, and otherwise the user's own state.
        if (word.isFirstItemAsExample && word.index == 0) {
            holder.firstItemAsExample(viewModel?.isSolutionClicked == true)
        } else {
            if (viewModel?.isSolutionClicked == true) {
                holder.showSolutionAnswers()
            } else if (isAnswerRevealed) {
                holder.revealAnswer()
            } else {
                holder.loadUserAnswers()
            }
        }
    }

    var isAnswerRevealed = false
    /**
     * Validation runs first so each word's isCorrect is set before the delayed refresh rebinds the
     * gaps through revealAnswer.
     */
    fun showAnswer() {
        viewModel?.validateAnswers()
        viewRunnable = Runnable {
            isAnswerRevealed = true
            notifyNonCustomItems()

        }
        viewHandler.postDelayed(viewRunnable!!, 10)
    }

    /**
     * The flag changes at once, but the rebind is posted after 10 ms; passing false lets the next
     * bind fall back to the revealed or user-answer display.
     */
    fun showSolutionAnswer(isShow: Boolean) {
        viewModel?.isSolutionClicked = isShow
        viewRunnable = Runnable {
            notifyNonCustomItems()
        }

        viewHandler.postDelayed(viewRunnable!!, 10)

    }

    fun showCheckAnswersButton() {
        viewModel?.answeredAllQuestions(isAnsweredAll())
    }


    /**
     * A null or empty answer list counts as fully answered; a single empty editTextString gives
     * false.
     */
    private fun isAnsweredAll(): Boolean {
        viewModel?.answerList?.forEach {
            if (it.editTextString.isEmpty())
                return false
        }
        return true
    }

    /**
     * Set when a gap opens the dialog and cleared by every way of closing it, so only one gap
     * edits at a time.
     */
    var isClicked = false
    /**
     * The dialog's edit text is kept so onResume can give it focus again.
     */
    var answerInputET: FillInEditText? = null
    /**
     * When this list is null or empty, the dialog hides its word bank bottom sheet.
     */
    var wordbankList: ArrayList<WordBankReference>? = null

    /**
     * One dialog is reused for every gap; each opening replaces its content view and listeners.
     */
    private val dialog: Dialog =
        Dialog(context, R.style.full_screen_dialog_dsw)

    private var lsInput: TextInputEditText? = null
    private var lsDummyInput: TextView? = null
    private var index = 0

    /**
     * Each call inflates a fresh layout, so the listeners below are attached to a new edit text
     * and never pile up on an old one.
     */
    private fun showFullScreenDialog(word: FillInWord?) {
        val layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView =
            layoutInflater.inflate(R.layout.dialog_fill_in_input_dsw, null, false)

        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        val rootLayout = dialogView.findViewById<RelativeLayout>(R.id.rootDialog)
        answerInputET = dialogView.findViewById(R.id.answerInput)
        val bottomSheet = dialogView.findViewById<ConstraintLayout>(R.id.bottom_sheet)
        val wordbankRV = dialogView.findViewById<WordbankBottomView>(R.id.recyclerView)
        if (wordbankList?.isNotEmpty() == true) {
            wordbankList?.let { wordbankRV.setData(it) }
        } else {
            bottomSheet.visibility = View.GONE
        }

        // The current gap text is copied in before the watcher is added, so pre-filling does not
        // mark the word as updated.
        answerInputET?.setText(lsInput?.text)
        answerInputET?.requestFocus()
        // onTextChanged copies each change into the gap's input, its dummy view and the word, and
        // afterTextChanged runs later, so isAnsweredAll already sees the new text.
        answerInputET?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
               showCheckAnswersButton()
                // "updated" is neither "true", "false" nor "edit", so the next loadUserAnswers
                // shows the gap as editable input, and the cleared isCorrect drops the old grade.
                word?.userAnswerState = "updated"
                word?.isCorrect = null
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                Log.i(tag, "text changed")
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                answerInputET?.requestFocus()
                lsInput?.setText((p0 ?: "").toString())
                lsDummyInput?.setText((p0 ?: "").toString())
                word?.editTextString = (p0 ?: "").toString()
            }
        })

        // Returning true consumes the Done action; other actions fall through to the default
        // handling.
        answerInputET?.setOnEditorActionListener { _, actionId, _ ->
            if (
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                lsInput?.setBackgroundResource(R.drawable.bg_type_in_typed)
                isClicked = false
                dialog.dismiss()
                showCheckAnswersButton()
                true
            } else {
                false
            }
        }

        // Runs after Done, after a root tap and after Back; it overrides the typed background with
        // the normal one when the gap is left empty.
        dialog.setOnDismissListener {
            isClicked = false
            if (lsInput?.text?.isNotEmpty() == true) {
                lsInput?.setBackgroundResource(R.drawable.bg_type_in_typed)
            } else {
                lsInput?.setBackgroundResource(R.drawable.bg_type_in_normal)
            }
        }
        // Touches outside the dialog window do not cancel it, but a tap on the root layout closes
        // it.
        rootLayout.setOnClickListener {
            lsInput?.setBackgroundResource(R.drawable.bg_type_in_typed)
            isClicked = false
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * If the dialog is still open when the screen resumes, focus moves from this view to the
     * dialog's field and the keyboard is shown again.
     */
    fun onResume(){
        answerInputET?.let {
            if (dialog.isShowing) {
                clearFocus()
                it.requestFocus()
                HelperFunctions.showKeyboard(context, it)
            }
        }
    }
}
