/*
 * Renders the blank slots of a place-the-word-in-a-sentence exercise inside a paragraph list, and
 * handles taps that drop the currently chosen option into a slot. OptionViewHolder switches each
 * slot between a placeholder icon, the placed option text, and correct or wrong icon or text
 * states. onBindViewHolderCustomView picks one of these states from the shared PlaceWordViewModel
 * positions and the isIconReveal and isTextReveal flags. Instant types grade on the tap, show an
 * icon for 1.5 seconds, and then either reset for a retry or reveal text, while delayed types only
 * place the word and wait for revealAnswer. Callback lets the host drive its bottom sheet and its
 * check or next buttons.
 */
package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.model.PlaceWordModel
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.viewModel.PlaceWordViewModel
import com.veldazo.sdk.utils.HelperFunctions

/**
 * Acts as the click and long-click listener for every slot and reads the slot index from the item
 * view tag set during binding. Every viewModel access is a null-safe call, so an unassigned
 * viewModel makes binding fall through to the placeholder branch instead of throwing.
 */
class PlaceWordCustomView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ExtendableGenericViewParagraph(context, attrs, defStyle), View.OnClickListener, View.OnLongClickListener{

    /**
     * Each state setter hides the siblings another state may have shown before showing its own, so
     * a recycled holder does not keep two states at once. correctAnswerIcon and wrongAnswerIcon
     * only swap against optionImageView and leave the other views as they are.
     */
    inner class OptionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val optionImageView: ImageView = itemView.findViewById(R.id.optionImageView)
        private val correctImageView: ImageView = itemView.findViewById(R.id.correctImageView)
        private val wrongImageView: ImageView = itemView.findViewById(R.id.wrongImageView)
        private val correctTextView: TextView = itemView.findViewById(R.id.correctTextView)
        private val wrongTextView: TextView = itemView.findViewById(R.id.wrongTextView)
        private val optionTextView: TextView = itemView.findViewById(R.id.optionTextView)
        /**
         * Public because the binding code hides or shows the whole slot through it, not just one
         * child view.
         */
        val fullLayout: LinearLayout = itemView.findViewById(R.id.fullLayout)

        private val correctFrameLayout: FrameLayout = itemView.findViewById(R.id.correctFrameLayout)
        private val correctFrameLayoutTextView: TextView = itemView.findViewById(R.id.correctFrameLayoutTextView)

        private val wrongFrameLayout: FrameLayout = itemView.findViewById(R.id.wrongFrameLayout)
        private val wrongFrameLayoutTextView: TextView = itemView.findViewById(R.id.wrongFrameLayoutTextView)

        fun correctAnswerIcon() {
            optionImageView.visibility = View.GONE
            correctImageView.visibility = View.VISIBLE
        }

        /**
         * Used for the delayed icon reveal, where the placed word is shown inside the correct
         * frame rather than as a bare icon.
         */
        fun correctAnswerTextIcon(text: String) {
            correctImageView.visibility = View.GONE
            correctTextView.visibility = View.GONE
            wrongImageView.visibility = View.GONE
            wrongTextView.visibility = View.GONE
            wrongFrameLayout.visibility = View.GONE
            optionImageView.visibility = View.GONE
            optionTextView.visibility = View.GONE
            correctFrameLayout.visibility = View.VISIBLE
            correctFrameLayoutTextView.text = HelperFunctions.setHtml(text)
        }

        fun wrongAnswerIcon() {
            optionImageView.visibility = View.GONE
            wrongImageView.visibility = View.VISIBLE
        }

        fun wrongAnswerTextIcon(text: String) {
            correctImageView.visibility = View.GONE
            correctTextView.visibility = View.GONE
            correctFrameLayout.visibility = View.GONE
            wrongImageView.visibility = View.GONE
            wrongTextView.visibility = View.GONE
            optionImageView.visibility = View.GONE
            optionTextView.visibility = View.GONE
            wrongFrameLayout.visibility = View.VISIBLE
            wrongFrameLayoutTextView.text = HelperFunctions.setHtml(text)
        }

        fun correctAnswerText(text: String) {
            wrongFrameLayout.visibility = View.GONE
            correctFrameLayout.visibility = View.GONE
            optionImageView.visibility = View.GONE
            optionTextView.visibility = View.GONE
            correctImageView.visibility = View.GONE
            correctTextView.visibility = View.VISIBLE
            correctTextView.text = HelperFunctions.setHtml(text)
        }

