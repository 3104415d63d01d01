/*
 * A RecyclerView that lays out the short-answer questions itself through its inner
 * ShortAnswersAdapter. setData must come first: it stores the questions, model answers and view
 * model, and fills typedTexts with one entry per question. The field watchers then keep typedTexts
 * up to date, and saveUserAnswerToGlobalUserAnswer reads it back. isDisabled and isSolutionShown
 * are flags read on each bind, so disableAllAnswerButtons and getSolutions only flip them and
 * redraw. Check is shown through the listener, and whether every field is filled goes to the
 * ColorCallBack after each edit.
 */
package com.veldazo.dswplayer.interactions.shortAnswers.view.customView

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.shortAnswers.viewModel.ShortAnswersViewModel
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWInteractionContent
import com.veldazo.dswplayer.lesson.model.DSWQuestion
import com.veldazo.dswplayer.lesson.model.UserAnswer

/**
 * The short-answer items: one row per question with its text, its media and a field for the
 * answer. The first row is a filled-in, locked example when the content says so. The model answers
 * are shown under the fields while the solution is on.
 */
class ShortAnswerItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * Set through setCallbackListeners; only isShowCheckButton and reloadCustomMedia are called
     * here.
     */
    interface ShortAnswerMultiPartFragmentCallbacks {
        fun isShowNextButton(isShow: Boolean)
        fun isShowCheckButton(isShow: Boolean)
        fun reloadCustomMedia(id: BaseGenericView)
        fun enableButton()
    }

    interface ColorCallBack {
        fun setFadedColor(value: Boolean)
    }

    private var listener: ShortAnswerMultiPartFragmentCallbacks? = null
    private var colorCallBack: ColorCallBack? = null
    /**
     * Without it, media load errors show no snackbar.
     */
    private var snackBarParent: ViewGroup? = null
    private var viewModel: ShortAnswersViewModel? = null
    private var questions: List<DSWQuestion> = emptyList()
    private var modelAnswers: List<String> = emptyList()
    private var isFirstItemExample = false
    private var isDisabled = false
    private var isSolutionShown = false
    /**
     * Typed text per question, its index equal to the adapter position; setData rebuilds it, and
     * saving reads it.
     */
    private val typedTexts = ArrayList<String>()
    private val shortAnswersAdapter = ShortAnswersAdapter()

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = shortAnswersAdapter
        isNestedScrollingEnabled = false
    }

    fun setSnackBarParentView(parent: ViewGroup) {
        snackBarParent = parent
    }

    fun setCallbackListeners(listener: ShortAnswerMultiPartFragmentCallbacks) {
        this.listener = listener
    }

    /**
     * Only overwrites slots that setData has made: called before setData it changes nothing, and
     * answers beyond the question count are dropped.
     */
    fun setApiGivenAnswersArrayList(answers: ArrayList<Answers>) {
        answers.forEachIndexed { index, answer ->
            if (index < typedTexts.size) typedTexts[index] = answer.answer.orEmpty()
        }
    }

    fun getShortAnswersMultiPartAdapter(): RecyclerView.Adapter<*>? = adapter

    fun setData(
        colorCallBack: ColorCallBack,
        contents: ArrayList<DSWInteractionContent?>,
        columnQuestions: List<DSWQuestion>,
        answers: List<String>,
        isFirstItemExample: Boolean,
        typedAnswers: ArrayList<Answers>,
        media: ArrayList<CustomMediaViewData>,
        viewModel: ShortAnswersViewModel
    ) {
        this.colorCallBack = colorCallBack
        this.questions = columnQuestions
        this.modelAnswers = answers
        this.isFirstItemExample = isFirstItemExample
        this.viewModel = viewModel
        typedTexts.clear()
        // The example row is prefilled with the first model answer stripped of HTML, e.g.
        // "<b>Paris</b>" gives Paris; other rows take the saved answer at the same index, or "".
        columnQuestions.forEachIndexed { index, _ ->
            typedTexts.add(
                if (isExample(index)) HelperFunctions.replaceHtmlTags(answers.getOrNull(0).orEmpty())
                else typedAnswers.getOrNull(index)?.answer.orEmpty()
            )
        }
        shortAnswersAdapter.notifyDataSetChanged()
        // Check is shown only when the items are not disabled; nothing here hides it.
        if (!isDisabled) listener?.isShowCheckButton(true)
        updateCheckColor()
    }

    /**
     * Toggles the model answers under the fields.
     */
    fun getSolutions() {
        // Each call flips the flag, so two calls hide the answers again.
        isSolutionShown = !isSolutionShown
        shortAnswersAdapter.notifyDataSetChanged()
    }

    fun getShowSolution(): Boolean = isSolutionShown

    fun disableAllAnswerButtons() {
        // Locks every field on the next bind; typed texts are kept.
        isDisabled = true
        shortAnswersAdapter.notifyDataSetChanged()
    }

    /**
     * One answer per item in item order, the typed text with "true" when something was typed.
     */
    fun saveUserAnswerToGlobalUserAnswer(): UserAnswer {
        val answersList = ArrayList<Answers>()
        // The example row is included and is saved as "true" when its model answer is non-empty; a
        // field holding only spaces is also "true" here, though updateCheckColor treats it as
        // blank.
        typedTexts.forEach { text ->
            answersList.add(Answers().apply {
                answer = text
                state = if (text.isNotEmpty()) "true" else "false"
            })
        }
        return UserAnswer().apply { answers = answersList }
    }

    private fun isExample(position: Int) = isFirstItemExample && position == 0

    private fun updateCheckColor() {
        // Sends true only when there is at least one item and none is blank, e.g. ["a", " "] sends
        // false.
        colorCallBack?.setFadedColor(typedTexts.isNotEmpty() && typedTexts.all { it.isNotBlank() })
    }

    inner class ShortAnswersAdapter : RecyclerView.Adapter<ShortAnswersAdapter.ItemViewHolder>() {

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val questionText: TextView = itemView.findViewById(R.id.questionText)
            val questionMedia: BaseGenericView = itemView.findViewById(R.id.questionMedia)
            val answerInput: EditText = itemView.findViewById(R.id.answerInput)
            val modelAnswer: TextView = itemView.findViewById(R.id.modelAnswer)
            private val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The holder's current position decides which slot is written, so a recycled
                    // holder writes to the row it now shows.
                    val position = adapterPosition
                    if (position != NO_POSITION && position < typedTexts.size) {
                        typedTexts[position] = s?.toString().orEmpty()
                        updateCheckColor()
                    }
                }
            }

            init {
                answerInput.addTextChangedListener(watcher)
            }

            private fun showError(type: CustomSnackbar.Type) {
                val parent = snackBarParent ?: return
                // The snackbar action reloads this row's media and rebinds the row.
                CustomSnackbar.make(parent, type) {
                    listener?.reloadCustomMedia(questionMedia)
                    notifyItemChanged(adapterPosition)
                }.show()
            }

            fun bind(position: Int) {
                val question = questions[position]
                // Reference and question part, whichever exist, are each stripped of HTML and
                // trimmed, then joined by a line break; if both are missing, the text is empty and
                // hidden.
                val text = listOfNotNull(question.reference, question.questionPart)
                    .joinToString("\n") { HelperFunctions.replaceHtmlTags(it).trim() }
                    .trim()
                questionText.text = text
                questionText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                val media = question.questionPartMedia
                if (media.isNullOrEmpty()) {
                    questionMedia.visibility = View.GONE
                } else {
                    questionMedia.visibility = View.VISIBLE
                    // Without a view model the media gets an empty subtype and ImageMode.None.
                    questionMedia.setData("", media, viewModel?.getSubType() ?: "", viewModel?.getImageMode() ?: BaseGenericView.ImageMode.None)
                    questionMedia.loadContent({}, { showError(CustomSnackbar.Type.INTERNET) }, { showError(CustomSnackbar.Type.API) })
                }
                // The watcher is taken off while setText fills the field; otherwise the fill
                // itself would write into typedTexts and call updateCheckColor.
                answerInput.removeTextChangedListener(watcher)
                answerInput.setText(typedTexts.getOrNull(position).orEmpty())
                answerInput.addTextChangedListener(watcher)
                answerInput.contentDescription = "typeIn$position"
                // Example rows stay locked even before disableAllAnswerButtons.
                val locked = isDisabled || isExample(position)
                answerInput.isEnabled = !locked
                answerInput.setBackgroundResource(
                    if (isExample(position)) R.drawable.bg_paragraph_normal_dsw else R.drawable.edit_text_background
                )
                val model = HelperFunctions.replaceHtmlTags(modelAnswers.getOrNull(position).orEmpty())
                modelAnswer.text = model
                // Shown only with the solution on, never for the example and never when the model
                // answer is empty.
                modelAnswer.visibility = if (isSolutionShown && !isExample(position) && model.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_short_answer, parent, false)
            return ItemViewHolder(view)
        }

        /**
         * Row count comes from questions, which setData sets; before that the list is empty.
         */
        override fun getItemCount(): Int = questions.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(position)
        }
    }
}
