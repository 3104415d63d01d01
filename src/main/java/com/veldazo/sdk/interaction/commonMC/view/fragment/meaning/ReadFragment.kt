/*
 * Fragment that builds three media views (instruction, description and passage) from the arguments
 * bundle and loads their content one after another. newInstance packs ReadModelData into that
 * bundle, onCreateView takes the hosting activity as the Callback, and onViewCreated configures
 * the views, hides empty sections, hands them their data, registers a scroll listener and starts
 * loading. After each load chain finishes, the scroll check runs once through post, so a short
 * passage unlocks the next button without any scrolling. isNextButtonShowing makes the slide-up
 * animation run at most once, and the retry hooks restart the whole chain while
 * isCustomViewDataDownloaded is false.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.meaning

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel

/**
 * Shows instruction, description and passage media, and reveals the next button only once the
 * passage has been scrolled to its end (at once where the whole passage fits without scrolling).
 */
class ReadFragment : Fragment(), CustomSnackbar.Callback, BaseGenericView.Callback {
    /**
     * Once true it is not reset in this class, so later scroll events reaching the bottom do not
     * restart the animation.
     */
    private var isNextButtonShowing = false

    /**
     * The inflated root, used in onViewCreated alongside requireView(); both refer to the same
     * view after onCreateView returns.
     */
    private var mView: View? = null
    /**
     * While false, retryInternet and retryApiRequest reload all three media views; it is internal
     * so other code in the module can set it.
     */
    internal var isCustomViewDataDownloaded = false

    /**
     * Kept in a field so the same instance can be run by hand after loading and removed again in
     * onDestroyView.
     */
    private var scrollChangedListener : ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * When null, because the activity does not implement Callback and nothing set it, every host
     * call below is skipped by the safe call.
     */
    var callback : ReadFragment.Callback? = null

