/*
 * Renders a fill-in-the-gaps paragraph as a RecyclerView whose items flow in wrapping rows: plain
 * text pieces, and gap items that show an empty slot, a placed option, or correct/wrong feedback.
 * setData stores the words and the shared PoolIntoGapsData, then refreshes the adapter. Binding
 * reads poolData's recyclerViewType and feedback flags to choose what each gap shows. Taps on gaps
 * go through onClick, which sets poolData.isDisable and either reports the gap index to the
 * callback or, after a long press, moves the pressed gap's answer to the tapped gap. onLongClick
 * records the pressed gap in poolData and asks the callback to redraw, so the adapter can style
 * that gap apart from the others.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.customView

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model.PoolIntoGapsModel
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsData
import com.veldazo.sdk.utils.HelperFunctions

/**
 * Acts as its own click and long-click listener for every gap view it binds, so each gap's tag
 * carries the gap index that the handlers read.
 */
class PoolIntoGapsCustomViewParagraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle), View.OnClickListener, View.OnLongClickListener {

    /**
     * Stored by setData; the binding code decides INSTANT versus delayed from
     * poolData.recyclerViewType, not from this field.
     */
    var type: Type? = null
    /**
     * State shared with the callback: long-press mode, disable flag, answers and feedback flags;
     * with it null, onClick and onLongClick do nothing.
     */
    var poolData: PoolIntoGapsData? = null
    /**
     * Items shown in order, one per adapter position; getItemCount is 0 while this is null.
     */
    var dataArray: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>? = null
    private var answerList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>? = null
    var position: Int = -1
    private var callbackPoolIntoGaps: PoolIntoGapsCustomView.Callback? = null
    /**
     * Maps a gap's word index to its adapter position, filled as option items are bound, so it
     * only holds gaps that have been bound at least once.
     */
    var optionPositionMap: HashMap<Int, Int> = java.util.HashMap<Int, Int>()

