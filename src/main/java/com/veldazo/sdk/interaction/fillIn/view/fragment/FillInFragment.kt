/*
 * A Fragment that runs one fill-in exercise screen and must be hosted by a FillInActivity, whose
 * view model it reads. It sets up the instruction, description and fill-in views, then loads them
 * one after another. It slides the Next and Check buttons into view when asked through
 * FillInFragmentCallback, a role it registers with the activity. Show requests wait 300 ms on a
 * main-thread handler, and hide requests cancel them. The isNextButtonShowing and
 * isCheckButtonShowing flags make repeated show or hide calls do nothing, and media playback
 * follows the fragment lifecycle through CurrentlyPlaying.
 */
package com.veldazo.sdk.interaction.fillIn.view.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.fillIn.view.FillInActivity
import com.veldazo.sdk.interaction.fillIn.viewModel.FillInViewModel
import com.veldazo.sdk.interaction.fillIn.viewModel.InteractionType

import kotlinx.android.synthetic.main.fragment_fill_in.*

class FillInFragment : Fragment(), BaseGenericView.Callback, FillInFragmentCallback {

    private val TAG: String = FillInFragment::class.java.simpleName
    // These flags hold the state the show and hide methods rely on, and they are set as soon as an
    // animation starts, not when it ends.
    var isNextButtonShowing: Boolean = false
    var isCheckButtonShowing: Boolean = false
    // Nothing in this class resets this flag, so viewModel.nextStep runs at most once for each
    // fragment instance.
    var isNextButtonClicked: Boolean = false

    // The handler is bound to the main looper, so delayed button runnables touch views on the UI
    // thread.
    private val buttonHandler = Handler(Looper.getMainLooper())
    // The runnables are kept as fields so removeCallbacks can cancel the same instances that
    // postDelayed queued.
    private val showNextButtonRunnable = Runnable { showNextButton() }
    private val showCheckButtonRunnable = Runnable { showCheckButton() }

    // The cast throws ClassCastException under any other activity, and it must not be read before
    // the fragment is attached.
    private val parentActivity: FillInActivity by lazy {
        activity as FillInActivity
    }

    private val viewModel: FillInViewModel by lazy {
        (activity as FillInActivity).viewModel
    }

