/*
 * Shows one gap-fill question inside GapFillActivity, reading all its data from the activity's
 * shared view model. When the view is created, the fragment sets text, media and callbacks on
 * three media views and on the gap-fill view. It then loads their content one at a time, and any
 * failure offers a snackbar retry that restarts the whole chain. Next and check buttons slide in
 * and are removed through isShowNextButton and isShowCheckButton, with boolean flags that make
 * repeated calls harmless. Lifecycle hooks pass pause, resume and destroy on to CurrentlyPlaying
 * and stop the gap-fill view's pending work.
 */
package com.veldazo.sdk.interaction.multipleChoice.gapFill.view

import android.content.res.Configuration
import android.os.Bundle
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
import com.veldazo.sdk.interaction.multipleChoice.gapFill.viewModel.GapFillViewModel

import kotlinx.android.synthetic.main.fragment_gap_fill.*

class GapFillFragment : Fragment(), BaseGenericView.Callback {

    private val TAG = GapFillFragment::class.java.simpleName
    // Resolved on first use, so it must not be read before the fragment is attached; the cast
    // throws if the host is not GapFillActivity.
    private val viewModel by lazy {
        (activity as GapFillActivity).viewModel
    }
    private val parentActivity by lazy {
        (activity as GapFillActivity)
    }

