/*
 * Renders a gap-fill question as a paragraph whose answer rows show text before and after a gap
 * with a drop-down of options, and reacts to a pick according to the view model's interaction
 * type. Binding wires each AnswerViewHolder to its GapFillWord's option list and to a
 * GapFillDropDownAdapter over that same list. Tapping the gap opens a ListPopupWindow, and a pick
 * sets selectedPosition. Depending on the type, the pick is either styled while a check or next
 * button is requested, or marked right or wrong with a sound and the answer revealed after 1500
 * ms. selectedPosition, isAnswerRevealed, isDisable and the last popup live on the outer view and
 * are shared by all holders and the adapter, and orientationChange dismisses a showing popup so
 * the holders' layout listeners can reopen it.
 */
package com.veldazo.sdk.interaction.multipleChoice.gapFill.view

import android.content.Context
import android.database.DataSetObserver
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.customView.mcOptions.MCOptionsView.AnswerOptions
import com.veldazo.sdk.interaction.multipleChoice.gapFill.model.GapFillModel.GapFillWord
import com.veldazo.sdk.interaction.multipleChoice.gapFill.viewModel.GapFillViewModel
import com.veldazo.sdk.interaction.multipleChoice.gapFill.viewModel.GapFillViewModel.InteractionType
import com.veldazo.sdk.utils.HelperFunctions

import kotlin.math.max
import kotlin.math.min

class GapFillCustomView : ExtendableGenericViewParagraph {

