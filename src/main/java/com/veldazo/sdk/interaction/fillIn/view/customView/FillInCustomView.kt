/*
 * Shows a fill-in-the-blank paragraph in which each blank is a list row holding the text before
 * it, a tappable placeholder and the text after it. Tapping a row opens a full-screen dialog
 * editor, and every keystroke there is copied into that row's fields and into its word model.
 * After each edit the view model is told whether every answer is filled in. showAnswer marks each
 * row correct or wrong, then after 1500 ms asks the view model for feedback and rebinds the rows
 * in revealed mode. lsInput, lsDummyInput and isClicked link the tapped row to the open dialog.
 */
package com.veldazo.sdk.interaction.fillIn.view.customView

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.FillInEditText
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.interaction.fillIn.model.FillInModel
import com.veldazo.sdk.interaction.fillIn.viewModel.FillInViewModel
import com.veldazo.sdk.utils.HelperFunctions

class FillInCustomView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ExtendableGenericViewParagraph(context, attrs, defStyleAttr) {
    /**
     * Point at the input and placeholder of the last tapped row; the dialog's text watcher writes
     * into these two.
     */
    var lsInput: TextInputEditText? = null
    var lsDummyInput: TextView? = null
    val tagForLog: String = this::class.java.simpleName
    var viewModel: FillInViewModel? = null

    var isDisable: Boolean = false
    var isAnswerRevealed: Boolean = false
    private var isFeedbackShow: Boolean = false

    var selectedPosition: Int = -1
    /**
     * Built with no Looper, so it runs posted work on the constructing thread's looper; it only
     * carries the delayed reveal step.
     */
    val viewHandler = Handler()
    var viewRunnable: Runnable? = null
    /**
     * Keyed by word index, so a row rebound for the same blank replaces the older holder;
     * showAnswer and removeAndClearFocus walk these values.
     */
    var answerViewHolder = HashMap<Int, AnswerViewHolder>()
    var answerInputET: FillInEditText? = null
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * One dialog is reused for every tap, and each open replaces its content view.
     */
    private val dialog: Dialog = Dialog(context, R.style.full_screen_dialog)
    /**
     * Set when a placeholder is tapped and cleared on every way the dialog closes, so a second tap
     * cannot open the dialog again.
     */
    var isClicked = false

    override fun onCreateViewHolderCustomView(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        return AnswerViewHolder(layoutInflater.inflate(R.layout.item_fill_in_answer, parent, false))
    }

    override fun onBindViewHolderCustomView(
        holder: RecyclerView.ViewHolder,
        position: Int,
        bindItem: CustomParagraphView.Word?
    ) {
        (holder as? AnswerViewHolder)?.let { holder ->
            (bindItem as? FillInModel.FillInWord)?.let { word ->

                holder.apply {
                    holder.word = word
                    // The dialog copies this label from lsInput, so the row and its editor share
                    // it; index 2 gives "typeIn2".
                    answerInput.contentDescription = "typeIn" + word.index
                    dummyView.contentDescription = "typeIn" + word.index
                    // Once answers are revealed, rows rebind into the read-only correct or wrong
                    // text instead of the editable before/after layout.
                    if (isAnswerRevealed) {
                        answerViewHolder[word.index] = this
                        revealAnswer()
                    } else {
                        beforeAfterText()
                        answerViewHolder[word.index] = this
                    }
                }
            }
        }
    }

    inner class AnswerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var context: Context = itemView.context
        var word: FillInModel.FillInWord? = null
        private val correctFrameLayout: FrameLayout = itemView.findViewById(R.id.correctFrameLayout)
        private val wrongFrameLayout: FrameLayout = itemView.findViewById(R.id.wrongFrameLayout)
        private val inputContainer: ConstraintLayout = itemView.findViewById(R.id.inputContainer)