    // Set before the animation starts and cleared on hide, so calling show twice does not restart
    // the slide-in.
    var isNextButtonShowing = false
    var isCheckButtonShowing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gap_fill, container, false)
    }

    // Data must be set on every view before loadCustomView runs, because loading works from what
    // setData stored.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setInstructionDescription()
        setGapFillCustomView()
        loadCustomView()

        nextButton.setOnClickListener {
            // Disabled at once so a second tap cannot advance twice; clickability comes back only
            // when showNextButton runs its slide-in again.
            nextButton.isEnabled = false
            nextButton.isClickable = false

            // In this mode the score is recorded only when the user moves on, not when an answer
            // is checked.
            if (viewModel.interactionType == GapFillViewModel.InteractionType.DELAYED_NO_FEEDBACK) {
                gapFillCustomView.updateScore()
            }

            viewModel.nextStep()
        }

        checkButton.setOnClickListener {
            checkButton.isEnabled = false
            checkButton.isClickable = false

            // Hides the check button before evaluating, so a feedback flow that asks to show it
            // again starts from the hidden state.
            hideCheckButton()
            gapFillCustomView.onClickInstant()
        }
    }

    // Loads description, instruction, reference and the gap fill view one after another
    internal fun loadCustomView() {
        // Each success callback starts the next load (description, instruction, reference, then
        // gap fill). A failure at any depth shows a snackbar whose retry reruns from the
        // description, so views that already loaded load again.
        customMediaDescription.loadContent({
            customMediaInstruction.loadContent({
                customMediaReference.loadContent({
                    gapFillCustomView.loadContent({ },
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
        },
            { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
            { showError(CustomSnackbar.Type.API) { loadCustomView() } }
        )
    }

    private fun setInstructionDescription(){
        customMediaInstruction.setFontSize(14f)
        customMediaDescription.setFontSize(14f)
        customMediaReference.setFontSize(14f)
        customMediaInstruction.setCallback(this)
        customMediaDescription.setCallback(this)
        customMediaReference.setCallback(this)
        // All four views get the same retry count, so their load behaviour matches.
        customMediaInstruction.setRetryCount(-1)
        customMediaDescription.setRetryCount(-1)
        customMediaReference.setRetryCount(-1)
        customMediaInstruction.setData(viewModel.instruction, viewModel.instructionMedia, viewModel.subtype)
        customMediaDescription.setData(viewModel.description, viewModel.descriptionMedia, viewModel.subtype)
        customMediaReference.setData(viewModel.content.referenceText, viewModel.content.referenceMedia, viewModel.subtype)
        // Only the text is checked, so a view with media but empty text is hidden too.
        if (viewModel.instruction.isEmpty()) {
            customMediaInstruction.visibility = View.GONE
        }
        if (viewModel.description.isEmpty()) {
            customMediaDescription.visibility = View.GONE
        }
        if (viewModel.content.referenceText.isEmpty()) {
            customMediaReference.visibility = View.GONE
        }
    }

    private fun setGapFillCustomView() {
        gapFillCustomView.setRetryCount(-1)
        gapFillCustomView.setCallback(this)
        // The gap-fill view shares the activity's view model instance and works on the same state
        // as this fragment.
        gapFillCustomView.viewModel = viewModel
        gapFillCustomView.setFontSize(14f)
        gapFillCustomView.setData(viewModel.content.questionText, viewModel.content.questionMedia, viewModel.subtype)
    }

    fun feedbackClosed() {
        gapFillCustomView.feedbackClosed()
    }

    fun isShowNextButton(isShow: Boolean) {
        if (isShow) {
            showNextButton()
        }
        else {
            hideNextButton()
        }
    }

    fun isShowCheckButton(isShow: Boolean) {
        if (isShow) {
            showCheckButton()
        }
        else {
            hideCheckButton()
        }
    }

    private fun showNextButton() {
        if(!isNextButtonShowing) {
            isNextButtonShowing = true
            // INVISIBLE keeps the layout measured so the animation has a size to slide; it becomes
            // VISIBLE when the animation starts.
            nextButtonLayout.visibility = View.INVISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Safe calls because the animation can end after the view is destroyed, when
                    // synthetic view lookups return null.
                    nextButton?.isClickable = true
                    nextButtonLayout?.isEnabled = true
                    bottomViewScroll?.visibility = View.VISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                    nextButtonLayout.visibility = View.VISIBLE
                }
            })
            nextButtonLayout.startAnimation(animation)
        }
    }

    private fun hideNextButton() {
        if(isNextButtonShowing) {
            nextButton?.isClickable = false
            // Hiding has no animation. bottomViewScroll also holds the other button, so hiding one
            // button hides that container for both.
            nextButtonLayout?.visibility = View.GONE
            bottomViewScroll?.visibility = View.GONE
            isNextButtonShowing = false
        }
    }

    private fun showCheckButton() {
        if(!isCheckButtonShowing) {
            isCheckButtonShowing = true
            checkButtonLayout.visibility = View.INVISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }

                // Clicks are re-enabled only after the slide finishes, so a tap cannot land on a
                // moving button.
                override fun onAnimationEnd(animation: Animation) {
                    checkButton?.isClickable = true
                    checkButton?.isEnabled = true
                    bottomViewScroll?.visibility = View.VISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                    checkButtonLayout.visibility = View.VISIBLE
                    checkButtonLayout.visibility = View.VISIBLE
                }
            })
            checkButtonLayout.startAnimation(animation)
        }
    }

    private fun hideCheckButton() {
        if(isCheckButtonShowing) {
            checkButton?.isClickable = false
            checkButtonLayout?.visibility = View.GONE
            bottomViewScroll?.visibility = View.GONE
            isCheckButtonShowing = false
        }
    }

    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        CurrentlyPlaying.onResume()
        super.onResume()
    }

    override fun onDestroyView() {
        // Removes any pending runnable so it cannot touch the gap-fill view after it is detached.
        val viewRunnable = gapFillCustomView.viewRunnable
        if (viewRunnable != null) {
            gapFillCustomView.viewHandler.removeCallbacks(viewRunnable)
        }
        CurrentlyPlaying.onDestroy()
        // Stops in-flight downloads so their callbacks do not arrive after the views are gone.
        gapFillCustomView.stopDownload()
        super.onDestroyView()
    }

    private fun showError(type: CustomSnackbar.Type, callback: () -> Unit){
        // The snackbar is attached to the activity's root CoordinatorLayout; the cast fails if
        // rootLayout is another type.
        val layout: ViewGroup = (parentActivity.findViewById(R.id.rootLayout) as CoordinatorLayout)
        CustomSnackbar.make(
            layout, type, { callback() }
        ).show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the gap-fill view redo its layout for the new orientation; this hook runs only when
        // the activity handles the configuration change itself instead of being recreated.
        gapFillCustomView.orientationChange()
    }

    override fun playCompleted() {
        // Playback completion only logs here; nothing in the flow waits on it.
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        // Unlike load failures, this error comes with an empty retry action, so retrying does
        // nothing.
        showError(CustomSnackbar.Type.INTERNET) { }
    }

}