    fun feedbackClosed() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fill_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as FillInActivity).setFragmentCallback(this)

        // Data has to be set on the views before loadCustomView asks them to load content.
        setInstructionDescription()

        setFillInCustomView()

        loadCustomView()

        // Returning false leaves the touch unconsumed, so the view still scrolls while the fill-in
        // view drops its focus.
        nestedScroll.setOnTouchListener { v, event ->
            onTouchEventChanges()
            false
        }

        nextButton.setOnClickListener {

            // In DELAYED mode, answers are only validated when Next is pressed.
            if (viewModel.interactionType == InteractionType.DELAYED) {
                viewModel.validateAnswers()
            }

            // Disabling the button blocks later taps, and isNextButtonClicked catches a second
            // click that was already queued.
            nextButton.isEnabled = false
            nextButton.isClickable = false

            if (!isNextButtonClicked) {
                isNextButtonClicked = true
                viewModel.nextStep()
            }

        }

        // A Check press shows the answers and hides the button, which stays hidden until
        // isShowCheckButton(true) is called again.
        checkButton.setOnClickListener {

            checkButton.isEnabled = false
            checkButton.isClickable = false

            hideCheckButton()

            fillInCustomView.showAnswer()
        }
    }

    private fun onTouchEventChanges() {
        fillInCustomView.removeAndClearFocus()
    }

    // The activity layout must contain rootLayout, otherwise !! throws; the action lambda is
    // passed to the snackbar unchanged.
    internal fun showError(errorType: CustomSnackbar.Type, action: () -> Unit) {
        CustomSnackbar.make(parentActivity.findViewById<CoordinatorLayout>(R.id.rootLayout)!!, errorType) {
            action()
        }.show()
    }

    // Loads the description first, then the instruction, then the fill-in content.
    internal fun loadCustomView() {
        // Each failure callback retries the whole chain, so a failure while loading the fill-in
        // content reloads the description and instruction too. The second callback reports
        // INTERNET and the third reports API.
        customMediaDescription.loadContent(
            {
                customMediaInstruction.loadContent(
                    {
                        fillInCustomView.loadContent(
                            { },
                            { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                            { showError(CustomSnackbar.Type.API) { loadCustomView() } }
                        )
                    },
                    { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                    { showError(CustomSnackbar.Type.API) { loadCustomView() } }
                )
            },
            { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
            { showError(CustomSnackbar.Type.API) { loadCustomView() } }
        )
    }

    private fun setInstructionDescription() {
        customMediaInstruction.setFontSize(14f)
        customMediaDescription.setFontSize(14f)
        fillInCustomView.setFontSize(14f)
        fillInCustomView.setCallback(this)
        fillInCustomView.setRetryCount(-1)
        customMediaInstruction.setCallback(this)
        customMediaDescription.setCallback(this)
        customMediaInstruction.setRetryCount(-1)
        customMediaDescription.setRetryCount(-1)
        customMediaInstruction.setData(
            viewModel.instruction,
            viewModel.instructionMedia,
            viewModel.subtype
        )
        customMediaDescription.setData(
            viewModel.description,
            viewModel.descriptionMedia,
            viewModel.subtype
        )
        // Only the text is checked, so a view with media but an empty text is still hidden.
        if (viewModel.instruction.isEmpty())
            customMediaInstruction.visibility = View.GONE
        if (viewModel.description.isEmpty())
            customMediaDescription.visibility = View.GONE
    }

    private fun setFillInCustomView() {
        fillInCustomView.setCallback(this)
        // The fill-in view gets the same view model instance that the activity holds.
        fillInCustomView.viewModel = viewModel
        fillInCustomView.setFontSize(14f)

        fillInCustomView.setData(
            viewModel.content.questionText,
            viewModel.content.questionMedia,
            viewModel.subtype
        )
    }

    override fun isShowNextButton(isShow: Boolean) {
        if (isShow) {
            // The view scrolls first, so the button appears 300 ms later, after the scroll has
            // begun.
            scrollToBottom()
            buttonHandler.postDelayed(
                showNextButtonRunnable,
                300
            )
        } else {
            // If a hide comes within 300 ms of a show, the pending show is cancelled and the
            // button never appears.
            buttonHandler.removeCallbacks(showNextButtonRunnable)
            hideNextButton()
        }
    }

    override fun isShowCheckButton(isShow: Boolean) {
        if (isShow) {
            // The flag turns true only when the runnable runs. Two calls within 300 ms therefore
            // queue two runnables, and the second does nothing because of the check in
            // showCheckButton.
            if (!isCheckButtonShowing) {
                scrollToBottom()
                buttonHandler.postDelayed(
                    showCheckButtonRunnable,
                    300
                )
            }
        } else {
            buttonHandler.removeCallbacks(showCheckButtonRunnable)
            hideCheckButton()
        }
    }


    private fun showNextButton() {
        if (!isNextButtonShowing) {
            // The layout is INVISIBLE until onAnimationStart makes it VISIBLE, so it does not
            // flash in its final place before sliding.
            nextButtonLayout.visibility = View.INVISIBLE

            val slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    // The ?. calls skip work when the synthetic lookup returns null, for example
                    // if the view is gone by the time the animation ends.
                    override fun onAnimationEnd(animation: Animation) {

                        // The button becomes clickable only after the slide finishes, so it cannot
                        // be tapped halfway through the motion.
                        nextButton?.isClickable = true
                        nextButtonLayout?.isEnabled = true
                        bottomViewScroll?.visibility = View.VISIBLE
                    }

                    override fun onAnimationStart(animation: Animation) {
                        nextButtonLayout.visibility = View.VISIBLE
                    }
                })
            }

            if (!isNextButtonShowing)
                nextButtonLayout.startAnimation(slideInAnimation)

            // Setting the flag before the animation ends means a repeat call during the slide goes
            // to the else branch and only shows bottomViewScroll.
            isNextButtonShowing = true
        } else {
            bottomViewScroll?.visibility = View.VISIBLE
        }
    }

    private fun hideNextButton() {
        if (isNextButtonShowing) {
            nextButton?.isClickable = false
            nextButtonLayout?.visibility = View.GONE
            // Both buttons share bottomViewScroll, so hiding Next also hides it while Check may
            // still be showing.
            bottomViewScroll?.visibility = View.GONE
            isNextButtonShowing = false
        }
    }

    private fun showCheckButton() {
        if (!isCheckButtonShowing) {
            checkButtonLayout.visibility = View.INVISIBLE

            if (!isCheckButtonShowing) {
                checkButtonLayout.let {
                    it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up_in).apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation) {
                            }

                            override fun onAnimationEnd(animation: Animation) {

                                checkButton?.isClickable = true
                                checkButtonLayout?.isEnabled = true
                                bottomViewScroll?.visibility = View.VISIBLE
                            }

                            override fun onAnimationStart(animation: Animation) {
                                checkButtonLayout.visibility = View.VISIBLE
                                checkButtonLayout.visibility = View.VISIBLE
                            }
                        })
                    })
                }
            }

            // This flag is what isShowCheckButton checks before posting another delayed show.
            isCheckButtonShowing = true
        }
    }

    private fun scrollToBottom() {
        // NestedScrollView clamps the target to its scroll range, so passing the content's height
        // scrolls as far down as the content allows.
        nestedScroll.smoothScrollTo(0, nestedScroll.getChildAt(0)?.height ?: 0)
    }

    private fun hideCheckButton() {
        if (isCheckButtonShowing) {
            checkButton?.isClickable = false
            checkButtonLayout?.visibility = View.GONE
            // As with Next, this hides the shared bottomViewScroll whatever state the Next button
            // is in.
            bottomViewScroll?.visibility = View.GONE
            isCheckButtonShowing = false
        }
    }

    override fun onPause() {
        // Playback is paused before the fragment's own pause handling runs.
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        CurrentlyPlaying.onResume()
        super.onResume()
    }

    override fun onDestroyView() {
        // Pending runnables on the fill-in view's handler and on buttonHandler are removed, so
        // none of them run against views that have been torn down.
        fillInCustomView.viewRunnable?.let {
            fillInCustomView.viewHandler.removeCallbacks(it)
        }
        buttonHandler.removeCallbacksAndMessages(null)

        // Shared playback state in CurrentlyPlaying is released along with the view.
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun playCompleted() {
        // Finished playback is only logged, and button state does not change.
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        // The empty action means that, unlike the failures in loadCustomView, this error triggers
        // no reload.
        showError(CustomSnackbar.Type.INTERNET) { }
    }

}