        public val answerInput: TextInputEditText = itemView.findViewById(R.id.answerInput)
        private val wrongTextView: TextView = itemView.findViewById(R.id.wrongTextView)
        private val correctTextView: TextView = itemView.findViewById(R.id.correctTextView)
        private val afterTextView: TextView = itemView.findViewById(R.id.afterTextView)
        private val beforeTextView: TextView = itemView.findViewById(R.id.beforeTextView)
        public val dummyView: TextView = itemView.findViewById(R.id.dummyView)
        val customMediaPlayer = CustomMediaPlayer()


        init {
            // Points the shared row fields at this row, reports not all answered, highlights the
            // input and opens the editor for this word.
            dummyView.setOnClickListener {
                if (!isClicked) {
                    isClicked = true
                    viewModel?.answeredAllQuestions(false)
                    lsInput= answerInput
                    lsDummyInput=dummyView
                    answerInput.setBackgroundResource(R.drawable.fill_in_input_style_selected)
                    showFullScreenDialog(word)
                }
            }
        }

        /** text before(b) and after(a)*/
        fun beforeAfterText() { // split string and get  1. before text 2. after text to show in UI
            // The split marker holds the word's own index. For index 0, "I
            // [CIT_answer]answers[0][/CIT_answer] home" gives "I " and " home". If the word or its
            // text is null, both surrounding views are hidden.
            val beforeAfterText =
                word?.text?.split("[CIT_answer]answers[${word?.index}][/CIT_answer]")
            if (beforeAfterText != null) {
                beforeTextView.text = HelperFunctions.setHtml(beforeAfterText[0])
                afterTextView.text = HelperFunctions.setHtml(beforeAfterText[1])
            } else {
                beforeTextView.visibility = View.GONE
                afterTextView.visibility = View.GONE
            }
        }

        /**
         * Hides the editable parts and the overlay shown by showAnswer, then shows the typed text
         * in the correct or wrong style. A null isCorrect counts as wrong.
         */
        fun revealAnswer() {
            answerInput.visibility = View.GONE
            dummyView.visibility = View.GONE
            beforeTextView.visibility = View.GONE
            afterTextView.visibility = View.GONE
            if (word?.isCorrect == true) {
                correctTextView.text = word?.editTextString
                correctTextView.visibility = View.VISIBLE
                correctFrameLayout.visibility = View.GONE
            } else {
                wrongTextView.text = word?.editTextString
                wrongTextView.visibility = View.VISIBLE
                wrongFrameLayout.visibility = View.GONE
            }
        }