    /**
     * Runs the delayed result runnables posted by the instant modes; it is made with the
     * no-argument Handler constructor, so it posts to the looper of the thread that builds this
     * view.
     */
    val viewHandler = Handler()
    /**
     * Holds the last runnable posted to viewHandler, replaced on each instant pick.
     */
    var viewRunnable: Runnable? = null
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Once true, binding shows the answer text instead of the spinner, and the adapter shows right
     * or wrong icons on every option and disables all of them.
     */
    var isAnswerRevealed: Boolean = false
    /**
     * Index of the picked option in the gap's option list; it stays -1 until a pick, and
     * answerRelieve, onClickInstant and updateScore index the list with it, so they need a pick
     * first.
     */
    var selectedPosition = -1
    /**
     * Guards feedbackClosed so the drop-down reopens only the first time; nothing here sets it
     * back to false.
     */
    private var isFeedbackShow = false
    /**
     * Blocks the spinner's click while true; a pick sets it, and only the delayed path and a wrong
     * retry pick clear it again.
     */
    var isDisable = false
    /**
     * The popup most recently shown by any holder, kept so orientationChange can dismiss it.
     */
    var popupWindow: ListPopupWindow? = null
    /**
     * The holder last bound before reveal, or the first gap's holder after reveal; feedbackClosed
     * and onClickInstant act on it.
     */
    private var answerViewHolder: AnswerViewHolder? = null
    var viewModel: GapFillViewModel? = null
    /**
     * Set when orientationChange dismisses a showing popup; a holder's layout listener clears it
     * when it reopens the popup.
     */
    private var isShowingPopUp = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleRes
    )

    /**
     * Every custom row uses item_gap_fill_answer, whatever the view type.
     */
    override fun onCreateViewHolderCustomView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_gap_fill_answer, parent, false)
        return AnswerViewHolder(view)
    }

    override fun onBindViewHolderCustomView(
        holder: RecyclerView.ViewHolder,
        position: Int,
        item: CustomParagraphView.Word?,
    ) {
        val viewholder = holder as? AnswerViewHolder
        if (viewholder != null) {
            // Holders of another type and items that are not a GapFillWord are left unbound.
            val gapFillWord = item as? GapFillWord
            if (gapFillWord != null) {
                viewholder.objects = gapFillWord.list
                viewholder.word = gapFillWord
                // A new adapter is built on each bind over the same list object the holder keeps
                // in objects, so isSelected marks set through the holder show in the adapter; the
                // !! throws if the word has no list.
                viewholder.adapter = GapFillDropDownAdapter(context, gapFillWord.list!!)
                if (isAnswerRevealed) {
                    onBindViewRevealAnswer(gapFillWord, viewholder, holder as AnswerViewHolder)
                } else {
                    answerViewHolder = viewholder
                    (viewholder).beforeAfterText()
                }
            }
        }
    }

    /**
     * Shows the revealed answer on a bound row and makes the first gap's holder the
     * answerViewHolder; viewholder and holder are the same object here.
     */
    private fun onBindViewRevealAnswer(
        gapFillWord: GapFillWord,
        viewholder: AnswerViewHolder,
        holder: AnswerViewHolder,
    ) {
        // The popup is reopened only for the first gap of a delayed interaction whose feedback is not shown
        val showPopup: Boolean = if (gapFillWord.isFirst) {
            answerViewHolder = viewholder
            if (viewModel?.interactionType == InteractionType.DELAYED) {
                !(viewModel?.isFeedbackShow(selectedPosition) ?: false)
            } else {
                false
            }
        } else {
            false
        }
        holder.answerRelieve()
        // The popup is anchored on the whole row because answerRelieve has just hidden the
        // spinner.
        if (showPopup) holder.showDropDown(holder.itemView)
    }

    /**
     * Runs the instant result on answerViewHolder after disabling further picks; with no bound
     * holder only the flag changes.
     */
    fun onClickInstant() {
        isDisable = true
        answerViewHolder?.onClickInstant()
    }

    /**
     * For DELAYED only, reopens the drop-down on answerViewHolder's row the first time feedback is
     * closed; later calls do nothing because isFeedbackShow stays true.
     */
    fun feedbackClosed() {
        if (viewModel?.interactionType == InteractionType.DELAYED && !isFeedbackShow) {
            isFeedbackShow = true
            answerViewHolder?.let { viewholder ->
                viewholder.showDropDown(viewholder.itemView)
            }
        }
    }

    /**
     * Only a popup that is still showing gets dismissed and flagged; the layout listeners reopen
     * it after the next layout pass.
     */
    fun orientationChange() {
        if (popupWindow?.isShowing == true) {
            isShowingPopUp = true
            popupWindow?.dismiss()
        }
    }

    /**
     * Binds one answer row: the text before and after the gap, a ConstraintLayout acting as the
     * spinner that opens the drop-down, and the correct and wrong frames and texts for the result.
     */
    inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val correctFrameLayout: FrameLayout = itemView.findViewById(R.id.correctFrameLayout)
        private val wrongFrameLayout: FrameLayout = itemView.findViewById(R.id.wrongFrameLayout)
        private val spinner: ConstraintLayout = itemView.findViewById(R.id.spinner)
        private val spinnerTextView: TextView = itemView.findViewById(R.id.spinnerTextView)
        private val wrongTextView: TextView = itemView.findViewById(R.id.wrongTextView)
        private val correctTextView: TextView = itemView.findViewById(R.id.correctTextView)
        private val afterTextView: TextView = itemView.findViewById(R.id.afterTextView)
        private val beforeTextView: TextView = itemView.findViewById(R.id.beforeTextView)
        private val downArrow: ImageView = itemView.findViewById(R.id.downArrow)
        var context: Context = itemView.context
        /**
         * Each holder has its own player for the right or wrong sound.
         */
        val customMediaPlayer = CustomMediaPlayer()
        var adapter: GapFillDropDownAdapter? = null
        var objects: ArrayList<AnswerOptions>? = null
        /**
         * Anchor of this holder's last popup, which the layout listener uses to reopen it.
         */
        var dropDownHolderView: View? = null
        var word: GapFillWord? = null

        /**
         * Runs on every layout pass of the row, so the isShowingPopUp check keeps it idle except
         * right after orientationChange.
         */
        private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (isShowingPopUp) {
                if (isAnswerRevealed) {
                    isShowingPopUp = false
                    answerViewHolder?.let {
                        it.itemView?.let { view ->
                            showDropDown(view)
                        }
                    }
                }
                else dropDownHolderView?.let {
                    isShowingPopUp = false
                    showDropDown(it)
                }
            }
        }

        init {
            // Taps are ignored while isDisable is set, such as during the 1500 ms wait after an
            // instant pick.
            spinner.setOnClickListener {
                if (!isDisable) showDropDown()
            }
            // Every holder registers this listener while its row is attached. The first listener
            // that can reopen the popup clears isShowingPopUp, so only one popup is reopened. It
            // goes on the revealed holder's row, or otherwise on that holder's last anchor used.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    v.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
                }
            })
        }

        /**
         * Hides both result frames and the spinner, then shows the word's text in the correct or
         * the wrong TextView based on the picked option; a null or false isCorrect counts as
         * wrong.
         */
        fun answerRelieve() {
            correctFrameLayout.visibility = View.GONE
            wrongFrameLayout.visibility = View.GONE
            spinner.visibility = View.GONE
            if (objects?.get(selectedPosition)?.isCorrect == true) {
                correctTextView.text = word?.text
                correctTextView.visibility = View.VISIBLE
            } else {
                wrongTextView.text = word?.text
                wrongTextView.visibility = View.VISIBLE
            }
        }

        fun beforeAfterText() {
            // Splits the word's text on the gap marker: for "I [answer]0[/answer] home", data is
            // ["I ", " home"], shown before and after the gap. A null text hides both views.
            val data = word?.text?.split("[answer]0[/answer]")
            if (data != null) {
                beforeTextView.text = data[0]
                afterTextView.text = data[1]
            } else {
                beforeTextView.visibility = View.GONE
                afterTextView.visibility = View.GONE
            }
        }

        /**
         * Builds a fresh ListPopupWindow on every call, anchored on the given view (the spinner by
         * default), and records it in dropDownHolderView and in the outer popupWindow.
         */
        fun showDropDown(view: View = spinner) {
            dropDownHolderView = view
            val popupWindow = ListPopupWindow(context)
            popupWindow.setAdapter(adapter)
            popupWindow.anchorView = view
            // A pick disables the spinner before dismissing, stores the index and dispatches by
            // interaction type.
            popupWindow.setOnItemClickListener { _, _, position, _ ->
                isDisable = true
                popupWindow.dismiss()
                selectedPosition = position
                updateUIClicked()
            }
            // Width is the widest option row, at least the spinner width and at most the portrait
            // width. Options of 300 px, a spinner of 200 px and a portrait width of 1080 px give
            // 300; options of 1500 px give 1080; no options give the spinner width.
            popupWindow.setContentWidth(
                min(
                    max(adapter?.measureContentWidth() ?: 0, spinner.width),
                    HelperFunctions.getWidthPortrait(context)
                )
            )
            // Modal, so the popup takes touch and key input while it is shown.
            popupWindow.isModal = true
            popupWindow.show()
            // The list view exists only after show(), so it is configured here; it takes this
            // view's text direction and alignment.
            val listView: ListView? = popupWindow.listView
            listView?.let { it ->
                it.contentDescription = "listview"
                it.choiceMode = ListView.CHOICE_MODE_SINGLE
                it.textDirection = this@GapFillCustomView.textDirection
                it.textAlignment = this@GapFillCustomView.textAlignment
            }
            this@GapFillCustomView.popupWindow = popupWindow
        }

        private fun updateUIClicked() {
            // A null view model or any other type does nothing, which leaves isDisable set from
            // the pick.
            when (viewModel?.interactionType) {
                InteractionType.DELAYED, InteractionType.DELAYED_NO_FEEDBACK -> {
                    onClickDelayed()
                }

                InteractionType.INSTANT -> {
                    onClickInstant()
                }

                InteractionType.INSTANT_RETRY -> {
                    onClickInstantRetry()
                }

                else -> {

                }
            }
        }

        /**
         * Hides the spinner with INVISIBLE so the row keeps its size, plays the sound and shows
         * the right or wrong frame at once. After 1500 ms it shows feedback, reveals the answer,
         * calls notifyNonCustomItems and shows the next button. isDisable stays true, so no
         * further pick is taken.
         */
        fun onClickInstant() {
            spinner.visibility = View.INVISIBLE
            val isCorrect = objects?.get(selectedPosition)?.isCorrect == true
            playDingAudio(isCorrect)
            if (isCorrect) {
                correctFrameLayout.visibility = View.VISIBLE
            } else {
                wrongFrameLayout.visibility = View.VISIBLE
            }
            viewModel?.content?.answerCorrect = isCorrect
            viewRunnable = Runnable {
                viewModel?.showFeedback(selectedPosition)
                viewModel?.instantRelieveAnswer(selectedPosition)
                isAnswerRevealed = true
                notifyNonCustomItems()
                viewModel?.showNextButton()
            }
            viewHandler.postDelayed(viewRunnable!!, 1500)
        }

        /**
         * Keeps the spinner and shows the picked option with the selected colors and arrow.
         * DELAYED_NO_FEEDBACK goes straight to the next button and DELAYED to the check button,
         * and picks stay enabled so the choice can change.
         */
        private fun onClickDelayed() {
            downArrow.setImageResource(R.drawable.ic_arrow_drop_down_selected)
            spinner.background = context.getDrawable(
                R.drawable.bg_gap_fill_selected
            )
            spinnerTextView.setTextColor(context.getColor(R.color.gap_fill_selected_iap))
            spinnerTextView.text = objects?.get(selectedPosition)?.option
            if (viewModel?.interactionType == InteractionType.DELAYED_NO_FEEDBACK) {
                viewModel?.showNextButton()
            } else {
                viewModel?.showCheckButton()
            }
            isDisable = false
        }

        /**
         * Like onClickInstant, but marks the option isSelected so the adapter disables it and
         * shows its icon. After 1500 ms a correct pick reveals the answer, while a wrong one
         * brings the spinner back, clears the frames and re-enables picks. Feedback is shown only
         * when isFeedbackShow reports it for that option.
         */
        private fun onClickInstantRetry() {
            spinner.visibility = View.INVISIBLE
            val isCorrect = objects?.get(selectedPosition)?.isCorrect == true
            playDingAudio(isCorrect)
            if (isCorrect) {
                correctFrameLayout.visibility = View.VISIBLE
            } else {
                wrongFrameLayout.visibility = View.VISIBLE
            }
            viewModel?.content?.answerCorrect = isCorrect
            objects?.get(selectedPosition)?.isSelected = true
            viewRunnable = Runnable {
                if (viewModel?.isFeedbackShow(selectedPosition) == true) {
                    viewModel?.showFeedback(selectedPosition)
                }
                if (isCorrect) {
                    viewModel?.instantRelieveAnswer(selectedPosition)
                    isAnswerRevealed = true
                    notifyNonCustomItems()
                    viewModel?.showNextButton()
                } else {
                    spinner.visibility = View.VISIBLE
                    correctFrameLayout.visibility = View.GONE
                    wrongFrameLayout.visibility = View.GONE
                    isDisable = false
                }
            }
            viewHandler.postDelayed(viewRunnable!!, 1500)
        }

        /**
         * Plays correct_feedback or incorrect_feedback from res/raw with a listener that overrides
         * nothing.
         */
        private fun playDingAudio(correct: Boolean) {
            customMediaPlayer.playAudioInRawFolder(
                context,
                if (correct) R.raw.correct_feedback else R.raw.incorrect_feedback,
                object : CustomMediaPlayer.OnPlayerListener {},
            )
        }
    }

    /**
     * Recomputes answerCorrect from the view model's answer word rather than from a holder, using
     * the shared selectedPosition; a null list, a null entry or a false isCorrect counts as wrong.
     */
    fun updateScore() {
        viewModel?.content?.answerCorrect =
            viewModel?.content?.answerWord?.list?.get(selectedPosition)?.isCorrect == true
    }

    /**
     * Serves one gap's options to the popup list and styles each row by the shared
     * isAnswerRevealed flag and the interaction type.
     */
    inner class GapFillDropDownAdapter(context: Context, objects: ArrayList<AnswerOptions>) :
        ListAdapter, SpinnerAdapter {

        private val layoutInflater = LayoutInflater.from(context)
        private var objects = ArrayList<AnswerOptions>()

        init {
            this.objects = objects
        }

        /**
         * Inflates a new row on every call, ignoring any convertView, and fills in its option text
         * before styling it for the normal or the revealed state.
         */
        private fun getCustomView(position: Int, parent: ViewGroup?): View {
            val view = layoutInflater.inflate(R.layout.item_gap_fill_spinner, parent, false)
            view.findViewById<TextView>(R.id.text).text = objects[position].option
            if (!isAnswerRevealed) {
                getViewNormal(position, view)
            } else {
                getViewAnswerRelieve(view, position)
            }
            return view
        }

        /**
         * After reveal, every option gets a right or wrong icon by isCorrect, and the end view is
         * shown.
         */
        private fun getViewAnswerRelieve(
            view: View,
            position: Int,
        ) {
            view.findViewById<ImageView>(R.id.imageView).apply {
                visibility = View.VISIBLE
                setImageDrawable(
                    if (objects[position].isCorrect == true) {
                        this@GapFillCustomView.context.getDrawable(R.drawable.ic_right)
                    } else {
                        this@GapFillCustomView.context.getDrawable(R.drawable.ic_wrong)
                    }
                )
            }
            view.findViewById<ImageView>(R.id.end).visibility = View.VISIBLE
        }

        /**
         * Before reveal, only INSTANT_RETRY shows icons, and only on options already tried;
         * untried options keep an INVISIBLE icon so the texts stay aligned. Other types hide the
         * icon with GONE.
         */
        private fun getViewNormal(
            position: Int,
            view: View,
        ) {
            view.findViewById<ImageView>(R.id.imageView).apply {
                if (viewModel?.interactionType == InteractionType.INSTANT_RETRY) {
                    if (objects[position].isSelected == true) {
                        visibility = View.VISIBLE
                        setImageDrawable(
                            if (objects[position].isCorrect == true) {
                                this@GapFillCustomView.context.getDrawable(R.drawable.ic_right)
                            } else {
                                this@GapFillCustomView.context.getDrawable(R.drawable.ic_wrong)
                            }
                        )
                    } else {
                        visibility = View.INVISIBLE
                    }
                    view.findViewById<ImageView>(R.id.end).visibility = View.VISIBLE
                } else visibility = View.GONE
            }
        }

        /**
         * Observers are never kept or notified, so a popup that is already showing does not
         * refresh; each showDropDown builds a new popup that reads the current state.
         */
        override fun registerDataSetObserver(observer: DataSetObserver?) {

        }

        override fun unregisterDataSetObserver(observer: DataSetObserver?) {

        }

        /**
         * False makes the list check isEnabled row by row.
         */
        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        /**
         * Rows become unclickable after reveal and once an option is marked isSelected.
         */
        override fun isEnabled(position: Int): Boolean {
            return !isAnswerRevealed && objects[position].isSelected != true
        }

        override fun getCount(): Int {
            return objects.size
        }

        /**
         * Returns the option text, or an empty string when it is null.
         */
        override fun getItem(position: Int): Any {
            return objects[position].option ?: ""
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, parent)
        }

        override fun getItemViewType(position: Int): Int {
            return 1
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun isEmpty(): Boolean {
            return objects.isEmpty()
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return getCustomView(position, parent)
        }

        /**
         * Measures each row, built through getCustomView with unspecified size limits so it takes
         * its natural width, and returns the widest; an empty list gives 0.
         */
        fun measureContentWidth(): Int {
            val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            var maxItemWidth = 0
            var itemType = 0
            for (i in 0 until count) {
                val positionType = getItemViewType(i)
                if (positionType != itemType) {
                    itemType = positionType
                }

                val itemView: View? = getCustomView(i, null).apply {
                    measure(widthMeasureSpec, heightMeasureSpec)
                }

                maxItemWidth = max(maxItemWidth, itemView?.measuredWidth ?: 0)
            }
            return maxItemWidth
        }
    }
}