    var scrollView: NestedScrollView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_read, container, false)
        val context = activity
        // The host is told about this fragment on every view creation, including a recreated view,
        // so it always has the current instance.
        if (context is ReadFragment.Callback) {
            callback = context
        }
        callback?.updateActiveFragment(this)
        return mView
    }


    /**
     * The layout becomes visible when the animation starts, but the button is made clickable and
     * the layout enabled only when it ends, so a tap during the slide does nothing.
     */
    fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            val slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            slideUp.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<LinearLayout>(R.id.nextButtonLayout).visibility =
                        View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable =
                        true
                    requireView().findViewById<LinearLayout>(R.id.nextButtonLayout).isEnabled = true
                }

                override fun onAnimationRepeat(animation: Animation) {
                    Log.i(TAG, "anim repeat")
                }
            })
            requireView().findViewById<LinearLayout>(R.id.nextButtonLayout).startAnimation(slideUp)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button stays inert until showNextButton's animation has finished.
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
        requireView().findViewById<LinearLayout>(R.id.nextButtonLayout).isEnabled = false
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener {
            callback?.nextReadingFragmentButtonClicked()
        }

        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).retryCount = -1
        requireView().findViewById<BaseGenericView>(R.id.customMedia).retryCount = -1
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setFontSize(14f)
        requireView().findViewById<BaseGenericView>(R.id.customMedia).setImageTabFullScreen(true)
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setFontSize(14f)
        // All three views report back to this fragment, so their retry, play-completed and
        // internet-error events reach the overrides below.
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction)
            .setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription)
            .setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMedia).setCallback(this)

        // An empty or missing text hides the section, yet setData and loadContent are still called
        // on the hidden view below.
        if (arguments?.getString(DESCRIPTION_TEXT_KEY).isNullOrEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).visibility =
                View.GONE
        }

        if (arguments?.getString(INSTRUCTION_TEXT_KEY).isNullOrEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).visibility =
                View.GONE
        }

        // Missing strings become "" and a missing media list stays null; every view gets the same
        // subType.
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).setData(
            arguments?.getString(INSTRUCTION_TEXT_KEY) ?: "",
            arguments?.getParcelableArrayList(INSTRUCTION_TEXT_MEDIA_KEY), subType
        )

        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).setData(
            arguments?.getString(DESCRIPTION_TEXT_KEY) ?: "",
            arguments?.getParcelableArrayList(DESCRIPTION_TEXT_MEDIA_KEY), subType
        )

        requireView().findViewById<BaseGenericView>(R.id.customMedia).setData(
            arguments?.getString(PASSAGE_TEXT_KEY) ?: "",
            arguments?.getParcelableArrayList(PASSAGE_TEXT_MEDIA_KEY), subType
        )

        mView!!.findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
        scrollView = mView!!.findViewById(R.id.scrollView)
        // Shows the next button once the content has been scrolled to its end
        scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
            // Child 0 is the scroll content. For example, with a view height of 800 and a content
            // bottom of 2000, the check passes at scrollY 1200 (2000 <= 2000) but not at 1199.
            // Content with a bottom of 600 passes at scrollY 0.
            if (scrollView != null && scrollView!!.getChildAt(0) != null) {
                val bottom = scrollView!!.getChildAt(0).bottom
                if (bottom <= scrollView!!.height + scrollView!!.scrollY) {
                    showNextButton()
                    Log.d(TAG, "bottom")
                    return@OnScrollChangedListener
                }
            }
            Log.d(TAG, "Not bottom")
        }
        // Registered on the scroll view's observer, which hands it to the window's observer once
        // the view is attached.
        scrollView!!.viewTreeObserver?.addOnScrollChangedListener(scrollChangedListener)
        // The completion result is ignored here; once loaded, a passage that fits without scrolling is at its end.
        loadCustomMediaContent { scrollView?.post { scrollChangedListener?.onScrollChanged() } }
    }

    // Loads instruction, description and passage media one after another
    private fun loadCustomMediaContent(completion: (Boolean) -> Unit) {

        // Each load is started from the first lambda of the one before, so instruction,
        // description and passage load in that order. The other two lambdas of every load forward
        // to the host's disconnect and download-error handlers. A retry restarts from the
        // instruction view.
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).loadContent({
            requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).loadContent({
                requireView().findViewById<BaseGenericView>(R.id.customMedia).loadContent({ completion(it) },
                    { callback?.showInternetDisconnected() }, { callback?.showDownloadError() })
            },
                { callback?.showInternetDisconnected() }, { callback?.showDownloadError() })
        }, { callback?.showInternetDisconnected() }, { callback?.showDownloadError() })

    }

    /**
     * Only logs; it changes no state and starts no reload.
     */
    fun networkDisconnected() {
        Log.i(TAG, "network disconnected")
    }

    override fun onDestroyView() {
        // The view has already left the window here, so the listener is taken off the window's
        // observer, which it joined on attach; scrollView is null if onViewCreated never ran.
        scrollView?.let { requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener) }
        super.onDestroyView()
    }

    /**
     * Same behaviour as retryApiRequest: it reloads everything, then re-checks the scroll position
     * so the next button can appear if the content now fits.
     */
    override fun retryInternet() {
        if (!isCustomViewDataDownloaded) {
            loadCustomMediaContent { scrollView?.post { scrollChangedListener?.onScrollChanged() } }
        }
    }

    override fun retryApiRequest() {
        if (!isCustomViewDataDownloaded) {
            loadCustomMediaContent { scrollView?.post { scrollChangedListener?.onScrollChanged() } }
        }
    }

    /**
     * Only logs; the next button depends on scrolling, not on playback finishing.
     */
    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        callback?.showInternetDisconnected()
    }

    /**
     * Contract the hosting activity implements; onCreateView picks it up by checking the
     * activity's type.
     */
    interface Callback {
        fun nextReadingFragmentButtonClicked()

        fun updateActiveFragment(incomingFragment: Fragment)

        fun showInternetDisconnected()

        fun showDownloadError()
    }

    companion object {
        const val DESCRIPTION_TEXT_KEY = "description"
        const val DESCRIPTION_TEXT_MEDIA_KEY = "descriptionMedia"
        const val EXAMPLE_TEXT_KEY = "example"
        const val EXAMPLE_TEXT_MEDIA_KEY = "exampleMedia"
        const val INSTRUCTION_TEXT_KEY = "instruction"
        const val INSTRUCTION_TEXT_MEDIA_KEY = "instructionMedia"
        const val PASSAGE_TEXT_KEY = "passage_text"
        const val PASSAGE_TEXT_MEDIA_KEY = "passage_text_media"
        /**
         * Passed as the subtype to setData for all three media views.
         */
        const val subType = "read_meaning"
        const val TAG = "ReadFragment"

        /**
         * The model's presentation fields go under the passage keys read in onViewCreated.
         */
        fun newInstance(readModelData : CommonMCViewModel.ReadModelData): ReadFragment {
            val fragment = ReadFragment()
            val bundle = Bundle()
            bundle.putString(PASSAGE_TEXT_KEY, readModelData.presentation)
            bundle.putParcelableArrayList(PASSAGE_TEXT_MEDIA_KEY, readModelData.presentationMedia)
            bundle.putString(EXAMPLE_TEXT_KEY, readModelData.example)
            bundle.putParcelableArrayList(EXAMPLE_TEXT_MEDIA_KEY, readModelData.exampleMedia)
            bundle.putString(DESCRIPTION_TEXT_KEY, readModelData.description)
            bundle.putParcelableArrayList(DESCRIPTION_TEXT_MEDIA_KEY, readModelData.descriptionMedia)
            bundle.putString(INSTRUCTION_TEXT_KEY, readModelData.instruction)
            bundle.putParcelableArrayList(INSTRUCTION_TEXT_MEDIA_KEY, readModelData.instructionMedia)

            fragment.arguments = bundle
            return fragment
        }
    }
}