        fun wrongAnswerText(text: String) {
            wrongFrameLayout.visibility = View.GONE
            correctFrameLayout.visibility = View.GONE
            optionImageView.visibility = View.GONE
            optionTextView.visibility = View.GONE
            wrongImageView.visibility = View.GONE
            wrongTextView.visibility = View.VISIBLE
            wrongTextView.text = HelperFunctions.setHtml(text)
        }

        fun showOption() {
            correctImageView.visibility = View.GONE
            correctTextView.visibility = View.GONE
            correctFrameLayout.visibility = View.GONE
            wrongImageView.visibility = View.GONE
            wrongTextView.visibility = View.GONE
            wrongFrameLayout.visibility = View.GONE
            optionTextView.visibility = View.GONE
            optionImageView.visibility = View.VISIBLE
        }

        /**
         * Declared inside an inner class because it reads the outer isLongPressed. While that flag
         * is true, the slot is styled as selected with white text; otherwise it uses the normal
         * background and content colour.
         */
        fun optionText(text: String) {
            correctImageView.visibility = View.GONE
            correctTextView.visibility = View.GONE
            correctFrameLayout.visibility = View.GONE
            wrongImageView.visibility = View.GONE
            wrongTextView.visibility = View.GONE
            wrongFrameLayout.visibility = View.GONE
            optionImageView.visibility = View.GONE
            optionTextView.visibility = View.VISIBLE
            if (isLongPressed) {
                optionTextView.setBackgroundResource(R.drawable.bg_paragraph_selected)
                optionTextView.setTextColor(context.getColor(R.color.white_iap))
            } else {
                optionTextView.setBackgroundResource(R.drawable.bg_paragraph_normal)
                optionTextView.setTextColor(context.getColor(R.color.content_iap))
            }
            optionTextView.text = HelperFunctions.setHtml(text)
        }
    
    }

    val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * True only during the 1.5 second grading window, after which the posted runnable swaps it for
     * isTextReveal.
     */
    private var isIconReveal = false
    /**
     * Once set, it is never cleared here, so every later bind shows the final answer text and
     * hides the unselected slots.
     */
    var isTextReveal = false
    val customMediaPlayer = CustomMediaPlayer()

    var placeWordCallback: Callback? = null


    /**
     * Holds the last delayed action given to postDelayed; each grading call overwrites it.
     */
    var runnable: Runnable? = null

    var viewModel: PlaceWordViewModel? = null

    /**
     * Changing it re-runs notifyNonCustomItems so each slot's fullLayout visibility follows the
     * new value on the next bind.
     */
    var showOption = false
        set(value) {
            field = value
            notifyNonCustomItems()
        }

    /**
     * Set by a long press on the filled slot and cleared by the next click in onClickDelay, which
     * then moves the word.
     */
    var isLongPressed = false

    override fun onCreateViewHolderCustomView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_custom_view_place_word, parent, false)
        return OptionViewHolder(view)
    }

    override fun onBindViewHolderCustomView(holder: RecyclerView.ViewHolder, position: Int, word: CustomParagraphView.Word) {
        if (word is PlaceWordModel.PlaceWordCustomWords) {
            val optionViewHolder = holder as? OptionViewHolder

            optionViewHolder?.let {

                // Slots stay hidden until showOption is turned on.
                it.fullLayout.visibility = if (showOption) View.VISIBLE else View.GONE

                // The Int index in the tag is what onClick and onLongClick act on; a view without
                // an Int tag ignores taps.
                it.itemView.tag = word.index
                it.itemView.contentDescription = word.desc
                it.itemView.setOnClickListener(this)

                // Only the two delayed types register long presses, because only they let a placed
                // word be picked up and moved before grading.
                when(viewModel?.interactionType) {
                    PlaceWordViewModel.Type.DELAYED -> {
                        it.itemView.setOnLongClickListener(this)
                    }
                    PlaceWordViewModel.Type.DELAYED_NO_REVEAL -> {
                        it.itemView.setOnLongClickListener(this)
                    }
                    else -> {
                        //no default
                    }
                }

                when {
                    // Branch order matters. The icon reveal applies only to the selected slot; the
                    // text reveal then covers every slot; unselected slots otherwise show the
                    // placeholder; the selected slot shows the placed text. For example, with
                    // answerSelectedPosition 1 and isIconReveal true, slot 1 gets an icon and slot
                    // 0 gets showOption.
                    viewModel?.answerSelectedPosition == word.index && isIconReveal -> {
                        onBindIconReveal(it)
                    }
                    isTextReveal -> {
                        onBindTextReveal(word, it)
                    }
                    viewModel?.answerSelectedPosition != word.index -> {
                        it.showOption()
                    }
                    else -> {
                        onBindOptionSelected(it)
                    }
                }
            }
        }
    }

    private fun onBindOptionSelected(holder: OptionViewHolder) {
        // Shows the option recorded in optionDisablePosition, falling back to index 0 when unset
        // and to an empty string when no answer is found.
        holder.optionText(HelperFunctions.decodeBase64(viewModel?.getAnswer(viewModel?.optionDisablePosition ?: 0)?.text ?: ""))
    }

    private fun onBindIconReveal(holder: OptionViewHolder) {

        val word: PlaceWordModel.PlaceWordCustomWords?

        if (viewModel?.interactionType == PlaceWordViewModel.Type.DELAYED) {
            // DELAYED grades on optionDisablePosition because onClickDelay moved the chosen option
            // there and cleared optionSelectedPosition. Option 0 in slot 0 is correct; option 0 in
            // slot 1, or option 2 in slot 0, is wrong.
            if (viewModel?.optionDisablePosition == 0 && viewModel?.answerSelectedPosition == 0) {
                word = viewModel?.getAnswer(viewModel?.optionDisablePosition ?: 0)
                holder.correctAnswerTextIcon(HelperFunctions.decodeBase64(word?.text ?: ""))
            } else {
                word = viewModel?.getAnswer(viewModel?.optionDisablePosition ?: 0)
                holder.wrongAnswerTextIcon(HelperFunctions.decodeBase64(word?.text ?: ""))
            }
        } else {
            // Instant types still hold optionSelectedPosition at this point, so they grade on it
            // and show only an icon.
            if (viewModel?.optionSelectedPosition == 0 && viewModel?.answerSelectedPosition == 0) {
                holder.correctAnswerIcon()
            } else {
                holder.wrongAnswerIcon()
            }
        }
    }

    private fun onBindTextReveal(word: PlaceWordModel.PlaceWordCustomWords, holder: OptionViewHolder) {
        // During the text reveal, only the selected slot stays visible.
        if (viewModel?.answerSelectedPosition == word.index) {
            if (viewModel?.interactionType == PlaceWordViewModel.Type.DELAYED) {
                if (viewModel?.optionDisablePosition == 0 && viewModel?.answerSelectedPosition == 0) {
                    val answerModel = viewModel?.getAnswer(viewModel?.optionDisablePosition ?: 0)
                    holder.correctAnswerText(HelperFunctions.decodeBase64(answerModel?.text ?: ""))
                } else {
                    val answerModel = viewModel?.getAnswer(viewModel?.optionDisablePosition ?: 0)
                    holder.wrongAnswerText(HelperFunctions.decodeBase64(answerModel?.text ?: ""))
                }
            } else {
                if (viewModel?.optionSelectedPosition == 0 && viewModel?.answerSelectedPosition == 0) {
                    // The instant path calls getAnswer with no argument, unlike the delayed path,
                    // which passes optionDisablePosition.
                    val answerModel = viewModel?.getAnswer()
                    holder.correctAnswerText(HelperFunctions.decodeBase64(answerModel?.text ?: ""))
                } else {
                    val answerModel = viewModel?.getAnswer()
                    holder.wrongAnswerText(HelperFunctions.decodeBase64(answerModel?.text ?: ""))
                }
            }
        } else {
            holder.fullLayout.visibility = View.GONE
        }
    }

    override fun onClick(p0: View?) {
        // A click passes when actions are enabled and an option is chosen. A pending long press
        // also lets it through, so a placed word can be moved even though optionSelectedPosition
        // is already -1.
        if ((viewModel?.isDisableClickAction == false && viewModel?.optionSelectedPosition != -1) || isLongPressed) {
            (p0?.tag as? Int)?.let { position ->
                if (viewModel?.interactionType == PlaceWordViewModel.Type.INSTANT || viewModel?.interactionType == PlaceWordViewModel.Type.INSTANT_RETRY) {
                    onClickInstant(position)
                } else {
                    onClickDelay(position)
                }
            }

        }
    }

    /**
     * Handles two cases: moving a picked-up word to another slot, or placing a newly chosen
     * option.
     */
    private fun onClickDelay(answerItemSelectedPosition: Int) {
        if (isLongPressed) {
            // A move only changes the target slot; the placed option stays recorded in
            // optionDisablePosition.
            viewModel?.answerSelectedPosition = answerItemSelectedPosition
            notifyNonCustomItems()

            isLongPressed = false
        } else {
            viewModel?.answerSelectedPosition = answerItemSelectedPosition
            // Example: with option 2 selected, tapping slot 1 gives answerSelectedPosition 1,
            // optionDisablePosition 2 and optionSelectedPosition -1. A null viewModel yields -1
            // through the elvis fallback.
            viewModel?.optionDisablePosition = viewModel?.optionSelectedPosition ?: -1
            viewModel?.optionSelectedPosition = -1
            // DELAYED asks the host to show its check button; the other delayed type goes straight
            // to next.
            if (viewModel?.interactionType == PlaceWordViewModel.Type.DELAYED) {
                placeWordCallback?.showCheck()
            } else {
                placeWordCallback?.showNext()
            }

            // An empty distractor list hides the bottom sheet; resetBottomSheet is still called
            // afterwards in either case.
            if (viewModel?.content?.distractor?.size == 0) {
                placeWordCallback?.hideBottomSheet()
            }

            notifyNonCustomItems()
            placeWordCallback?.resetBottomSheet()
        }
    }

    private fun onClickInstant(answerItemSelectedPosition: Int) {
        // Disabled first, so onClick rejects further taps during the 1.5 second grading window.
        viewModel?.disableClickAction = true
        viewModel?.answerSelectedPosition = answerItemSelectedPosition
        // Only option 0 placed in slot 0 counts as correct; for example, option 0 in slot 2 sets
        // content.answer to false.
        val isCorrect = viewModel?.optionSelectedPosition == 0 && answerItemSelectedPosition == 0
        viewModel?.content?.answer = isCorrect
        playDingAudio(isCorrect)
        isIconReveal = true
        notifyNonCustomItems()
        // After the delay, a wrong answer shows feedback. INSTANT_RETRY with a wrong answer then
        // clears the positions and hides the slots for another try. INSTANT, or any correct
        // answer, switches to the text reveal and finishes.
        runnable = Runnable {
            if (!isCorrect) {
                viewModel?.showFeedback()
            }
            if (viewModel?.interactionType != PlaceWordViewModel.Type.INSTANT && !isCorrect) {
                viewModel?.disableClickAction = false
                viewModel?.answerSelectedPosition = -1
                viewModel?.optionSelectedPosition = -1
                showOption = false
                notifyNonCustomItems()
                placeWordCallback?.resetBottomSheet()
            } else {
                isIconReveal = false
                isTextReveal = true
                notifyNonCustomItems()
                placeWordCallback?.hideBottomSheet()
                placeWordCallback?.showNext()
            }
        }
        // Uses the View's handler, so the state change runs on the UI thread 1500 ms later.
        handler.postDelayed(runnable!!, 1500L)
    }

    /**
     * Grades a delayed placement from optionDisablePosition and answerSelectedPosition. It runs
     * the same icon-then-text sequence as the instant path but never resets for a retry, so the
     * exercise always finishes.
     */
    fun revealAnswer() {
        viewModel?.disableClickAction = true
        val isCorrect = viewModel?.optionDisablePosition == 0 && viewModel?.answerSelectedPosition == 0
        viewModel?.content?.answer = isCorrect
        playDingAudio(isCorrect)
        isIconReveal = true
        notifyNonCustomItems()
        runnable = Runnable {
            isIconReveal = false
            isTextReveal = true
            notifyNonCustomItems()
            if (isCorrect) {
                //no feedback
            } else {
                viewModel?.showFeedback()

            }
            placeWordCallback?.showNext()
            placeWordCallback?.hideBottomSheet()

        }
        handler.postDelayed(runnable!!, 1500L)
    }

    /**
     * Plays the correct or incorrect raw sound; the listener object overrides nothing, so playback
     * events are not handled here.
     */
    fun playDingAudio(isCorrect: Boolean) {
        customMediaPlayer.playAudioInRawFolder(
            context,
            if (isCorrect) R.raw.correct_feedback else R.raw.incorrect_feedback,
            object : CustomMediaPlayer.OnPlayerListener {}
        )
    }

    override fun onLongClick(p0: View?): Boolean {
        // A long press counts only when an answer is placed and the pressed slot is that filled
        // slot; otherwise it returns false and the press is not consumed.
        if (viewModel?.isDisableClickAction == false && viewModel?.answerSelectedPosition != -1) {
            (p0?.tag as? Int)?.let { position ->
                if (viewModel?.answerSelectedPosition == position) {
                    isLongPressed = true
                    notifyNonCustomItems()
                    // Consumed, so the release does not also fire a click on this same slot.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Host hooks. In onClickDelay they are called in this order: showCheck or showNext, an
     * optional hideBottomSheet, then resetBottomSheet.
     */
    interface Callback {
        fun hideBottomSheet()
        fun resetBottomSheet()
        fun showCheck()
        fun showNext()
    }

}
