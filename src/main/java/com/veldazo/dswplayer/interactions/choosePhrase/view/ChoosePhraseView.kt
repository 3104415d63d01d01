/*
 * A vertical RecyclerView that lists questions, each with its own nested list of answer phrases,
 * where the user picks one phrase per question. The outer adapter binds each
 * DSWInteractionContent's question text and reference media, then hands its answerOptions to that
 * row's ChoosePhraseChoicesAdapter. Both adapters read and write the same AnswerOptionsItem
 * objects held in contents. Selection flags and correctAnswerType codes set by clicks,
 * validateAnswers or fetchUserAnswers are therefore what the next bind draws. Callers must call
 * setData before rows can appear, and then refreshTheView or a validation method so the lists
 * redraw.
 */
package com.veldazo.dswplayer.interactions.choosePhrase.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.databinding.ChoosePhraseChoicesBinding
import com.veldazo.dswplayer.databinding.ChoosePhraseQuestionsBinding
import com.veldazo.dswplayer.helpers.replaceHtmlTags
import com.veldazo.dswplayer.interactions.choosePhrase.viewModel.AnswerOptionsItem
import com.veldazo.dswplayer.interactions.choosePhrase.viewModel.ChoosePhraseViewModel
import com.veldazo.dswplayer.lesson.model.DSWInteractionContent