    init {
        // Forced left to right so the chips flow in reading order whatever the device locale.
        ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LTR)
        // ChipsLayoutManager places items side by side and wraps them into new rows, so text
        // pieces and gaps read like a paragraph.
        val chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
            .build()
        layoutManager = chipsLayoutManager
        val customAdapter = CustomAdapter(context)
        adapter = customAdapter
    }

    /**
     * Replaces all input at once and rebinds every item; the adapter reads these fields lazily, so
     * they must be set before notifyDataSetChanged.
     */
    fun setData(
        data: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>,
        answerList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>,
        type: Type,
        callbackPoolIntoGaps: PoolIntoGapsCustomView.Callback?,
        position: Int,
        poolData: PoolIntoGapsData
    ) {
        this.position = position
        this.poolData = poolData
        this.dataArray = data
        this.answerList = answerList
        this.type = type
        this.callbackPoolIntoGaps = callbackPoolIntoGaps
        val customAdapter = adapter
        customAdapter?.notifyDataSetChanged()
    }

    /**
     * Handles taps on an empty gap image or on a filled gap's text.
     */
    @Synchronized
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.optionImageView, R.id.optionTextView -> {
                // Taps count only while some options are still unplaced, or while long-press mode
                // is active so an answer can be moved.
                if (poolData?.isAllOptionSelected() == false || poolData?.isLongPress == true) {
                    if (poolData?.isDisable == false) {
                        // Blocks further taps until the flag is cleared; onClickLongPressed clears
                        // it, the normal branch does not clear it here.
                        poolData?.isDisable = true
                        if (poolData?.isLongPress == false) {
                            v.setBackgroundResource(R.drawable.bg_pool_into_gaps_selected)

                            // Passes the gap index stored in the view's tag, or 0 when the tag is
                            // missing or not an Int.
                            callbackPoolIntoGaps?.customViewPositionClicked((v.tag as? Int) ?: 0)
                        } else onClickLongPressed(v.tag as? Int)
                    }
                }
            }
        }
    }

    /**
     * Ends long-press mode: a tap on a different gap moves the answer, a tap on the pressed gap
     * only cancels. In both cases the mode and pressed index are reset, the pool is redrawn,
     * answers are rechecked and taps are re-enabled.
     */
    private fun onClickLongPressed(selectedPosition: Int?) {
        if (poolData?.positionLongPressed != selectedPosition) {
            changePositionLongPress(selectedPosition ?: 0)
        }
        poolData?.isLongPress = false
        poolData?.positionLongPressed = -1
        callbackPoolIntoGaps?.notifyPool()
        callbackPoolIntoGaps?.checkAllAnswer()
        poolData?.isDisable = false
    }

    // Moves the answer of the long-pressed gap to the gap at the given position
    private fun changePositionLongPress(position: Int) {
        // positionLongPressed must be set here; onLongClick sets it from the pressed gap's tag.
        poolData?.answerList?.get(
            poolData?.positionLongPressed!!
        )?.let {
            // If the target gap already holds an option, that option's entry is marked unselected.
            // For example, moving from gap 1 to gap 3 while gap 3 holds option 5 clears isSelected
            // on entry 5, then gap 3 takes gap 1's option and gap 1 becomes empty (-1).
            if (poolData?.answerList?.get(position)?.selectedPosition != -1) {
                poolData?.answerList?.get(
                    poolData?.answerList?.get(position)?.selectedPosition ?: 0
                )
                    ?.isSelected = false
            }
            poolData?.answerList?.get(position)
                ?.selectedPosition = it.selectedPosition
            it.selectedPosition = -1
        }
    }

    /**
     * Enters long-press mode only when taps are enabled and the mode is not already on; returning
     * true consumes the event, false leaves it unconsumed.
     */
    override fun onLongClick(v: View?): Boolean {
        if (poolData?.isDisable == false) {
            if (poolData?.isLongPress == false) {
                poolData?.isLongPress = true
                poolData?.run {
                    // A missing or non-Int tag stores -1, so no gap matches it as the pressed one.
                    this.positionLongPressed = (v?.tag as? Int) ?: -1
                }
                // Redraws so that itemLongPress highlights the pressed gap and restyles the other
                // filled gaps.
                callbackPoolIntoGaps?.notifyPool()
                return true
            }
        }
        return false
    }

    inner class CustomAdapter(val context: Context) : Adapter<ViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        inner class OptionViewHolder(itemView: View) : ViewHolder(itemView) {
            val optionImageView: ImageView
            private val correctImageView: ImageView
            private val wrongImageView: ImageView

            val correctTextView: TextView
            val wrongTextView: TextView
            val beforeTextView: TextView
            val afterTextView: TextView
            val optionTextView: TextView
            private val correctFrameLayout: FrameLayout
            private val correctFrameLayoutTextView: TextView
            private val wrongFrameLayout: FrameLayout
            private val wrongFrameLayoutTextView: TextView

            init {
                optionImageView = itemView.findViewById(R.id.optionImageView)
                correctImageView = itemView.findViewById(R.id.correctImageView)
                wrongImageView = itemView.findViewById(R.id.wrongImageView)
                correctTextView = itemView.findViewById(R.id.correctTextView)
                wrongTextView = itemView.findViewById(R.id.wrongTextView)
                beforeTextView = itemView.findViewById(R.id.beforeTextView)
                afterTextView = itemView.findViewById(R.id.afterTextView)
                optionTextView = itemView.findViewById(R.id.optionTextView)
                correctFrameLayout = itemView.findViewById(R.id.correctFrameLayout)
                correctFrameLayoutTextView = itemView.findViewById(R.id.correctFrameLayoutTextView)
                wrongFrameLayout = itemView.findViewById(R.id.wrongFrameLayout)
                wrongFrameLayoutTextView = itemView.findViewById(R.id.wrongFrameLayoutTextView)
            }

            // Makes exactly one of the feedback or option views visible and hides the rest; text
            // is used only for the two icon variants, which render it through setHtml.
            fun show(showView: ShowView, text: String = "") {
                optionImageView.visibility = if (showView == ShowView.OPTION_IMAGE) View.VISIBLE
                else View.GONE
                correctImageView.visibility = if (showView == ShowView.CORRECT_IMAGE) View.VISIBLE
                else View.GONE
                wrongImageView.visibility = if (showView == ShowView.WRONG_IMAGE) View.VISIBLE
                else View.GONE
                correctTextView.visibility = if (showView == ShowView.CORRECT_TEXT) View.VISIBLE
                else View.GONE
                wrongTextView.visibility = if (showView == ShowView.WRONG_TEXT) View.VISIBLE else View.GONE
                optionTextView.visibility = if (showView == ShowView.OPTION_TEXT) View.VISIBLE
                else View.GONE
                if (showView == ShowView.CORRECT_TEXT_ICON) correctFrameLayoutTextView.text = HelperFunctions.setHtml(text)
                correctFrameLayout.visibility =
                    if (showView == ShowView.CORRECT_TEXT_ICON) View.VISIBLE else View.GONE
                if (showView == ShowView.WRONG_TEXT_ICON) wrongFrameLayoutTextView.text = HelperFunctions.setHtml(text)
                wrongFrameLayout.visibility =
                    if (showView == ShowView.WRONG_TEXT_ICON) View.VISIBLE else View.GONE
            }

            // Shows the text before and after the answer placeholder of this gap
            fun setFrontBack(word: PoolIntoGapsModel.PoolIntoGapsWord) {
                // splitString must contain this gap's placeholder so the split gives at least two
                // parts. For index 2, "The cat [CIT_answer]answers[2][/CIT_answer] sat" gives "The
                // cat " before and " sat" after.
                val lines = word.splitString
                    .split("[CIT_answer]answers[${word.index}][/CIT_answer]")
                beforeTextView.text = HelperFunctions.setHtml(lines[0])
                beforeTextView.visibility = if (lines[0].isNotEmpty()) View.VISIBLE else View.GONE
                afterTextView.text = HelperFunctions.setHtml(lines[1])
                afterTextView.visibility = if (lines[1].isNotEmpty()) View.VISIBLE else View.GONE
            }
        }

        inner class TextViewHolder(itemView: View) : ViewHolder(itemView) {
            val text: TextView = itemView.findViewById(R.id.text)
        }


        /**
         * TEXT items use the text layout; every other view type inflates the gap layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder: ViewHolder
            if (viewType == TEXT) {
                val view = inflater.inflate(R.layout.item_pool_into_gaps_text, parent, false)
                viewHolder = TextViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.item_pool_into_gaps_options, parent, false)
                viewHolder = OptionViewHolder(view)
            }
            return viewHolder
        }

        override fun getItemCount(): Int {
            return dataArray?.size ?: 0
        }

        /**
         * Any word type other than TEXT is a gap; a null entry falls back to TEXT.
         */
        override fun getItemViewType(position: Int): Int {
            dataArray?.get(position)?.let {
                return when (it.type) {
                    PoolIntoGapsModel.PoolIntoGapsWordType.TEXT -> TEXT
                    else -> OPTION

                }
            }
            return TEXT
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Tags are stripped before setHtml, so only entities are rendered. For example,
            // "<b>a</b> &amp; b" becomes "a & b".
            if (holder is TextViewHolder) holder.text.text =
                HelperFunctions.setHtml(dataArray?.get(position)?.text.orEmpty().replace("<[^>]*>".toRegex(), ""))
            else if (holder is OptionViewHolder) {
                dataArray?.get(position)?.let {
                    // Labels each gap as answer plus its index, which gives tests and
                    // accessibility a stable handle.
                    holder.itemView.contentDescription = "answer${it.index}"
                    optionPositionMap[it.index] = position
                    validateRecyclerViewType(poolData, holder, it)
                    // Only INSTANT takes the instant path; DELAYED and NO_FEEDBACK both bind
                    // through onBindViewDelayed.
                    if (poolData?.recyclerViewType == Type.INSTANT) {
                        onBindViewInstant(it, holder)
                    } else {
                        onBindViewDelayed(it, holder)
                    }
                }
            }
        }

        /**
         * Decides whether the surrounding sentence text is shown beside the gap. It is hidden when
         * the gap view itself will show the whole sentence with the answer inserted: an answered
         * gap in INSTANT mode, or any gap when delayed text feedback is on.
         */
        private fun validateRecyclerViewType(
            poolData: PoolIntoGapsData?,
            holder: OptionViewHolder,
            word: PoolIntoGapsModel.PoolIntoGapsWord
        ) {
            if (poolData?.recyclerViewType == Type.INSTANT) {
                if (word.isAnswered == null) holder.setFrontBack(word)
                else {
                    holder.beforeTextView.visibility = View.GONE
                    holder.afterTextView.visibility = View.GONE
                }
            } else {
                if (poolData?.isDelayShowFeedbackText == true) {
                    holder.beforeTextView.visibility = View.GONE
                    holder.afterTextView.visibility = View.GONE
                } else holder.setFrontBack(word)
            }
        }

        /**
         * A selectedPosition other than -1 means an option sits in this gap. Icon feedback wins
         * over text feedback, and with neither flag the placed option is shown plainly.
         */
        private fun onBindViewDelayed(
            word: PoolIntoGapsModel.PoolIntoGapsWord,
            holder: OptionViewHolder
        ) {
            if (word.selectedPosition != -1) {
                when {
                    poolData?.isDelayShowFeedbackIcon == true -> itemDelayedIcon(
                        word,
                        holder
                    )
                    poolData?.isDelayShowFeedbackText == true -> itemDelayedText(
                        word,
                        holder
                    )
                    else -> itemDelayedSelected(holder, word)
                }
            } else itemNormal(holder, word)
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        private fun itemDelayedSelected(
            holder: OptionViewHolder,
            word: PoolIntoGapsModel.PoolIntoGapsWord
        ) {
            // The gap shows the placed option's text, decoded from Base64 and rendered as HTML.
            holder.show(ShowView.OPTION_TEXT)
            holder.optionTextView.text = HelperFunctions.setHtml(
                HelperFunctions.decodeBase64(
                    poolData?.answerList?.get(word.selectedPosition!!)
                        ?.text.orEmpty()
                )
            )
            if (poolData?.isLongPress == true) itemLongPress(word, holder)
            else {
                holder.optionTextView.setBackgroundResource(R.drawable.bg_paragraph_normal)
                holder.optionTextView.setTextColor(context.getColor(R.color.content_iap))
            }
            // Tag and both listeners are set here, so a filled gap can be moved by long press or
            // tapped as a move target.
            holder.optionTextView.tag = word.index
            holder.optionTextView.setOnClickListener(this@PoolIntoGapsCustomViewParagraph)
            holder.optionTextView.setOnLongClickListener(this@PoolIntoGapsCustomViewParagraph)
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        private fun itemLongPress(
            word: PoolIntoGapsModel.PoolIntoGapsWord,
            holder: OptionViewHolder
        ) {
            // In long-press mode the pressed gap gets the selected look and white text; every
            // other filled gap gets the long-select background and faded text.
            if (poolData?.positionLongPressed != word.index) {
                holder.optionTextView.setBackgroundResource(R.drawable.bg_pool_into_gaps_long_select)
                holder.optionTextView.setTextColor(Color.parseColor("#331A1A1A"))
            } else {
                holder.optionTextView.setBackgroundResource(R.drawable.bg_option_selected)
                holder.optionTextView.setTextColor(context.getColor(R.color.white_iap))
            }
        }

        private fun itemDelayedText(
            word: PoolIntoGapsModel.PoolIntoGapsWord,
            holder: OptionViewHolder
        ) {
            // Compares the stored texts before decoding: a match shows the sentence with the
            // correct answer inserted, otherwise the sentence with the chosen option inserted.
            if (word.text == poolData?.answerList
                    ?.get(word.selectedPosition!!)?.text
            ) {
                holder.show(ShowView.CORRECT_TEXT)
                holder.correctTextView.text = word.splitString
                    .replace(
                        oldValue = "[CIT_answer]answers[${word.index}][/CIT_answer]",
                        newValue = HelperFunctions.setHtml(HelperFunctions.decodeBase64(word.text))
                    )
            } else {
                holder.show(ShowView.WRONG_TEXT)
                holder.wrongTextView.text = word.splitString
                    .replace(
                        oldValue = "[CIT_answer]answers[${word.index}][/CIT_answer]",
                        newValue = HelperFunctions.setHtml(
                            HelperFunctions.decodeBase64(
                                poolData?.answerList?.get(word.selectedPosition!!)
                                    ?.text.orEmpty()
                            )
                        )
                    )
            }
        }

        private fun itemDelayedIcon(
            word: PoolIntoGapsModel.PoolIntoGapsWord,
            holder: OptionViewHolder
        ) {
            // Same correctness test as itemDelayedText, but shows only the decoded answer text in
            // the correct or wrong icon frame.
            if (word.text == poolData?.answerList
                    ?.get(word.selectedPosition!!)?.text
            ) {
                holder.show(ShowView.CORRECT_TEXT_ICON, HelperFunctions.decodeBase64(word.text))
            } else {
                holder.show(
                    ShowView.WRONG_TEXT_ICON,
                    HelperFunctions.decodeBase64(
                        poolData?.answerList?.get(word.selectedPosition!!)?.text
                            .orEmpty()
                    )
                )
            }
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        private fun itemNormal(holder: OptionViewHolder, word: PoolIntoGapsModel.PoolIntoGapsWord) {
            holder.show(ShowView.OPTION_IMAGE)
            holder.optionImageView.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected)
            holder.optionImageView.tag = word.index
            holder.optionImageView.setOnClickListener(this@PoolIntoGapsCustomViewParagraph)
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        private fun onBindViewInstant(
            word: PoolIntoGapsModel.PoolIntoGapsWord,
            holder: OptionViewHolder
        ) {
            // Once answered, the gap shows the full sentence with the correct answer, whichever
            // option was picked.
            if (word.isAnswered != null) {
                holder.show(ShowView.CORRECT_TEXT)
                holder.correctTextView.text = word.splitString
                    .replace(
                        oldValue = "[CIT_answer]answers[${word.index}][/CIT_answer]",
                        newValue = HelperFunctions.setHtml(HelperFunctions.decodeBase64(word.text))
                    )
            } else {
                // Only the gap last tapped shows a result, from checkCorrectAnswer on the selected
                // option and question; each other unanswered gap stays an empty slot.
                if (word.index == poolData?.positionQuestionSelected) {
                    val checkCorrectAnswer = poolData?.checkCorrectAnswer(
                        poolData?.positionOptionSelected ?: -1,
                        poolData?.positionQuestionSelected ?: -1
                    )
                    if (checkCorrectAnswer == true)
                        holder.show(ShowView.CORRECT_IMAGE)
                    else {
                        holder.show(ShowView.WRONG_IMAGE)
                    }
                } else {
                    holder.show(ShowView.OPTION_IMAGE)
                    holder.optionImageView.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected)
                }
            }
            // Set on every bind, answered gaps included; the image is hidden on answered gaps, so
            // they cannot be tapped.
            holder.optionImageView.tag = word.index
            holder.optionImageView.setOnClickListener(this@PoolIntoGapsCustomViewParagraph)
        }
    }

    /**
     * One entry per view in the gap layout that show() can make visible.
     */
    enum class ShowView {
        OPTION_IMAGE,
        CORRECT_IMAGE,
        WRONG_IMAGE,
        CORRECT_TEXT,
        WRONG_TEXT,
        OPTION_TEXT,
        CORRECT_TEXT_ICON,
        WRONG_TEXT_ICON
    }

    /**
     * Feedback modes; only INSTANT changes how gaps are bound.
     */
    enum class Type {
        DELAYED,
        INSTANT,
        NO_FEEDBACK
    }

    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder.
     */
    companion object {
        const val TEXT = 0
        const val OPTION = 1
    }
}
