/*
 * Shows an ordering-word exercise: a header, instruction and description media, a custom view
 * holding the question, and a collapsible bottom sheet listing word options. onViewCreated sets up
 * the header, the media views, the custom view and the bottom sheet in that order, then
 * loadCustomView loads description, instruction and question media one after another. The custom
 * view calls back through the OrderingWordFragmentCallback methods to show or hide the next and
 * check buttons and the bottom sheet. Shared state lives in the activity's viewModel:
 * optionSelectedPosition links the option list to the custom view, and isDisableClickAction and
 * isLongPressed block the bottom-sheet and option click handlers.
 */
package com.veldazo.sdk.interaction.ordering.orderingWord.view

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.NoScrollLinearLayoutManager
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.ordering.orderingWord.model.OrderingWordModel
import com.veldazo.sdk.utils.HelperFunctions.Companion.setHtml

class OrderingWordFragment : Fragment(), BaseGenericView.Callback,
    OrderingWordFragmentCallback, HeaderView.Callbacks, OrderingWordCustomView.Callback {

    /**
     * Taken lazily from the host activity, so the cast fails if the fragment sits in any other
     * activity, and the first access must come after the fragment is attached.
     */
    val viewModel by lazy { (activity as OrderingWordActivity).viewModel }

    /**
     * Built with context!!, so the first access must happen while the fragment is attached;
     * setBottomSheet in onViewCreated is the first place that touches it.
     */
    private val bottomSheetAdapter by lazy { BottomSheetAdapter(context!!) }

    /**
     * One instance is shared by the option list and by bottomExpand and bottomCollapse, which
     * switch its scrolling on and off.
     */
    private val noScrollLinearLayoutManager by lazy { NoScrollLinearLayoutManager(context, false) }

    /**
     * True after bottomExpand and false after bottomCollapse; toggleBottom and isBottomExpanded
     * read it.
     */
    private var isBottomExpand = false
    /**
     * This flag and isCheckButtonShowing make the show and hide methods act only on a real change,
     * so repeated callbacks don't restart the slide-in animation.
     */
    var isNextButtonShowing = false
    var isCheckButtonShowing = false
    /**
     * Never reset in this class, so the next button can advance the exercise at most once per
     * fragment instance.
     */
    private var isNextButtonClicked = false
    val handler = Handler()
    var runnable: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_ordering_word, container, false)

    /**
     * Each view receives its data and callbacks before loadCustomView asks it to load, and the
     * bottom sheet is wired last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeader()
        setInstructionDescription()
        setOrderingWorCustomView()
        loadCustomView()

        setBottomSheet()
    }

    fun setHeader() {
        // The header's own instructions text is hidden, and totalAnswerSize shows the number of
        // answers, for example "4" for four answers.
        requireView().findViewById<HeaderView>(R.id.headerView).findViewById<TextView>(R.id.instructions).visibility = View.GONE
        requireView().findViewById<HeaderView>(R.id.headerView).findViewById<TextView>(R.id.contentId).text = viewModel.contentId
        requireView().findViewById<HeaderView>(R.id.headerView).setTitle(viewModel.title)
        requireView().findViewById<HeaderView>(R.id.headerView).setCallback(this)
        requireView().findViewById<HeaderView>(R.id.headerView).setPagination(viewModel.pagination)
        requireView().findViewById<TextView>(R.id.totalAnswerSize).text = viewModel.content.answers.size.toString()

    }

    private fun setInstructionDescription() {
        // Both media views get the same setup: font size 14, this fragment as callback for
        // playCompleted and internetError, retry count -1, and then their data.
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setFontSize(14f)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setFontSize(14f)

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setCallback(this)

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setRetryCount(-1)

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setData(viewModel.instruction, viewModel.instructionMedia, viewModel.subType)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setData(viewModel.description, viewModel.descriptionMedia, viewModel.subType)

        // A view is hidden only when its text is empty, even if media was passed to setData.
        if (viewModel.instruction.length == 0) requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).visibility = View.GONE
        if (viewModel.description.length == 0) requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).visibility = View.GONE

    }

    private fun setOrderingWorCustomView() {
        // The custom view gets this fragment as both its media callback and its
        // orderingWordCallback, and it gets the shared viewModel before setData is called.
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).setRetryCount(-1)
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).setCallback(this)
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).orderingWordCallback = this
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).setFontSize(14.0f)
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).viewModel = viewModel
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).setData(viewModel.content.question, viewModel.content.questionMedia, viewModel.subType)
    }


    private fun setBottomSheet() {
        // Clicks are ignored while the viewModel reports a disabled click action or an active long
        // press, so the sheet can't toggle mid-drag.
        val toggleListener = View.OnClickListener {
            if (!viewModel.isDisableClickAction && !viewModel.isLongPressed)
                toggleBottom()
        }

        // Swallows clicks on the card itself
        requireView().findViewById<CardView>(R.id.choicesCard).setOnClickListener {

        }

        // This view only expands the sheet. bottomCollapse makes it visible and bottomExpand hides
        // it, so it catches taps only while the sheet is collapsed.
        requireView().findViewById<View>(R.id.bottomDummyView).setOnClickListener {
            if (!viewModel.isDisableClickAction && !viewModel.isLongPressed)
                bottomExpand()
        }

        requireView().findViewById<ImageView>(R.id.choiceImage).setOnClickListener(toggleListener)
        requireView().findViewById<LinearLayout>(R.id.choiceContainer).setOnClickListener(toggleListener)
        requireView().findViewById<TextView>(R.id.choiceTitle).setOnClickListener(toggleListener)

        // The list uses the shared layout manager so that collapse can stop it from scrolling.
        requireView().findViewById<RecyclerView>(R.id.choiceList).layoutManager = noScrollLinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.choiceList).adapter = bottomSheetAdapter

        requireView().findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener {
            // The flag and isClickable = false together block a second tap before viewModel.next()
            // runs. setAnswer receives true only when isAnyAnswerWrong reports no wrong answer.
            if (!isNextButtonClicked) {
                isNextButtonClicked = true
                viewModel.content.setAnswer(!viewModel.isAnyAnswerWrong())
                requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
                viewModel.next()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.checkButton).setOnClickListener {
            // The check layout is hidden at once, but isCheckButtonShowing stays true, so a later
            // showCheckButton does nothing until hideCheckButton has run.
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.GONE
            requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord)
                .revealAnswerDelayed()
        }

    }

    override fun onPause() {
        //pause playing media
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        CurrentlyPlaying.onResume()
        super.onResume()
    }

    override fun onDestroyView() {
        CurrentlyPlaying.onDestroy()
        // This runs before super.onDestroyView, while requireView still returns the view, so the
        // custom view can be told to stop its download.
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord).stopDownload()
        super.onDestroyView()
    }

    // Loads description, then instruction, then the ordering word media in sequence
    internal fun loadCustomView() {
        // Each load starts only from the previous one's success callback: description, then
        // instruction, then the ordering view, which is looked up as a BaseGenericView. Any
        // internet or API failure shows a snackbar whose retry restarts from the description, even
        // if earlier steps had succeeded. The last success does nothing.
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).loadContent({
            requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).loadContent({
                requireView().findViewById<BaseGenericView>(R.id.customMediaOrderingWord).loadContent(
                    { },
                    { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                    { showError(CustomSnackbar.Type.API) { loadCustomView() } }
                )
            }, { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } }
            , { showError(CustomSnackbar.Type.API) { loadCustomView() } })

        }, { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } }
        , { showError(CustomSnackbar.Type.API) { loadCustomView() } })


    }

    private fun refreshAnswer() {
        // Called after optionSelectedPosition changes so the custom view redraws its items against
        // the new selection.
        requireView().findViewById<OrderingWordCustomView>(R.id.customMediaOrderingWord)
            .notifyNonCustomItems()
    }

    private fun toggleBottom() {
        // Picks the opposite of the current state, based on isBottomExpand.
        if (isBottomExpand) bottomCollapse()
        else bottomExpand()
    }

    private fun bottomExpand() {
        // The selected word index is mapped to its row in options. -1 means nothing is selected.
        // Clamping to 0 scrolls to the first item.
        val selectedRow = viewModel.content.options.indexOfFirst {
            (it as? OrderingWordModel.OrderingWordCustomWords)?.index == viewModel.optionSelectedPosition
        }
        // Example: options with indexes [5, 3, 1] and optionSelectedPosition 3 give selectedRow 1.
        // With no match, -1 is clamped to 0.
        requireView().findViewById<RecyclerView>(R.id.choiceList).smoothScrollToPosition(Math.max(selectedRow, 0))
        // Scrolling is enabled and isDisable is cleared before the rebind, so enable() gives rows
        // the ripple foreground and onClick accepts taps.
        noScrollLinearLayoutManager.enableScrolling()
        bottomSheetAdapter.isDisable = false
        bottomSheetAdapter.notifyDataSetChanged()
        requireView().findViewById<View>(R.id.bottomDummyView).visibility = View.GONE
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))
        // Pinning the card's top to the parent's top opens the sheet over the whole layout.
        // bottomCollapse moves it back to optionViewHeight.
        constraintSet.connect(
            requireView().findViewById<CardView>(R.id.choicesCard).id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))
        isBottomExpand = true
        // The icon shows the action the next toggle will take, which is collapse while expanded.
        requireView().findViewById<ImageView>(R.id.choiceImage).setImageDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.ic_collapse_black_24dp
            )
        )
    }

    private fun bottomCollapse() {
        // isDisable is set before notifyDataSetChanged so the rebound rows lose their ripple and
        // onClick ignores taps while collapsed.
        bottomSheetAdapter.isDisable = true
        requireView().findViewById<View>(R.id.bottomDummyView).visibility = View.VISIBLE
        bottomSheetAdapter.notifyDataSetChanged()
        noScrollLinearLayoutManager.disableScrolling()
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))
        // Collapsing pins the card's top to optionViewHeight's top, which sets the visible height
        // of the collapsed sheet.
        constraintSet.connect(
            requireView().findViewById<CardView>(R.id.choicesCard).id,
            ConstraintSet.TOP,
            requireView().findViewById<View>(R.id.optionViewHeight).id,
            ConstraintSet.TOP,
            0
        )
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))
        isBottomExpand = false
        requireView().findViewById<ImageView>(R.id.choiceImage).setImageDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.ic_expand_black_24dp
            )
        )

    }

    /**
     * Only logs; finishing playback changes no state here.
     */
    override fun playCompleted() {
        Log.i(TAG, "play completed")

    }

    /**
     * An internet error from any media view reruns the whole loadCustomView chain on retry.
     */
    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET) {
            loadCustomView()
        }
    }

    /**
     * The snackbar is attached to the activity's rootLayout, so this also needs an
     * OrderingWordActivity host. The callback is passed to CustomSnackbar, which decides when to
     * run it.
     */
    internal fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        CustomSnackbar.make(
            (activity as OrderingWordActivity).findViewById<CoordinatorLayout>(R.id.rootLayout),
            type,
            { callback() }
        ).show()
    }

    override fun closeInteractions() {
        // Does nothing if the fragment is no longer attached to an activity.
        activity?.finish()
    }

    override fun isBottomExpanded(): Boolean {
        // Lets the custom view ask for the sheet state before choosing what to do.
        return isBottomExpand
    }

    override fun hideBottom() {
        // Collapses without checking isBottomExpand, so calling it while already collapsed just
        // rebinds and reapplies the same constraints.
        bottomCollapse()
    }

    override fun resetBottomSheet() {
        // Rebinds every row so the option states reflect changes the custom view made to the
        // viewModel.
        bottomSheetAdapter.notifyDataSetChanged()
    }

    override fun showNext() {
        showNextButton()
    }

    override fun showCheck() {
        showCheckButton()
    }

    override fun hideNext() {
        hideNextButton()
    }

    override fun hideCheck() {
        hideCheckButton()
    }

    override fun hideBottomSheet() {
        // Hides both the space reserved for the sheet and its scroll area. showBottomSheet
        // reverses both.
        requireView().findViewById<View>(R.id.optionViewHeight).visibility = View.GONE
        requireView().findViewById<View>(R.id.optionViewScroll).visibility = View.GONE

    }

    override fun showBottomSheet() {
        requireView().findViewById<View>(R.id.optionViewHeight).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.optionViewScroll).visibility = View.VISIBLE
    }

    /**
     * The layout is made INVISIBLE before the animation and VISIBLE when it starts. The button
     * becomes clickable only at the end, so a tap during the slide is ignored.
     */
    fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility =
                View.INVISIBLE
            val nextButtonShowAnimation =
                AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            nextButtonShowAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility =
                        View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    // The end callback uses view?. because the view may be gone by the time the
                    // animation finishes.
                    view?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable =
                        true
                    view?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.isEnabled = true
                    view?.findViewById<View>(R.id.bottomViewScroll)?.visibility =
                        View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout)
                .startAnimation(nextButtonShowAnimation)
        }
    }

    fun hideNextButton() {
        // Hiding has no animation: the button stops taking clicks and both layouts are removed at
        // once.
        if (isNextButtonShowing) {
            view?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable =
                false
            view?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.visibility =
                View.GONE
            view?.findViewById<View>(R.id.bottomViewScroll)?.visibility =
                View.GONE
            isNextButtonShowing = false
        }
    }

    fun showCheckButton() {
        // Works like showNextButton, but for the check button layout.
        if (!isCheckButtonShowing) {
            isCheckButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility =
                View.INVISIBLE
            val checkButton = requireView().findViewById<FrameLayout>(R.id.checkButtonLayout)
            val checkButtonShowAnimation =
                AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            checkButtonShowAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility =
                        View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    view?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable =
                        true
                    view?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.isEnabled =
                        true
                    view?.findViewById<View>(R.id.bottomViewScroll)?.visibility =
                        View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            checkButton.startAnimation(checkButtonShowAnimation)
        }
    }

    fun hideCheckButton() {
        // Works like hideNextButton. This is the only place that clears isCheckButtonShowing.
        if (isCheckButtonShowing) {
            view?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable =
                false
            view?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.visibility =
                View.GONE
            view?.findViewById<View>(R.id.bottomViewScroll)?.visibility =
                View.GONE
            isCheckButtonShowing = false
        }
    }

    /**
     * Lists viewModel.content.options. isDisable starts true to match the sheet's collapsed
     * starting state, and bottomExpand and bottomCollapse flip it.
     */
    inner class BottomSheetAdapter(val context: Context) :
        RecyclerView.Adapter<BottomSheetAdapter.CustomViewHolder>() {
        val inflater = LayoutInflater.from(context)
        var isDisable = true
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
            return CustomViewHolder(
                inflater.inflate(
                    R.layout.item_ordering_paragraph_movable,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            // Reads the options list on every call, so the count follows the viewModel without
            // being copied.
            return viewModel.content.options.size
        }

        override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
            val word: OrderingWordModel.OrderingWordCustomWords =
                viewModel.content.options[position]
            // The option text is rendered as HTML. The word's index is stored as the tag, and
            // onClick reads it back.
            holder.textView.text = word.text.setHtml()
            holder.textView.contentDescription = "option" + word.index
            holder.textView.tag = word.index
            // The order sets priority: the currently picked word shows as selected even if it is
            // already used, then used words are disabled. Example: optionSelectedPosition 2 makes
            // word 2 selected, and a word with isSelected true and index 4 is disabled.
            when {
                word.index == viewModel.optionSelectedPosition -> holder.selected()
                word.isSelected -> holder.disable()
                else -> holder.enable()
            }
        }

        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {

            /**
             * The click is handled on the text view, not the whole row.
             */
            val textView =
                itemView.findViewById<TextView>(R.id.text)

            init {
                textView.setOnClickListener(this)
            }

            fun selected() {
                textView.setBackgroundResource(R.drawable.bg_option_selected)
                textView.setTextColor(context.getColor(R.color.white_iap))
                textView.foreground = context.getDrawable(R.drawable.bg_empty)


            }

            /**
             * The ripple foreground appears only while the adapter is enabled, which is while the
             * sheet is expanded.
             */
            fun enable() {
                textView.setBackgroundResource(R.drawable.bg_option_border)
                textView.setTextColor(context.getColor(R.color.content_iap))

                textView.foreground = if (isDisable)
                    context.getDrawable(R.drawable.bg_empty)
                else
                    context.getDrawable(R.drawable.ripple_white)

            }

            fun disable() {
                textView.setBackgroundResource(R.drawable.bg_option_wrong_unselected)
                textView.setTextColor(context.getColor(R.color.text_match_response_disable_iap))
                textView.foreground = context.getDrawable(R.drawable.bg_empty)
            }

            override fun onClick(v: View?) {
                // The tag holds the word index, which is used to read answers and to set
                // optionSelectedPosition. Tapping the picked word again clears the pick to -1 and
                // keeps the sheet open. Tapping another unused word picks it and collapses the
                // sheet. Either way the custom view is refreshed. Example: with 3 picked, tapping
                // 3 gives -1, and tapping 1 gives 1 and collapses.
                if (!viewModel.isDisableClickAction && !viewModel.isLongPressed && !isDisable) {
                    (v?.tag as? Int)?.let { position ->
                        if (!viewModel.content.answers[position].isSelected) {
                            if (viewModel.optionSelectedPosition == position) {
                                viewModel.optionSelectedPosition = -1
                                bottomSheetAdapter.notifyDataSetChanged()
                            } else {
                                viewModel.optionSelectedPosition = position
                                bottomSheetAdapter.notifyDataSetChanged()
                                bottomCollapse()
                            }
                            refreshAnswer()
                        }
                    }
                }
            }

        }

    }

    /**
     * Log tag for playCompleted, taken from the class's simple name.
     */
    private val TAG: String = OrderingWordFragment::class.java.simpleName

}
