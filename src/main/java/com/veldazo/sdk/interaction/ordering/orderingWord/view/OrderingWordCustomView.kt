/*
 * Renders the gaps of an ordering-word paragraph and handles how the learner fills them with
 * options, in an instant-retry mode and in delayed modes. Binding reads OrderingWordViewModel and
 * chooses one display state per gap through OptionViewHolder. Clicks and long clicks change the
 * view model and the content.answers entries, then call notifyNonCustomItems to rebind. Each bound
 * gap carries its index as its view tag, which the handlers use to look it up in content.answers.
 * Results go to the host through Callback, and timed phases run through handler.postDelayed with a
 * 1500 ms delay.
 */
package com.veldazo.sdk.interaction.ordering.orderingWord.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.interaction.ordering.orderingWord.model.OrderingWordModel
import com.veldazo.sdk.interaction.ordering.orderingWord.viewModel.OrderingWordViewModel
import com.veldazo.sdk.utils.HelperFunctions

/**
 * Acts as the click and long-click listener for every bound gap, so one pair of handlers serves
 * all gaps; the mode is read from viewModel.interactionType on each bind and each click.
 */
class OrderingWordCustomView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ExtendableGenericViewParagraph(
    context, attrs, defStyle
), View.OnClickListener, View.OnLongClickListener {

    companion object {
        // View Types
        const val ORDERING_WORD = 2
    }

    /**
     * Built from the view's own context and used only to inflate gap item layouts.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Host hooks for the Check/Next buttons and the bottom sheet; while null, those signals are
     * dropped.
     */
    var orderingWordCallback: Callback? = null
    /**
     * Holds all selection and reveal state; while it is null, binding draws nothing and the click
     * handlers change nothing.
     */
    var viewModel: OrderingWordViewModel? = null
    /**
     * A single player instance is reused for every correct or incorrect ding.
     */
    var customMediaPlayer: CustomMediaPlayer = CustomMediaPlayer()

    /**
     * Holds the eight overlapping children of one gap item. Every display method below hides the
     * other seven and shows exactly one, so a recycled holder never keeps stale visibility from an
     * earlier state.
     */
    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val optionImageView: ImageView = itemView.findViewById(R.id.optionImageView)
        private val correctImageView: ImageView = itemView.findViewById(R.id.correctImageView)
        private val wrongImageView: ImageView = itemView.findViewById(R.id.wrongImageView)
        private val correctTextView: TextView = itemView.findViewById(R.id.correctTextView)
        private val wrongTextView: TextView = itemView.findViewById(R.id.wrongTextView)
        private val optionTextView: TextView = itemView.findViewById(R.id.optionTextView)
        private val correctFrameLayout: FrameLayout = itemView.findViewById(R.id.correctFrameLayout)
        private val correctFrameLayoutTextView: TextView =
            itemView.findViewById(R.id.correctFrameLayoutTextView)
        private val wrongFrameLayout: FrameLayout = itemView.findViewById(R.id.wrongFrameLayout)
        private val wrongFrameLayoutTextView: TextView =
            itemView.findViewById(R.id.wrongFrameLayoutTextView)

        fun correctAnswerIcon() {
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = GONE
            correctImageView.visibility = VISIBLE
        }

        // The frame variants show the option text inside the correct or wrong frame; the delayed
        // reveal uses them for its icon phase.
        fun correctAnswerTextIcon(text: String) {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = GONE
            correctFrameLayout.visibility = VISIBLE
            correctFrameLayoutTextView.text = HelperFunctions.setHtml(text)
        }

        fun wrongAnswerIcon() {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = GONE
            wrongImageView.visibility = VISIBLE
        }

        fun wrongAnswerTextIcon(text: String) {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = GONE
            wrongFrameLayout.visibility = VISIBLE
            wrongFrameLayoutTextView.text = HelperFunctions.setHtml(text)
        }

        // The plain text variants are used in the text phase of the delayed reveal;
        // correctAnswerText also marks answered gaps in instant mode.
        fun correctAnswerText(text: String) {
            correctImageView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = GONE
            correctTextView.visibility = VISIBLE
            correctTextView.text = HelperFunctions.setHtml(text)
        }

        fun wrongAnswerText(text: String) {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = GONE
            wrongTextView.visibility = VISIBLE
            wrongTextView.text = HelperFunctions.setHtml(text)
        }

        // Empty gap drawn with the unselected pool drawable; the bind code uses it while an option
        // is currently picked.
        fun showOption() {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionTextView.visibility = GONE
            optionImageView.visibility = VISIBLE
            optionImageView.setImageResource(R.drawable.bg_pool_into_gaps_unselected)
        }

        // Empty gap drawn with the selected pool drawable, unless a long press is active, in which
        // case the unselected drawable is used as well.
        fun showOptionSelected() {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionTextView.visibility = GONE
            optionImageView.visibility = VISIBLE
            if (viewModel?.isLongPressed == true) {
                optionImageView.setImageResource(R.drawable.bg_pool_into_gaps_unselected)
            } else {
                optionImageView.setImageResource(R.drawable.bg_pool_into_gaps_selected)
            }
        }

        // Filled gap. While a long press is active, each filled gap drawn here gets the
        // long-select background and text color; otherwise it gets the normal paragraph styling.
        fun optionText(text: String) {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = VISIBLE
            if (viewModel?.isLongPressed == true) {
                optionTextView.setBackgroundResource(R.drawable.bg_pool_into_gaps_long_select)
                optionTextView.setTextColor(context.getColor(R.color.ordering_long_press_text_color_iap))
            } else {
                optionTextView.setBackgroundResource(R.drawable.bg_paragraph_normal)
                optionTextView.setTextColor(context.getColor(R.color.content_iap))
            }
            optionTextView.text = HelperFunctions.setHtml(text)
        }

        // Styling for the one gap whose option is being moved by a long press.
        fun optionTextLongPress(text: String) {
            correctImageView.visibility = GONE
            correctTextView.visibility = GONE
            correctFrameLayout.visibility = GONE
            wrongImageView.visibility = GONE
            wrongTextView.visibility = GONE
            wrongFrameLayout.visibility = GONE
            optionImageView.visibility = GONE
            optionTextView.visibility = VISIBLE
            optionTextView.setBackgroundResource(R.drawable.bg_paragraph_selected)
            optionTextView.setTextColor(context.getColor(R.color.white_iap))
            optionTextView.text = HelperFunctions.setHtml(text)
        }

    }

    /**
     * The view type is ignored, so every gap uses the same item layout; attachToRoot is false
     * because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolderCustomView(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = layoutInflater.inflate(R.layout.item_custom_view_place_word, parent, false)
        return OptionViewHolder(view)
    }

    /**
     * Only OrderingWordCustomWords bound into an OptionViewHolder is handled; any other word or
     * holder is left untouched.
     */
    override fun onBindViewHolderCustomView(
        holder: RecyclerView.ViewHolder, position: Int, word: CustomParagraphView.Word?
    ) {
        if (word is OrderingWordModel.OrderingWordCustomWords) {
            val optionViewHolder = holder as? OptionViewHolder
            optionViewHolder?.let {
                // Set data
                holder.itemView.tag = word.index
                // Gives each gap a distinct accessibility label built from its index, for example
                // answer3.
                holder.itemView.contentDescription = "answer${word.index}"
                // Set on every bind because holders are recycled; onClick reads back the tag set
                // just above.
                holder.itemView.setOnClickListener(this)
                // The long-click listener is attached only in the delayed modes, so instant retry
                // has no way to move an option once it is placed.
                if (viewModel?.interactionType == OrderingWordViewModel.Type.INSTANT_RETRY) {
                    // Instant Retry
                    onBindViewInstant(word, it)
                } else {
                    // Delayed, Delayed No Reveal
                    holder.itemView.setOnLongClickListener(this)
                    onBindViewDelayed(word, it)
                }
            }
        }
    }

    /**
     * The checks run in a fixed priority: the long-pressed gap, then the text reveal, then the
     * icon reveal, then normal filling. Both reveal branches index answers by
     * word.selectedPosition, so they need every gap to hold an option by the time a reveal flag is
     * set.
     */
    private fun onBindViewDelayed(word: OrderingWordModel.OrderingWordCustomWords, holder: OptionViewHolder) {

        viewModel?.let {
            if (it.longPressedPosition == word.index) {
                // Long Pressed
                holder.optionTextLongPress(it.content.answers[word.selectedPosition].text)
            } else if (it.revealAnswerText) {
                // Reveal Answer
                if (it.checkCorrectAnswer(word.index, word.selectedPosition)) {
                    holder.correctAnswerText(it.content.answers[word.selectedPosition].text)
                } else {
                    holder.wrongAnswerText(it.content.answers[word.selectedPosition].text)
                }
            } else if (it.revealAnswerIcon) {
                if (it.checkCorrectAnswer(word.index, word.selectedPosition)) {
                    holder.correctAnswerTextIcon(it.content.answers[word.selectedPosition].text)
                } else {
                    holder.wrongAnswerTextIcon(it.content.answers[word.selectedPosition].text)
                }
            } else {
                // For example, a gap holding option 5 shows answers[5].text; an empty gap shows
                // showOption while an option is picked (optionSelectedPosition != -1) and
                // showOptionSelected while none is.
                if (word.selectedPosition != -1) holder.optionText(it.content.answers[word.selectedPosition].text)
                else if (it.optionSelectedPosition != -1) holder.showOption()
                else holder.showOptionSelected()

            }
        }

    }

    /**
     * In instant mode a gap is either answered, the one just tapped (answerSelectedPosition)
     * during the feedback window, or empty.
     */
    private fun onBindViewInstant(word: OrderingWordModel.OrderingWordCustomWords, holder: OptionViewHolder) {
        // An answered gap shows the text of its own entry, answers[word.index], not an option
        // picked through selectedPosition.
        if (word.isAnswered) {
            holder.correctAnswerText(
                viewModel?.content?.answers?.get(word.index)?.text ?: ""
            )
        } else {
            // Recomputes the result from the same two positions that onClickInstant checked; they
            // stay unchanged until its delayed block resets them to -1.
            if (word.index == viewModel?.answerSelectedPosition) {
                if (viewModel?.checkCorrectAnswer(
                        viewModel?.answerSelectedPosition ?: 0, viewModel?.optionSelectedPosition ?: 0
                    ) == true
                ) {
                    holder.correctAnswerIcon()
                } else {
                    holder.wrongAnswerIcon()
                }
            } else {
                if (viewModel?.optionSelectedPosition == -1) {
                    holder.showOptionSelected()
                } else {
                    holder.showOption()
                }
            }
        }
    }

    /**
     * The lock is the view instance. The tag is expected to be the Int set in binding, and a view
     * without one is ignored.
     */
    @Synchronized
    override fun onClick(view: View?) {
        val position: Int = view?.tag as? Int ?: return
        if (viewModel?.interactionType == OrderingWordViewModel.Type.INSTANT_RETRY) {
            // Instant Retry
            onClickInstant(position)
        } else {
            // Delayed, Delayed No Reveal
            onClickDelayed(position)
        }
    }

    /**
     * position is the index of the tapped gap, so words is that gap's entry and not an option.
     */
    private fun onClickDelayed(position: Int) {
        viewModel?.let { viewModel ->
            val words: OrderingWordModel.OrderingWordCustomWords =
                viewModel.content.answers[position]
            if (viewModel.isLongPressed) {
                // Long Pressed
                onClickDelayedLongPress(words, viewModel)
            } else {
                // If selection was deactivated
                if (viewModel.optionSelectedPosition == -1) return
                // Normal selection
                onClickDelayOption(words, viewModel)
            }
        }
    }

    /**
     * Places the picked option into the tapped gap. An option already in that gap is released
     * (isSelected = false) first, so it returns to the pool instead of being lost.
     */
    private fun onClickDelayOption(
        word: OrderingWordModel.OrderingWordCustomWords,
        viewModel: OrderingWordViewModel
    ) {
        if (word.selectedPosition != -1) {
            viewModel.content.answers[word.selectedPosition].isSelected =
                false
        }

        // Setting selection order field
        word.selectedPosition = viewModel.optionSelectedPosition

        viewModel.content.answers[viewModel.optionSelectedPosition].isSelected =
            true

        // Clearing the pick means the next tap on a gap does nothing until another option is
        // chosen.
        viewModel.optionSelectedPosition = -1

        notifyNonCustomItems()

        orderingWordCallback?.resetBottomSheet()

        // Once every option has a gap, the bottom sheet is hidden and Check or Next appears,
        // depending on the mode.
        if (viewModel.isAllOptionSelected) {
            showCheckNext()
            orderingWordCallback?.hideBottomSheet()
        }

    }

    /**
     * DELAYED_NO_REVEAL advances with Next; every other type gets Check, which leads to a reveal.
     */
    private fun showCheckNext() {
        if (viewModel?.interactionType == OrderingWordViewModel.Type.DELAYED_NO_REVEAL) {
            orderingWordCallback?.showNext()
        } else {
            orderingWordCallback?.showCheck()
        }
    }

    private fun hideCheckNext() {
        if (viewModel?.interactionType == OrderingWordViewModel.Type.DELAYED_NO_REVEAL) {
            orderingWordCallback?.hideNext()
        } else {
            orderingWordCallback?.hideCheck()
        }
    }

    /**
     * Moves the option from the long-pressed gap into the tapped gap. For example, gap 0 holds
     * option 3 and gap 2 holds option 5; long press gap 0, then tap gap 2: option 5 is released,
     * gap 2 gets option 3, and gap 0 becomes empty. Tapping the long-pressed gap itself releases
     * its option and leaves it empty, because word and the long-pressed entry are then the same
     * object.
     */
    private fun onClickDelayedLongPress(
        word: OrderingWordModel.OrderingWordCustomWords, viewModel: OrderingWordViewModel
    ) {
        // If option is already selected
        if (word.selectedPosition != -1) {
            viewModel.content.answers[word.selectedPosition].isSelected =
                false
        }

        // Setting selection order field
        word.selectedPosition =
            viewModel.content.answers[viewModel.longPressedPosition].selectedPosition

        viewModel.content.answers[viewModel.longPressedPosition].selectedPosition =
            -1

        // This re-marks the moved option, which stays selected; it is skipped when the
        // long-pressed gap was the tapped one and is now empty.
        if (word.selectedPosition != -1) {
            viewModel.content.answers[word.selectedPosition].isSelected =
                true
        }

        viewModel.optionSelectedPosition = -1
        viewModel.isLongPressed = false
        viewModel.longPressedPosition = -1

        notifyNonCustomItems()

        orderingWordCallback?.resetBottomSheet()

        if (viewModel.isAllOptionSelected) {
            showCheckNext()
            orderingWordCallback?.hideBottomSheet()
        } else {
            // A move can empty a gap, so the buttons are hidden and the sheet is shown again
            // whenever any option is left unplaced.
            hideCheckNext()
            orderingWordCallback?.showBottomSheet()
        }
    }

    /**
     * Checks the picked option against the tapped gap at once, shows a correct or wrong icon for
     * 1500 ms, and only after that records the result and clears the selection.
     */
    private fun onClickInstant(position: Int) {
        viewModel?.let {
            // If selection was deactivated
            if (it.optionSelectedPosition == -1) return
            // Normal selection
            it.disableClickAction = true
            it.answerSelectedPosition = position
            val isCorrectAnswer =
                it.checkCorrectAnswer(position, it.optionSelectedPosition)

            notifyNonCustomItems()

            if (!isCorrectAnswer) {
                // Show Feedback
                it.showFeedback()
            }
            playDingAudio(isCorrectAnswer)

            // The delayed block captures the view model and isCorrectAnswer from the time of the
            // click.
            handler.postDelayed({
                if (isCorrectAnswer) {
                    val word =
                        it.content.answers[position]
                    word.isAnswered = true
                    word.isSelected = true
                } else {
                    // A wrong attempt does not consume the option; it only marks the content as
                    // answered incorrectly, and the gap returns to its empty look.
                    it.content.answer = false
                }

                it.optionSelectedPosition = -1
                it.answerSelectedPosition = -1
                it.disableClickAction = false

                notifyNonCustomItems()

                orderingWordCallback?.resetBottomSheet()
                if (it.isAllOptionSelected) {
                    orderingWordCallback?.showNext()
                    orderingWordCallback?.hideBottomSheet()
                }
            }, 1500L )
        }
    }

    /**
     * The listener is an empty implementation because playback events need no handling here.
     */
    fun playDingAudio(isCorrect: Boolean) {
        customMediaPlayer.playAudioInRawFolder(
            context, if (isCorrect) R.raw.correct_feedback else R.raw.incorrect_feedback,
            // No action needed on playback events
            object : CustomMediaPlayer.OnPlayerListener {}
        )
    }

    /**
     * Runs in two phases. First, icons with the option text are shown and clicks are disabled;
     * 1500 ms later, the plain correct or wrong text replaces them and Next is shown. Any pending
     * long press is cleared first, so the long-press branch in binding cannot hide the reveal.
     */
    fun revealAnswerDelayed() {
        viewModel?.let {
            it.isLongPressed = false
            it.longPressedPosition = -1
            it.disableClickAction = true
            it.revealAnswerIcon = true
            it.revealAnswerText = false

            notifyNonCustomItems()

            // Show Feedback
            if (it.isAnyAnswerWrong) {
                it.showFeedback()
                it.content.answer = false
            }

            handler.postDelayed({
                it.revealAnswerIcon = false
                it.revealAnswerText = true
                notifyNonCustomItems()
                orderingWordCallback?.showNext()
            }, 1500L )

        }
    }

    /**
     * A second long press while one is already active is not consumed, and neither is a long press
     * on an empty gap; both fall through to false.
     */
    override fun onLongClick(view: View?): Boolean {
        val position: Int = view?.tag as? Int ?: return false
        viewModel?.let { viewModel ->
            // Only a gap that already holds an option can be long pressed
            if (!viewModel.isLongPressed && viewModel.content.answers[position].selectedPosition != -1) {
                viewModel.apply {
                    optionSelectedPosition = -1
                    isLongPressed = true
                    longPressedPosition = position
                    notifyNonCustomItems()
                }
                // Consumed, so the release does not also fire a click that would empty this gap.
                return true
            }
        }
        return false
    }

    /**
     * Implemented by the host screen. Only this view calls these methods, after its state changes.
     */
    interface Callback {
        fun showCheck()
        fun hideCheck()
        fun showNext()
        fun hideNext()
        fun resetBottomSheet()
        fun showBottomSheet()
        fun hideBottomSheet()
    }

}
