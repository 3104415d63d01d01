/*
 * Hosts one pool-into-gaps drag-and-drop question: it reads shared question data from the host
 * activity, binds it into a header, three media views and the pool custom view, then loads their
 * content in a fixed chain. Tapping check marks the data disabled, shows feedback icons at once,
 * and after 1500 ms switches to feedback text, reveals the next button and tells the activity. The
 * data object is shared state: its flags drive how the pool view redraws on notifyQuestion. A load
 * failure shows a snackbar whose action restarts the whole load chain from the description.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.fragment

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.PoolIntoGapsActivity
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.customView.PoolIntoGapsCustomView
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsData
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsViewModel

class PoolIntoGapsFragment: Fragment(), BaseGenericView.Callback, PoolIntoGapsCustomView.Callback, HeaderView.Callbacks {

    private var TAG = PoolIntoGapsFragment::class.java.simpleName

    /**
     * Makes sure nextClicked reaches the activity at most once; nothing in this class resets it.
     */
    private var isNextButtonClicked = false
    /**
     * The first read happens in setHeader during onViewCreated. The cast throws if the fragment
     * has no activity or the activity does not implement PoolIntoGapsViewModel.Callback.
     */
    val data: PoolIntoGapsData by lazy {
        (activity as PoolIntoGapsViewModel.Callback).getData()
    }

    /**
     * These two flags make show and hide idempotent, so a repeated show call does not restart the
     * slide-up animation.
     */
    private var isNextButtonShowing = false
    private var isCheckButtonShowing = false
    /**
     * The no-argument Handler is bound to the looper of the constructing thread; the runnable is
     * kept so onDestroyView can cancel it.
     */
    private var handler = Handler()
    private var runnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pool_into_gaps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header's own instruction line is hidden; instruction content is bound to
        // customMediaInstruction in setInstructionDescription instead.
        requireView().findViewById<HeaderView>(R.id.headerView).findViewById<TextView>(R.id.instructions).visibility = View.GONE

        // Callbacks and data must be bound before loadCustomView runs, because loading works on
        // the data each view already holds.
        requireView().findViewById<HeaderView>(R.id.headerView).setCallback(this)
        setHeader()
        setInstructionDescription()
        setPoolCustomView()
        loadCustomView()

        requireView().findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener {
            if(!isNextButtonClicked){
                isNextButtonClicked = true
                (activity as? PoolIntoGapsActivity)?.nextClicked()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.checkButton).setOnClickListener {
            // The first phase disables the question through the shared data, hides the check
            // button and disables the tapped button, so a second tap cannot post another runnable.
            // The pool then redraws with feedback icons only.
            data.isDisable = true
            hideCheckButton()
            it.isEnabled = false
            data.isDelayShowFeedbackIcon = true
            notifyQuestion()
            // The second phase turns icons off and text on. Example: a tap at t=0 shows icons
            // immediately, and at t=1.5 s shows feedback text, the next button and the activity's
            // delayed feedback.
            runnable = Runnable {
                data.isDelayShowFeedbackIcon = false
                data.isDelayShowFeedbackText = true
                notifyQuestion()
                showNextButton()
                (activity as? PoolIntoGapsActivity)?.showDelayedFeedback()
            }
            handler.postDelayed(runnable!!, 1500)
        }

    }

    private fun setHeader(){
        requireView().findViewById<HeaderView>(R.id.headerView).setTitle(data.title)
        requireView().findViewById<HeaderView>(R.id.headerView).findViewById<TextView>(R.id.contentId).text = data.contentId
    }


    private fun setPoolCustomView(){
        requireView().findViewById<PoolIntoGapsCustomView>(R.id.poolIntoGapsCustomView).setRetryCount(-1)
        requireView().findViewById<PoolIntoGapsCustomView>(R.id.poolIntoGapsCustomView).setCallback(this)
        requireView().findViewById<PoolIntoGapsCustomView>(R.id.poolIntoGapsCustomView).setFontSize(14f)
        requireView().findViewById<PoolIntoGapsCustomView>(R.id.poolIntoGapsCustomView).callbackPoolIntoGaps = this
        requireView().findViewById<PoolIntoGapsCustomView>(R.id.poolIntoGapsCustomView).setData(
            data.questionList,
            data.questionCustomDataList,
            data.subtype,
            data.answerList,
            data.recyclerViewType,
            data
        )
    }

    private fun setInstructionDescription() {

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setFontSize(14f)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setFontSize(14f)
        requireView().findViewById<BaseGenericView>(R.id.customMediaPresentation).setFontSize(14f)
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaPresentation).setCallback(this)

        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.customMediaPresentation).setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setData(data.instruction, data.instructionMedia, data.subtype)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setData(data.description ,data.descriptionMedia ,data.subtype)
        requireView().findViewById<BaseGenericView>(R.id.customMediaPresentation).setData(data.presentation ,data.presentationMedia ,data.subtype)

        // An empty text hides its media view, but loadContent for that view still runs as a step
        // of the load chain.
        if (data.instruction.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).visibility = View.GONE
        }

        if (data.description.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).visibility = View.GONE
        }

        if (data.presentation.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaPresentation).visibility = View.GONE
        }

    }

    // Loads description, then instruction, then presentation and finally the pool view.
    internal fun loadCustomView(){
        // Each load starts only from the previous one's success callback, so a failure halts every
        // later step. A retry reloads from the description even if earlier views had already
        // loaded.
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).loadContent(
            {
                requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).loadContent(
                    {
                        requireView().findViewById<BaseGenericView>(R.id.customMediaPresentation).loadContent(
                            {
                                // The pool view is the last link; its empty success callback ends
                                // the chain.
                                requireView().findViewById<BaseGenericView>(R.id.poolIntoGapsCustomView).loadContent(
                                    {}, poolIntoGapsInternetError(), poolIntoGapsApiError(),
                                )
                            },
                            presentationInternetError(), presentationApiError(),
                        )
                    },
                    instructionInternetError(), instructionApiError(),
                )

            },
            descriptionInternetError(), descriptionApiError(),
        )
    }

    /**
     * Each factory returns a fresh lambda. API and internet variants differ only in snackbar type;
     * all of them retry by calling loadCustomView.
     */
    private fun descriptionApiError()  = {showError(CustomSnackbar.Type.API, apiErrorRetry())}

    private fun descriptionInternetError()  = {showError(CustomSnackbar.Type.INTERNET, internetErrorRetry())}

    private fun instructionApiError()  = {showError(CustomSnackbar.Type.API, apiErrorRetry())}

    private fun instructionInternetError()  = {showError(CustomSnackbar.Type.INTERNET, internetErrorRetry())}

    private fun presentationApiError()  = {showError(CustomSnackbar.Type.API, apiErrorRetry())}

    private fun presentationInternetError()  = {showError(CustomSnackbar.Type.INTERNET, internetErrorRetry())}

    private fun poolIntoGapsApiError()  = {showError(CustomSnackbar.Type.API, apiErrorRetry())}

    private fun poolIntoGapsInternetError()  = {showError(CustomSnackbar.Type.INTERNET, internetErrorRetry())}

    private fun apiErrorRetry(): () -> Unit = {loadCustomView()}

    private fun internetErrorRetry(): () -> Unit = {loadCustomView()}

    /**
     * The snackbar is attached to rootLayout, and its action runs the given callback through
     * showErrorCallback.
     */
    internal fun showError(type: CustomSnackbar.Type, callback: () -> Unit){
        CustomSnackbar.make(requireView().findViewById<ViewGroup>(R.id.rootLayout), type, showErrorCallback(callback)).show()
    }

    /**
     * Wraps the callback in a new lambda that only invokes it.
     */
    private fun showErrorCallback(callback: () -> Unit): () -> Unit = {
        callback.invoke()
    }

    /**
     * Redraws the pool items so they reflect the current flags in data, such as isDisable and the
     * two feedback-delay flags.
     */
    fun notifyQuestion(){
        requireView().findViewById<PoolIntoGapsCustomView>(R.id.poolIntoGapsCustomView).notifyPoolIntoGapsItems()
    }

    /**
     * Forwards pause and resume to the shared CurrentlyPlaying media state before the framework
     * callback.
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
     * Cancels a pending feedback runnable; otherwise it could run after the view is gone, and
     * requireView would throw IllegalStateException.
     */
    override fun onDestroyView() {
        runnable?.let { handler.removeCallbacks(it) }
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    /**
     * An internet error reported by a media view shows a snackbar whose action does nothing, so no
     * reload happens.
     */
    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET, {})
    }

    /**
     * Stores the tapped position in the shared data for later reads.
     */
    override fun customViewPositionClicked(position: Int) {
        data.positionQuestionSelected = position
    }

    override fun notifyPool() {
        notifyQuestion()
    }

    /**
     * Leaves to the activity the decision about what happens once every answer is checked.
     */
    override fun checkAllAnswer() {
        (activity as? PoolIntoGapsActivity)?.checkAllAnswerSelected()
    }

    /**
     * The layout is set INVISIBLE first and made VISIBLE only when the animation starts.
     * Clickability and the bottom spacer are restored when it ends.
     */
    fun showNextButton() {
        if(!isNextButtonShowing){
            isNextButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.INVISIBLE

            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Safe calls are used here because the animation can end after the view is
                    // destroyed.
                    view?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable = true
                    view?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.isEnabled = true
                    view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE

                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).startAnimation(animation)
        }
    }

    /**
     * Hides at once without animation and clears the flag, so the next show animates again.
     */
    fun hideNextButton() {
        if(isNextButtonShowing){
            view?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable = false
            view?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.visibility = View.GONE
            view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.GONE
            isNextButtonShowing = false
        }
    }

    /**
     * Mirrors showNextButton for the check button.
     */
    fun showCheckButton() {
        if(!isCheckButtonShowing){
            isCheckButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.INVISIBLE

            val layout = requireView().findViewById<FrameLayout>(R.id.checkButtonLayout)

            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    view?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable = true
                    view?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.isEnabled = true
                    view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE

                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            layout.startAnimation(animation)
        }
    }

    /**
     * Also hides bottomViewScroll. After a check tap the spacer stays hidden until the next
     * button's animation ends about 1.5 s later and makes it visible again.
     */
    fun hideCheckButton() {
        if(isCheckButtonShowing){
            view?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable = false
            view?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.visibility = View.GONE
            view?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.GONE
            isCheckButtonShowing = false
        }
    }

    /**
     * Ends the whole interaction by finishing the host activity.
     */
    override fun closeInteractions() {
        activity?.finish()
    }
}