        fun showAnswer() {
            // INVISIBLE rather than GONE keeps the row's size while the correct or wrong overlay
            // covers it.
            inputContainer.visibility = View.INVISIBLE
            if (word?.isCorrect == true) {
                correctFrameLayout.visibility = View.VISIBLE
            } else {
                wrongFrameLayout.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Validation is requested before the rows read word.isCorrect. isAnswerRevealed is set before
     * notifyNonCustomItems, so the rebinding takes the revealed branch.
     */
    fun showAnswer() {
        isDisable = true
        viewModel?.validateAnswers()
        answerViewHolder.values.forEach { word ->
            word.showAnswer()
        }

        viewRunnable = Runnable {
            viewModel?.showFeedback()
            viewModel?.revealAnswer()
            isAnswerRevealed = true
            notifyNonCustomItems()
            viewModel?.showNextButton()
        }
        // The runnable is kept in viewRunnable and runs 1500 ms after the overlays appear.
        viewHandler.postDelayed(viewRunnable!!, 1500)
    }


    /**
     * Reports the same all-answered state as hideButtons; the view model decides what that shows.
     */
    fun showCheckButton() {
        viewModel?.answeredAllQuestions(isAnsweredAll())
    }

    fun hideButtons() {
        viewModel?.answeredAllQuestions(isAnsweredAll())
    }

    /**
     * Returns false at the first answer with an empty editTextString. It returns true for an empty
     * list or when the view model or its list is null. For example, answers "a" and "" give false.
     */
    fun isAnsweredAll(): Boolean {
        var isAnswered = true
        viewModel?.answerList?.forEach {
            if (it.editTextString.isEmpty()) {
                isAnswered = false
                return isAnswered
            }
        } ?: return true
        return isAnswered
    }

    /**
     * Before the reveal, each row's placeholder is shown again and the check state is reported
     * once all blanks are filled; after the reveal, the placeholders are hidden.
     */
    fun removeAndClearFocus() {
        answerViewHolder.values.forEach {
            if (!isAnswerRevealed) {
                it.dummyView.visibility = VISIBLE
                if (isAnsweredAll()) {
                    showCheckButton()
                }
            } else
                it.dummyView.visibility = GONE
        }
    }

    /**
     * A fresh layout is inflated on each open and seeded with the tapped row's text and label, so
     * the editor starts from the current answer.
     */
    private fun showFullScreenDialog(word: FillInModel.FillInWord?) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_fill_in_input, null, false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        val dialogRootView = dialogView.findViewById<RelativeLayout>(R.id.rootDialog)
        answerInputET = dialogView.findViewById(R.id.answerInput)
        val backImage = dialogView.findViewById<ImageView>(R.id.backImage)
        answerInputET?.setText(lsInput?.text)
        answerInputET?.contentDescription = lsInput?.contentDescription
        answerInputET?.requestFocus()
        answerInputET?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Log.i(tagForLog, "text changed")
            }

            // Mirrors each change into the row's input, its placeholder and the word captured when
            // the dialog opened, keeping all three equal.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                answerInputET?.requestFocus()
                lsInput?.setText((s ?: "").toString())
                lsDummyInput?.text = (s ?: "").toString()
                word?.editTextString = (s ?: "").toString()
            }

            override fun afterTextChanged(s: Editable?) {

                // An empty answer clears both button flags on the view model and reports not all
                // answered before hideButtons runs.
                if (word?.editTextString?.isEmpty() == true) {
                    viewModel?.showNextButton = false
                    viewModel?.showCheckButton = false
                    viewModel?.answeredAllQuestions(false)
                    hideButtons()
                } else {
                    viewModel?.answeredAllQuestions(isAnsweredAll())
                }
            }

        })
        // Closes the editor, restores the unselected input background and allows the next tap.
        backImage.setOnClickListener { v ->
            lsInput?.setBackgroundResource(R.drawable.fill_in_input_style)
            isClicked = false
            dialog.dismiss()
        }

        // A tap on the dialog's root closes it the same way as the back image.
        dialogRootView.setOnClickListener { v ->
            lsInput?.setBackgroundResource(R.drawable.fill_in_input_style)
            isClicked = false
            dialog.dismiss()
        }

        // hideButtons runs for every editor action. Only Done closes the dialog and recomputes the
        // buttons, and only Done returns true, so other actions keep their default handling.
        answerInputET?.setOnEditorActionListener { view, actionId, _ ->
            viewModel?.hideButtons()
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                lsInput?.setBackgroundResource(R.drawable.fill_in_input_style)
                isClicked = false
                dialog.dismiss()
                if (isAnsweredAll()) {
                    showCheckButton()
                } else {
                    hideButtons()
                }
                handled = true
            }
            handled
        }

        // Covers closing by the back key, which setCancelable(true) allows, with the same reset as
        // the explicit close paths.
        dialog.setOnDismissListener{
            isClicked = false
            lsInput?.setBackgroundResource(R.drawable.fill_in_input_style)
        }

        dialog.show()
    }

    /**
     * If the editor is still open when the host resumes, focus is moved back to it and the
     * keyboard is shown again.
     */
    public fun onResume() {
        if (dialog.isShowing) {
            if (answerInputET != null) {
                clearFocus()
                answerInputET?.requestFocus()
                HelperFunctions.showKeyboard(context, answerInputET!!)
            }
        }
    }
}