class ChoosePhraseView @JvmOverloads constructor(context: Context,attributeSet: AttributeSet? = null,defStyle: Int = 0):
    RecyclerView(context, attributeSet, defStyle) {
    /**
     * Property initializers and init blocks run in declaration order, so this adapter exists
     * before the init block attaches it.
     */
    private var choosePhraseAdapter = ChoosePhraseAdapter()
    var contents: ArrayList<DSWInteractionContent?>? = null
    var listener: ChoosePhraseCallbacks? = null
    /**
     * Once true, every click on a choice is ignored; nothing here sets it back to false.
     */
    var disableAllButtons = false
    var choosePhraseViewModel: ChoosePhraseViewModel? = null
    var container: ViewGroup? = null
    /**
     * When true, the first question's correct option is drawn with the default-answer background
     * instead of the correct or solution background.
     */
    var isFirstItem :Boolean = false
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        adapter = choosePhraseAdapter
        // At construction contents is still null, so the adapter reports zero rows.
        choosePhraseAdapter?.notifyDataSetChanged()
    }
    fun setSnackBarParentView(rootContainer: ViewGroup) {
        this.container = rootContainer
    }
    fun refreshTheView() {
        choosePhraseAdapter?.notifyDataSetChanged()
    }
    fun setCallbackListeners(listener: ChoosePhraseCallbacks) {
        this.listener = listener
    }
    fun disableAllAnswerButtons() {
        disableAllButtons = true
    }
    /**
     * Counts selected options across all questions; clicks keep at most one selected per question,
     * so the count reaches the question count only when every question is answered. Example: 3
     * questions with 2 answered gives 2, so nothing is called; answering the third calls
     * enableButton. When the counts differ it returns without any callback.
     */
    fun validateCheckButton(){
        var numberOfAnswersSelected = 0
        contents?.onEach {
            it?.answerOptions?.onEach {
                if (it?.isUserSelected == true) {
                    numberOfAnswersSelected+=1
                }
            }
        }
        // If contents is null, the left side is null and never equals the count, so no callback is
        // made.
        if (contents?.size == numberOfAnswersSelected) {
            listener?.enableButton()
            return
        }
    }
    /**
     * Counts options that are both selected and correct. The listener hears true only when that
     * count equals the number of questions; otherwise nothing is reported. Example: 4 questions
     * with 3 correct picks gives no callback.
     */
    fun checkAllAnswersCorrect() {
        var numberOfCorrectAnswers = 0
        contents?.onEach {
            it?.answerOptions?.onEach {
                if (it?.isUserSelected == true && it?.isCorrect == true) {
                    numberOfCorrectAnswers+=1
                }
            }
        }
        if (contents?.size == numberOfCorrectAnswers) {
            listener?.isAllAnswersCorrect(true)
            return
        }
    }
    /**
     * Writes into contents, so setData must come first. Option 0 of question 0 becomes correct,
     * selected and marked 1, which also counts toward validateCheckButton and
     * checkAllAnswersCorrect.
     */
    fun isFirstItemAsExample(isFirstItemExample: Boolean) {
        if (isFirstItemExample) {
            isFirstItem = true
            contents?.get(0)?.answerOptions?.get(0)?.correctAnswerType = 1
            contents?.get(0)?.answerOptions?.get(0)?.isCorrect = true
            contents?.get(0)?.answerOptions?.get(0)?.isUserSelected = true
        }
    }

    /**
     * Stores the list by reference without notifying the adapter.
     */
    fun setData(contents:ArrayList<DSWInteractionContent?>) {
        this.contents = contents
    }
    var showSolution = false
    /**
     * Each call flips the flag, so a second call hides the solutions again.
     */
    fun getSolutions(){
        showSolution = showSolution.not()
        choosePhraseAdapter?.notifyDataSetChanged()
    }

    fun validateAnswers(isLastAttempt : Boolean) {
        lastAttempt = isLastAttempt
        //TO change the color of the choices depending upon whether its correct or incorrect.
        contents?.onEach {
            // Selected correct options get 1 and selected wrong ones get 2. Unselected options
            // keep their previous code, and setChoosePhraseChoices later derives each question's
            // state from these codes.
            it?.answerOptions?.onEach {
                if (it?.isCorrect == true && it?.isUserSelected == true) {
                    it?.correctAnswerType = 1
                }
                else if (it?.isUserSelected == true) {
                    it?.correctAnswerType = 2
                }
            }
        }
        choosePhraseAdapter?.notifyDataSetChanged()
    }
    var lastAttempt = false
    /**
     * Restores codes from the stored userAnswerState strings. Any value other than "true" or
     * "false", including null, resets the option to 0.
     */
    fun fetchUserAnswers(isLastAttempt : Boolean) {
        lastAttempt = isLastAttempt
        contents?.onEach {
            it?.answerOptions?.onEach {
                if (it?.userAnswerState=="true") {
                    it?.correctAnswerType = 1
                } else if (it?.userAnswerState=="false") {
                    it?.correctAnswerType = 2
                }
                else {
                    it?.correctAnswerType = 0
                }
            }
        }
        choosePhraseAdapter?.notifyDataSetChanged()
    }
    inner class ChoosePhraseAdapter: RecyclerView.Adapter<ChoosePhraseAdapter.ChoosePhraseViewHolder>() {

        inner class ChoosePhraseViewHolder(itemView: ChoosePhraseQuestionsBinding) : RecyclerView.ViewHolder(itemView.root) {
            var question:TextView = itemView.questions
            private val referenceMedia = itemView.customMediaInstruction
            private val mcChoices: RecyclerView = itemView.mcChoices
            /**
             * Each question row owns one choices adapter, and a recycled row reuses it through
             * setChoosePhraseChoices.
             */
            var choosePhraseChoicesAdapter : ChoosePhraseChoicesAdapter? = null
            init {
                mcChoices.layoutManager = LinearLayoutManager(context)
                choosePhraseChoicesAdapter = ChoosePhraseChoicesAdapter()
                mcChoices.adapter = choosePhraseChoicesAdapter
            }
            fun setDataToView(dswInteractionContent: DSWInteractionContent) {
                dswInteractionContent.questionPart?.let { question.replaceHtmlTags(it) }
                val imagesList = arrayListOf<CustomMediaViewData>()
                val audioList = arrayListOf<CustomMediaViewData>()
                val textList = arrayListOf<CustomMediaViewData>()
                val videoList = arrayListOf<CustomMediaViewData>()
                // Media is regrouped as images, audio, text, then every other type, including a
                // null type. Example: [video, image, text] becomes [image, text, video].
                dswInteractionContent.referenceMedia?.onEach {
                    when (it.type) {
                        "image" -> {
                            imagesList.add(it)
                        }
                        "audio" -> {
                            audioList.add(it)
                        }
                        "text" -> {
                            textList.add(it)
                        }
                        else -> {
                            videoList.add(it)
                        }
                    }
                }
                val tempList = arrayListOf<CustomMediaViewData>()
                tempList.addAll(imagesList)
                tempList.addAll(audioList)
                tempList.addAll(textList)
                tempList.addAll(videoList)
                if (tempList.size != 0) {
                    referenceMedia.setVisibility(View.VISIBLE)
                    // If reference is null, the media view is still made visible but receives no
                    // data.
                    dswInteractionContent.reference?.let {
                        referenceMedia.setData(
                            it,
                            tempList,
                            "uploaded_image",
                            choosePhraseViewModel?.getImageMode() ?: BaseGenericView.ImageMode.None
                        )
                    }
                } else
                    referenceMedia.setVisibility(View.GONE)
                // Runs even when there is no media. The second callback forwards to the listener,
                // and the third redraws this row at its current position.
                referenceMedia.loadContent({ },
                    { listener?.reloadCustomMedia() },
                    { notifyItemChanged(adapterPosition) })
                // The row position becomes questionAndAnswerPosition, which drives content
                // descriptions and the first-item styling.
                dswInteractionContent.answerOptions?.let { choosePhraseChoicesAdapter?.setChoosePhraseChoices(it, adapterPosition) }
            }

            fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
                // Falls back to the row's parentLayout when no snackbar parent was given through
                // setSnackBarParentView.
                val parentView = if (container == null) itemView.findViewById<ConstraintLayout>(R.id.parentLayout) else container!!
                CustomSnackbar.make(parentView, type) { callback() }.show()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoosePhraseViewHolder {
            val binding =
                ChoosePhraseQuestionsBinding.inflate(LayoutInflater.from(context), parent, false)
            return ChoosePhraseViewHolder(binding)
        }

        override fun getItemCount(): Int {
            return contents?.size ?: 0
        }

        override fun onBindViewHolder(holder: ChoosePhraseViewHolder, position: Int) {
            contents?.get(position)?.let { holder.setDataToView(it) }
        }
    }

    inner class ChoosePhraseChoicesAdapter : RecyclerView.Adapter<ChoosePhraseChoicesAdapter.ChoosePhraseViewHolder>() {
        /**
         * Holds the same items as contents, so changes made on click are visible to the outer
         * view's checks.
         */
        private var mcAnswers: List<AnswerOptionsItem?> = mutableListOf()
        // 0 = not validated, 1 = a correct answer was validated, 2 = a wrong answer was validated
        private var correctAnswerValidated = 0
        /**
         * Number of the question this adapter currently shows, set by setChoosePhraseChoices.
         */
        var questionAndAnswerPosition = 0
        /**
         * Running index for wrong options' content descriptions; it is reset on each
         * setChoosePhraseChoices and on every click.
         */
        var wrongAnswer = 0

        inner class ChoosePhraseViewHolder(itemView: ChoosePhraseChoicesBinding) : RecyclerView.ViewHolder(itemView.root) {
            var answers: CheckedTextView = itemView.answers
           init {
               // Clicks are ignored when all buttons are disabled or this question was already
               // validated as correct.
               answers.setOnClickListener {
                   if (disableAllButtons)
                       return@setOnClickListener
                   if (correctAnswerValidated == 1)
                       return@setOnClickListener
                   // Selects only the clicked option and clears every code to 0, so an earlier
                   // wrong mark disappears once the user picks again.
                   mcAnswers.onEachIndexed { index, answerOptionsItem ->
                       if (adapterPosition == index) {
                           answerOptionsItem?.isUserSelected = true

                       } else {
                           answerOptionsItem?.isUserSelected = false
                       }
                       answerOptionsItem?.correctAnswerType = 0

                   }
                   validateCheckButton()
                   correctAnswerValidated = 0
                   wrongAnswer = 0
                   notifyDataSetChanged()
               }
            }
            fun setMcChoices(item: AnswerOptionsItem) {
                if (item?.isCorrect == true) {
                    // Correct options always end in 0, while wrong options take the running
                    // counter in bind order. Example: for question 2, binding wrong, correct,
                    // wrong gives wrongAnswer20, correctAnswer20, wrongAnswer21.
                    answers.contentDescription = "correctAnswer${questionAndAnswerPosition}0"
                } else {
                    answers.contentDescription = "wrongAnswer${questionAndAnswerPosition}${wrongAnswer}"
                    wrongAnswer++
                }
                item?.option?.let { answers.replaceHtmlTags(it) }
                answers.tag = item?.option
                answers.setTextColor(context.getColor(R.color.activity_text))
                // Solution mode takes precedence over any validation state.
                if (showSolution) {
                    if (isFirstItem && questionAndAnswerPosition == 0 && item?.isCorrect == true) {
                        answers.setBackgroundResource(R.drawable.bg_choose_phrase_default_answer)
                    } else if (item?.isCorrect == true) {
                        answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_solution)
                    } else {
                        answers.setTextColor(context.getColor(R.color.upcoming_page))
                        answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_answer_freeze)
                    }
                } else {
                    // State 1 highlights the option coded 1 and freezes the others.
                    if (correctAnswerValidated == 1) {
                        if(item?.correctAnswerType != 1) {
                            answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_answer_freeze)
                            answers.setTextColor(context.getColor(R.color.upcoming_page))
                        }
                        else {
                            answers.setTextColor(context.getColor(R.color.activity_text))
                            if (isFirstItem && questionAndAnswerPosition == 0) {
                                answers.setBackgroundResource(R.drawable.bg_choose_phrase_default_answer)
                            } else {
                                answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_correct_answer)
                            }
                        }
                    } else if (correctAnswerValidated == 2) {
                        if (item?.correctAnswerType != 2) {
                            if (lastAttempt) {
                                answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_answer_freeze)
                                answers.setTextColor(context.getColor(R.color.upcoming_page))
                            }
                            else
                                answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_unselected)
                        }
                        else
                            answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_incorrect_answer)
                    }
                    else {
                        // Not validated: the last attempt freezes every option; otherwise the
                        // selector background reflects isUserSelected through the checked state.
                        if (lastAttempt)
                        {
                            answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_answer_freeze)
                            answers.setTextColor(context.getColor(R.color.upcoming_page))
                        }
                        else {
                            answers.setBackgroundResource(R.drawable.bg_mc_choose_phrase_selector)
                            answers.isChecked = item?.isUserSelected == true
                        }
                    }
                }
            }
        }

        /**
         * The question state comes from the options' codes, and the last non-zero code wins.
         * Example: codes [1, 0, 2] give state 2.
         */
        fun setChoosePhraseChoices(answers: List<AnswerOptionsItem>, position: Int) {
            questionAndAnswerPosition = position
            wrongAnswer = 0
            correctAnswerValidated = 0
            mcAnswers = answers
            answers.onEach {
               if (it.correctAnswerType == 1)
                   correctAnswerValidated = 1
                else if (it.correctAnswerType == 2)
                   correctAnswerValidated = 2
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoosePhraseViewHolder {
            val binding =
                ChoosePhraseChoicesBinding.inflate(LayoutInflater.from(context), parent, false)
            return ChoosePhraseViewHolder(binding)
        }

        override fun getItemCount(): Int {
            return mcAnswers.size
        }

        override fun onBindViewHolder(holder: ChoosePhraseViewHolder, position: Int) {
           mcAnswers[position]?.let { holder.setMcChoices(it) }
        }
    }
    /**
     * Implemented by the host to enable its check button, receive the all-correct result and
     * reload media on request.
     */
    interface ChoosePhraseCallbacks {
        fun isAllAnswersCorrect(isCorrect: Boolean)
        fun enableButton()
        fun reloadCustomMedia()
    }
}
