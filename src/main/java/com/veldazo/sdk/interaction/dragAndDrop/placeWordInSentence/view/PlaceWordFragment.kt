/*
 * Runs one place-the-word-in-a-sentence screen. It shows a header, instruction and description
 * media, a PlaceWordCustomView holding the sentence, and a bottom choices card whose RecyclerView
 * lists the view model's options. onViewCreated wires every view, then loadCustomView loads the
 * three media views one after another. Any load failure offers a snackbar retry that restarts the
 * whole chain. Choosing a row writes optionSelectedPosition on the shared PlaceWordViewModel,
 * collapses the card and flips the sentence view's showOption. The sentence view drives the check
 * and next buttons and the card through the callback overrides. The fragment must be hosted by a
 * PlaceWordActivity, because the view model and the snackbar root are both taken from it.
 */
package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.view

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
import com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.viewModel.PlaceWordViewModel
import com.veldazo.sdk.utils.HelperFunctions

class PlaceWordFragment : Fragment(), HeaderView.Callbacks, BaseGenericView.Callback, PlaceWordFragmentCallback, PlaceWordCustomView.Callback {

    /**
     * Cast on first access, so the fragment must be attached to a PlaceWordActivity by then. This
     * one instance is also handed to the sentence view in setPlaceWordCustomView, so both read and
     * write the same selection state.
     */
    val viewModel: PlaceWordViewModel by lazy {
        (activity as PlaceWordActivity).viewModel
    }
    /**
     * True while the choices card's top is pinned to the parent's top. Only bottomExpand and
     * bottomCollapse write it.
     */
    private var isBottomExpand = false
    /**
     * Set on the first tap of the next button and never cleared here, so viewModel.next() runs at
     * most once per fragment instance.
     */
    private var isNextButtonClicked = false
    /**
     * Keeps showNextButton and hideNextButton idempotent, so the slide-up animation plays only on
     * the first show after a hide.
     */
    private var isNextButtonShowing = false
    private var isCheckButtonShowing = false
    private val TAG = PlaceWordFragment::class.java.simpleName
    /**
     * Lazy because a context exists only once the fragment is attached. The !! throws if this is
     * first read while detached.
     */
    val bottomSheetAdapter: BottomSheetAdapter by lazy {
        BottomSheetAdapter(context!!)
    }
    /**
     * bottomExpand and bottomCollapse switch scrolling on and off, so the option list scrolls only
     * while the card is expanded.
     */
    private val llm: NoScrollLinearLayoutManager by lazy {
        NoScrollLinearLayoutManager(context, false)
    }
    val handler = Handler()
    var runnable: Runnable? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_place_word, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? PlaceWordActivity)?.setPlaceWordFragmentCallback(this)
        // Each view gets its data here before loadCustomView below asks it to load content.
        setHeader()
        setInstructionDescription()
        setPlaceWordCustomView()

        // load the custom view media
        loadCustomView()

        // Shared by the card header's image, container and title. Taps are ignored while the view
        // model blocks clicks or the sentence view reports a long press, so a drag does not also
        // toggle the card.
        val onClickListener = View.OnClickListener {
            if (!viewModel.isDisableClickAction) {
                if (!view.findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).isLongPressed) {
                    toggleBottom()
                }
            }
        }

        // With distractors present, the height placeholder and the scroll area both get the fixed
        // place_word_bottom_height dimension. Without distractors they keep their layout heights.
        if (viewModel.content.distractor.isNotEmpty()) {
            var layoutParams = view.findViewById<View>(R.id.optionViewHeight).layoutParams
            layoutParams.height = context!!.resources.getDimensionPixelSize(R.dimen.place_word_bottom_height)
            layoutParams = view.findViewById<View>(R.id.optionViewScroll).layoutParams
            layoutParams.height = context!!.resources.getDimensionPixelSize(R.dimen.place_word_bottom_height)
        }

        // Setting a listener makes the card clickable, so taps on its empty areas are consumed
        // rather than reaching views beneath it.
        view.findViewById<CardView>(R.id.choicesCard).setOnClickListener {
            // intentionally empty
        }
        // This view covers the collapsed area and can only expand the card; bottomExpand hides it,
        // so it is never there to be tapped while the card is expanded.
        view.findViewById<View>(R.id.bottomDummyView).setOnClickListener {
            if (!viewModel.isDisableClickAction) {
                if (!view.findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).isLongPressed) {
                    bottomExpand()
                }
            }
        }
        view.findViewById<ImageView>(R.id.choiceImage).setOnClickListener(onClickListener)
        view.findViewById<LinearLayout>(R.id.choiceContainer).setOnClickListener(onClickListener)
        view.findViewById<TextView>(R.id.choiceTitle).setOnClickListener(onClickListener)

        // Rows are bound from viewModel.content.options by the adapter below.
        view.findViewById<RecyclerView>(R.id.choiceList).layoutManager = llm
        view.findViewById<RecyclerView>(R.id.choiceList).adapter = bottomSheetAdapter


        // The first tap makes the FAB unclickable and advances. A later showNextButton animation
        // can make it clickable again, but isNextButtonClicked still blocks a second next().
        view.findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener {
            if (!isNextButtonClicked) {
                isNextButtonClicked = true
                view.findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
                viewModel.next()
            }
        }
        // The check layout is hidden at once, while isCheckButtonShowing stays true, so later
        // showCheckButton calls do nothing.
        view.findViewById<FloatingActionButton>(R.id.checkButton).setOnClickListener {
            view.findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.GONE
            view.findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).revealAnswer()
        }
    }


    /**
     * Used by header taps, by hideBottom and by deselecting a row. Which way it goes depends only
     * on isBottomExpand.
     */
    private fun toggleBottom() {
        if (isBottomExpand) {
            bottomCollapse()
        } else {
            bottomExpand()
        }
    }


    /**
     * Enables scrolling and row taps, then rebinds the rows so enabled rows get the ripple
     * foreground. Reconnects the card's top to the parent's top and swaps the icon to collapse.
     */
    private fun bottomExpand() {
        llm.enableScrolling()
        bottomSheetAdapter.isDisable = false
        bottomSheetAdapter.notifyDataSetChanged()
        requireView().findViewById<View>(R.id.bottomDummyView).visibility = View.GONE
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))
        // The collapsed state (see bottomCollapse) ties the card's top to optionViewHeight's top;
        // here it moves to the parent's top, so the card grows upward.
        constraintSet.connect(requireView().findViewById<CardView>(R.id.choicesCard).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))

        isBottomExpand = true
        requireView().findViewById<ImageView>(R.id.choiceImage).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_collapse_black_24dp))
    }

    /**
     * The adapter is disabled before the rebind, so enable() draws rows with the empty foreground
     * instead of the ripple. The dummy view returns to catch taps on the collapsed area.
     */
    private fun bottomCollapse() {
        bottomSheetAdapter.isDisable = true
        requireView().findViewById<View>(R.id.bottomDummyView).visibility = View.VISIBLE
        bottomSheetAdapter.notifyDataSetChanged()
        llm.disableScrolling()
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))
        // Puts the card's top back on optionViewHeight's top, which returns it to its collapsed
        // height.
        constraintSet.connect(requireView().findViewById<CardView>(R.id.choicesCard).id, ConstraintSet.TOP, requireView().findViewById<View>(R.id.optionViewHeight).id, ConstraintSet.TOP, 0)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.parentConstraintLayout))

        isBottomExpand = false
        requireView().findViewById<ImageView>(R.id.choiceImage).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_expand_black_24dp))
    }


    /**
     * Called after a row is chosen, so the sentence view can show the chosen option.
     */
    fun optionSelected() {
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).showOption = true
    }

    /**
     * Clears showOption only when no option is disabled (optionDisablePosition is -1). With a
     * disabled index set, showOption keeps whatever value it had.
     */
    fun optionDeselect() {
        if (viewModel.optionDisablePosition != -1) {
            //skip
        } else {
            requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).showOption = false
        }
    }

    /**
     * The header's own instructions text is hidden, because instructions are shown by
     * customMediaInstruction instead. Title, pagination and content id come from the view model.
     */
    private fun setHeader() {
        requireView().findViewById<HeaderView>(R.id.headerView).findViewById<TextView>(R.id.instructions).visibility = View.GONE
        requireView().findViewById<HeaderView>(R.id.headerView).setCallback(this)
        requireView().findViewById<HeaderView>(R.id.headerView).setTitle(viewModel.title)
        requireView().findViewById<HeaderView>(R.id.headerView).setPagination(viewModel.pagination)
        requireView().findViewById<HeaderView>(R.id.headerView).findViewById<TextView>(R.id.contentId).text = viewModel.contentId

    }

    /**
     * Both media views get font size 14, this fragment as callback, and their data from the view
     * model. An empty text only hides its view; setData still runs for it and loadCustomView still
     * loads it.
     */
    private fun setInstructionDescription() {
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setFontSize(14f)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setFontSize(14f)

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setRetryCount(-1)

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setData(viewModel.instruction, viewModel.instructionMedia, viewModel.subType)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setData(viewModel.description, viewModel.descriptionMedia, viewModel.subType)

        if (viewModel.instruction.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).visibility = View.GONE
        }

        if (viewModel.description.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).visibility = View.GONE
        }
    }

    /**
     * The sentence view receives this fragment twice: as its BaseGenericView callback and as
     * placeWordCallback. It also gets the shared view model before setData.
     */
    private fun setPlaceWordCustomView() {
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).setRetryCount(-1)
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).setCallback(this)
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).placeWordCallback = this
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).setFontSize(14f)
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).viewModel = viewModel
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).setData(viewModel.content.question, viewModel.content.questionMedia, viewModel.subType)
    }


    /**
     * Loads in a fixed chain: description, then instruction on success, then the sentence view.
     * Each failure shows an INTERNET or API snackbar whose action calls loadCustomView again. For
     * example, if the instruction fails with an internet error, the retry reloads the description
     * first, then the instruction and the sentence view.
     */
    fun loadCustomView() {
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).loadContent(
                {
                    requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).loadContent(
                            {
                                requireView().findViewById<BaseGenericView>(R.id.customMediaPlaceWord).loadContent(
                                        {},
                                        { showError(CustomSnackbar.Type.INTERNET, { loadCustomView() }) },
                                        { showError(CustomSnackbar.Type.API, { loadCustomView() }) }
                                )
                            },
                            { showError(CustomSnackbar.Type.INTERNET, { loadCustomView() }) },
                            { showError(CustomSnackbar.Type.API, { loadCustomView() }) }
                    )
                },
                { showError(CustomSnackbar.Type.INTERNET, { loadCustomView() }) },
                { showError(CustomSnackbar.Type.API, { loadCustomView() }) }
        )
    }


    /**
     * Media playback is paused or resumed through CurrentlyPlaying before the superclass callback
     * runs.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        CurrentlyPlaying.onResume()
        super.onResume()
    }

    /**
     * The fragment's view still exists during onDestroyView, so requireView works here. Playback
     * and the sentence view's download are stopped before super tears the view down.
     */
    override fun onDestroyView() {
        CurrentlyPlaying.onDestroy()
        requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).stopDownload()
        super.onDestroyView()
    }


    /**
     * Anchored on the activity's rootLayout, so the host must be a PlaceWordActivity. The callback
     * is passed to CustomSnackbar, which decides when to invoke it.
     */
    fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        val snackBar = CustomSnackbar.make((activity as PlaceWordActivity).findViewById<CoordinatorLayout>(R.id.rootLayout), type, { callback() })
        snackBar.show()
    }

    override fun closeInteractions() {
        activity?.finish()
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    /**
     * Shows the INTERNET snackbar with an empty action, so nothing is retried from here.
     */
    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET, {})
    }

    override fun isBottomExpanded(): Boolean {
        return isBottomExpand
    }

    /**
     * Toggles rather than collapses, so calling it while the card is collapsed expands it. Callers
     * can check isBottomExpanded first.
     */
    override fun hideBottom() {
        toggleBottom()
    }

    /**
     * Rebinds every row, so each one redraws from the view model's current selected and disabled
     * positions.
     */
    override fun resetBottomSheet() {
        bottomSheetAdapter.notifyDataSetChanged()
    }

    override fun showCheck() {
        showCheckButton()
    }

    override fun showNext() {
        showNextButton()
    }

    /**
     * Hides only the placeholder and the scroll area; the choices card and isBottomExpand are left
     * as they are.
     */
    override fun hideBottomSheet() {
        requireView().findViewById<View>(R.id.optionViewHeight).visibility = View.GONE
        requireView().findViewById<View>(R.id.optionViewScroll).visibility = View.GONE
    }

    /**
     * Each row shows an option's text, base64-decoded and then rendered as HTML. The row's tag
     * holds option.index rather than the adapter position, and the click handler compares that
     * index with the view model's positions.
     */
    inner class BottomSheetAdapter(val context: Context) : RecyclerView.Adapter<BottomSheetAdapter.CustomViewHolder>() {
        /**
         * Starts true, matching the collapsed start. While true, a row tap only expands the card,
         * and enabled rows get no ripple.
         */
        var isDisable = true
        val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
            val view = inflater.inflate(R.layout.item_ordering_paragraph_movable, parent, false)
            return CustomViewHolder(view)
        }

        override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
            val option = viewModel.content.options[position]
            holder.textView.text = HelperFunctions.setHtml(HelperFunctions.decodeBase64(option.text))
            holder.textView.contentDescription = option.desc
            holder.textView.tag = option.index
            // Disabled wins over selected: if index 2 is both optionDisablePosition and
            // optionSelectedPosition, the row draws as disabled.
            if (viewModel.optionDisablePosition == option.index) {
                holder.disable()
            } else if (viewModel.optionSelectedPosition == option.index) {
                holder.selected()
            } else {
                holder.enable()
            }

        }

        override fun getItemCount(): Int {
            return viewModel.content.options.size
        }


        /**
         * Draws the selected, enabled or disabled look for one row and handles taps on its text.
         */
        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val textView: TextView

            init {
                textView = itemView.findViewById(R.id.text)
                textView.setOnClickListener(this)
            }

            fun selected() {
                textView.setBackgroundResource(R.drawable.bg_option_selected)
                textView.setTextColor(this@BottomSheetAdapter.context.getColor(R.color.white_iap))
                textView.setForeground(this@BottomSheetAdapter.context.getDrawable(R.drawable.bg_empty))
            }

            /**
             * The ripple foreground is used only while the adapter accepts taps, that is, while
             * the card is expanded.
             */
            fun enable() {
                textView.setBackgroundResource(R.drawable.bg_option_border)
                textView.setTextColor(this@BottomSheetAdapter.context.getColor(R.color.content_iap))
                if (this@BottomSheetAdapter.isDisable) {
                    textView.setForeground(this@BottomSheetAdapter.context.getDrawable(R.drawable.bg_empty))
                } else {
                    textView.setForeground(this@BottomSheetAdapter.context.getDrawable(R.drawable.ripple_white))
                }
            }

            fun disable() {
                textView.setBackgroundResource(R.drawable.bg_option_wrong_unselected)
                textView.setTextColor(this@BottomSheetAdapter.context.getColor(R.color.text_match_response_disable_iap))
                textView.setForeground(this@BottomSheetAdapter.context.getDrawable(R.drawable.bg_empty))
            }

            /**
             * Works through blocked clicks, a long press, collapsed, then expanded. While
             * collapsed, a tap only expands the card. While expanded, tapping the disabled index
             * or a row without an Int tag does nothing. Tapping the selected index clears it to
             * -1, toggles the card (collapsing it, since it was expanded) and calls
             * optionDeselect. Tapping any other index selects it and collapses the card. Example:
             * selected 1, tap 3, selection becomes 3 and the card collapses.
             */
            override fun onClick(v: View?) {
                if (!viewModel.isDisableClickAction) {
                    // The tag was set to option.index in onBindViewHolder. If it is not an Int,
                    // as? gives null and the tap is ignored below.
                    val posTag = v?.tag as? Int
                    if (!requireView().findViewById<PlaceWordCustomView>(R.id.customMediaPlaceWord).isLongPressed) {
                        if (!this@BottomSheetAdapter.isDisable) {
                            if(posTag != null){
                                //if not equal to the disabled position
                                if (posTag != viewModel.optionDisablePosition) {
                                    // Locks the rows right away so a second tap cannot act before
                                    // the collapse. In the deselect branch, bottomCollapse sets it
                                    // true again anyway.
                                    this@BottomSheetAdapter.isDisable = true
                                    if (viewModel.optionSelectedPosition == posTag) {
                                        viewModel.optionSelectedPosition = -1
                                        bottomSheetAdapter.notifyDataSetChanged()
                                        toggleBottom()
                                        optionDeselect()
                                    } else {
                                        viewModel.optionSelectedPosition = posTag
                                        bottomSheetAdapter.notifyDataSetChanged()
                                        optionSelected()
                                        bottomCollapse()

                                    }
                                }
                            }
                        } else {
                            if (!isBottomExpand) {
                                bottomExpand()
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * The layout is set INVISIBLE first and made VISIBLE when the slide-up starts. The FAB becomes
     * clickable and bottomViewScroll appears only once the animation ends.
     */
    fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.INVISIBLE

            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Make FAB visible
                    requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.VISIBLE
                }

                // view?. lets this callback do nothing if the fragment's view is gone by the time
                // the animation ends.
                override fun onAnimationEnd(animation: Animation) {
                    // Make FAB clickable after animation
                    view?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable = true
                    view?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.isEnabled = true
                    view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE

                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).startAnimation(animation)

        }
    }


    /**
     * Hides the button without animation and clears the flag, so the next showNextButton animates
     * again.
     */
    fun hideNextButton() {
        if (isNextButtonShowing) {
            view?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable = false
            view?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.visibility = View.GONE
            view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.GONE
            isNextButtonShowing = false
        }

    }

    /**
     * Follows the same pattern as showNextButton, applied to the check FAB.
     */
    fun showCheckButton() {
        if (!isCheckButtonShowing) {
            isCheckButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.INVISIBLE

            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Make FAB visible
                    requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Make FAB clickable after animation
                    view?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable = true
                    view?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.isEnabled = true
                    view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE


                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).startAnimation(animation)

        }

    }


    /**
     * Clears isCheckButtonShowing, so a later showCheckButton can animate the check button in
     * again.
     */
    fun hideCheckButton() {
        if (isCheckButtonShowing) {
            view?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable = false
            view?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.visibility = View.GONE
            view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.GONE
            isCheckButtonShowing = false
        }

    }

}
