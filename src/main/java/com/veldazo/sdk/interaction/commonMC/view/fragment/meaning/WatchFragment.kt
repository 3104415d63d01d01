/*
 * A fragment that shows a main media view with optional description and instruction views, all
 * built from arguments that newInstance packs. onCreateView reads the presentation arguments and
 * links to the host activity; onViewCreated configures the three BaseGenericView instances and
 * then loads their content one after another. When the views report that playback has completed,
 * the next button slides in, and a tap on it stops playback and notifies the host. Load failures
 * are reported to the host, and the retry hooks reload content only until a full load has
 * succeeded.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.meaning

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.commonMC.view.fragment.textResponse.TextResponseFragment
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Serves as its own click listener and as the callback for the media views and the snackbar, so
 * these events arrive in the methods below.
 */
open class WatchFragment : Fragment(), View.OnClickListener, BaseGenericView.Callback , CustomSnackbar.Callback {

    /**
     * Set only when the host activity implements Callback; otherwise it stays null, and every safe
     * call on it silently does nothing.
     */
    var callback: Callback? = null
    private var mView : View? = null
    var subType: String = "watch_meaning"
    var presentation: String = ""
    private var presentationMedia: ArrayList<CustomMediaViewData>? = null
    /**
     * A short debounce flag for the next button, cleared 100 ms after a handled click.
     */
    var isClicked = false
    /**
     * Becomes true only in the innermost completion of loadCustomMediaContent, after all three
     * views have loaded; the two retry methods check it.
     */
    var isCustomViewDataDownloaded = false
    /**
     * Stays true once set, so showNextButton runs its slide-in animation at most once per fragment
     * instance.
     */
    var isNextButtonShowing = false
    var imageLoaded = false

    interface Callback {
        fun nextWatchFragmentButtonClicked()
        fun showInternetDisconnected()
        fun showDownloadError()
        fun finishActivity()
        fun onVideoPlayerError(fragment: Fragment, message: String)
        fun startMCRemediation()
        fun hideSnackbar()
        fun updateActiveFragment(incomingFragment: Fragment)
    }

    companion object {
        val TAG: String = WatchFragment::class.java.simpleName
        /**
         * Argument keys shared by newInstance and the reads in onCreateView and onViewCreated;
         * changing a key on one side only makes the read return null.
         */
        const val PRESENTATION = "question"
        const val PRESENTATION_MEDIA = "questionMedia"
        const val DESCRIPTION_TEXT_KEY = "description"
        const val DESCRIPTION_TEXT_MEDIA_KEY = "descriptionMedia"
        const val EXAMPLE_TEXT_KEY = "example"
        const val EXAMPLE_TEXT_MEDIA_KEY = "exampleMedia"
        const val INSTRUCTION_TEXT_KEY = "instruction"
        const val INSTRUCTION_TEXT_MEDIA_KEY = "instructionMedia"


        /**
         * Stores the model fields in the arguments Bundle rather than in fields, because the
         * framework keeps arguments when it recreates the fragment.
         */
        fun newInstance(watchModelData: CommonMCViewModel.WatchModelData): WatchFragment {
            val fragment = WatchFragment()
            val bundle = Bundle()
            bundle.run {
                putString(PRESENTATION, watchModelData.presentation)
                putParcelableArrayList(PRESENTATION_MEDIA, watchModelData.presentationMedia)
                putString(EXAMPLE_TEXT_KEY, watchModelData.example)
                putParcelableArrayList(EXAMPLE_TEXT_MEDIA_KEY, watchModelData.exampleMedia)
                putString(DESCRIPTION_TEXT_KEY, watchModelData.description)
                putParcelableArrayList(DESCRIPTION_TEXT_MEDIA_KEY, watchModelData.descriptionMedia)
                putString(INSTRUCTION_TEXT_KEY, watchModelData.instruction)
                putParcelableArrayList(INSTRUCTION_TEXT_MEDIA_KEY, watchModelData.instructionMedia)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_watch, container, false) as View
        // The button stays unclickable until the slide-up animation in showNextButton ends.
        mView!!.findViewById<FloatingActionButton>(R.id.nextButton).isClickable=false
        if(activity is Callback){
            callback=activity as Callback
        }
        // With no arguments, presentation keeps its empty default and presentationMedia stays
        // null.
        arguments?.let {
            presentation = it.getString(PRESENTATION, "")
            presentationMedia = it.getParcelableArrayList(PRESENTATION_MEDIA)
        }
        // Runs on every view creation, so the host learns again which fragment is active each time
        // this view is rebuilt.
        callback?.updateActiveFragment(this)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each `!!` lookup here assumes fragment_watch contains the id; a missing view throws
        // NullPointerException.
        getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)!!
            .setFontSize(14f)
        getView()?.findViewById<BaseGenericView>(R.id.customMedia)!!
            .setFontSize(14f)
        getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)!!
            .setFontSize(14f)

        // A missing text is passed as "", so setData never receives null text.
        getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)!!.setData(
            arguments?.getString(
                DESCRIPTION_TEXT_KEY
            )?:"", arguments?.getParcelableArrayList(
                DESCRIPTION_TEXT_MEDIA_KEY
            ), subtype = subType
        )

        getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)!!.setData(
            arguments?.getString(
                INSTRUCTION_TEXT_KEY
            )?:"", arguments?.getParcelableArrayList(
                INSTRUCTION_TEXT_MEDIA_KEY
            ),subtype = subType
        )

        val instruction = arguments?.getString(INSTRUCTION_TEXT_KEY)
        // The view is still given data but is hidden when the text is null or empty; the
        // description below follows the same rule.
        if (instruction.isNullOrEmpty()) {
            getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)!!.visibility = View.GONE
        }

        val description = arguments?.getString(DESCRIPTION_TEXT_KEY)
        if (description.isNullOrEmpty()) {
            getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)!!.visibility = View.GONE
        }

         getView()?.findViewById<BaseGenericView>(R.id.customMedia)!!.setData(
            presentation, presentationMedia,
            subtype = subType
        )

        getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)!!.setRetryCount(-1)
        getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)!!.setRetryCount(-1)
        getView()?.findViewById<BaseGenericView>(R.id.customMedia)!!.setRetryCount(2)

        // The completion is empty because the UI reveal happens inside loadCustomMediaContent
        // itself.
        loadCustomMediaContent { }

        getView()?.findViewById<FloatingActionButton>(R.id.nextButton)!!.setOnClickListener(this)
        getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)!!.setCallback(this)
        getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)!!.setCallback(this)
        getView()?.findViewById<BaseGenericView>(R.id.customMedia)!!.setCallback(this)
        // All three views use this fragment as their callback, so playCompleted may come from any
        // of them.
        getView()?.findViewById<BaseGenericView>(R.id.customMedia)!!.setCompletionNeed(true)

    }

    // Loads instruction, then description, then the main media, one after another.
    private fun loadCustomMediaContent(completion: (Boolean) -> Unit){
        // Each view's completion starts the next load, so the order is instruction, description,
        // then main media, and a failure stops the chain at that stage. Only the final completion
        // marks the data as downloaded, hides the progress view, reveals the scroll view and hides
        // the host's snackbar. Any retry restarts the chain from the instruction view.
        getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)!!.loadContent(completion = {
            getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)!!.loadContent(
                completion = {
                    getView()?.findViewById<BaseGenericView>(R.id.customMedia)!!.loadContent(
                        completion = {
                            isCustomViewDataDownloaded = true
                            completion(true)
                            callback?.hideSnackbar()
                            getView()?.findViewById<View>(R.id.progress_CT)
                                ?.setVisibility(View.GONE)
                            getView()?.findViewById<View>(R.id.scrollView)
                                ?.setVisibility(View.VISIBLE)

                        },
                        internetError = {
                            callback?.showInternetDisconnected()
                        },
                        syncError = {
                            callback?.showDownloadError()
                        })
                }, internetError = {
                    callback?.showInternetDisconnected()
                }, syncError = {
                    callback?.showDownloadError()
                })
        }, internetError = {
            callback?.showInternetDisconnected()
        }, syncError = {
            callback?.showDownloadError()
        })
    }

    /**
     * Does nothing if called again. The layout is set INVISIBLE first so the slide starts from
     * hidden, and onAnimationStart makes it VISIBLE.
     */
    fun showNextButton(){
        if(!isNextButtonShowing){
            isNextButtonShowing=true
            getView()?.findViewById<LinearLayout>(R.id.nextButtonLayout)!!
            .setVisibility(View.INVISIBLE)

            var animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                    Log.i(TextResponseFragment.TAG, "anim repeat")
                }

                // The button becomes clickable only after the animation finishes, so taps during
                // the slide are ignored.
                override fun onAnimationEnd(animation: Animation) {
                    getView()?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable = true
                    getView()?.findViewById<LinearLayout>(R.id.nextButtonLayout)?.isEnabled = true
                    getView()?.findViewById<View>(R.id.bottomViewScroll)?.setVisibility(View.VISIBLE)

                }

                override fun onAnimationStart(animation: Animation) {
                    getView()?.findViewById<LinearLayout>(R.id.nextButtonLayout)!!
                        .setVisibility(View.VISIBLE)
                }

            })
            getView()?.findViewById<LinearLayout>(R.id.nextButtonLayout)!!
                .startAnimation(animation)
        }
    }

    /**
     * May be called many times; the isNextButtonShowing flag turns every call after the first into
     * a no-op.
     */
    override fun playCompleted() {
        showNextButton()

    }


    override fun onResume() {
        super.onResume()
        // CurrentlyPlaying playback follows this fragment's resume and pause.
        CurrentlyPlaying.onResume()
    }

    override fun onPause() {
        super.onPause()
        CurrentlyPlaying.onPause()

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.nextButton -> {
                // Example: taps at 0 ms and 60 ms give one host callback, with the second logged
                // as a re-click, while a tap at 150 ms is handled again. Each handled tap first
                // calls CurrentlyPlaying.onDestroy, then notifies the host.
                if (!isClicked) {
                    CurrentlyPlaying.onDestroy()
                    Log.e("Button", "Clicked")
                    isClicked = true
                    imageLoaded=false
                    callback?.nextWatchFragmentButtonClicked()
                    // The no-argument Handler uses the looper of the calling thread, here the main
                    // thread that delivers the click.
                    val handler = Handler()
                    handler.postDelayed({
                        isClicked = false
                    }, 100)
                } else {
                    Log.e("Button", "Re-clicked")
                }
            }
        }
    }

    /**
     * Connection failures reported by the media views reach the host just as load failures do.
     */
    override fun internetError() {
        callback?.showInternetDisconnected()

    }

    /**
     * This method and showSlowConnectionMsg only write a log line.
     */
    fun networkDisconnected() {
        Log.i(TAG, "network out")
    }

    fun showSlowConnectionMsg() {
        Log.i(TAG, "slow connection")
    }

    /**
     * Reruns the whole three-stage chain, including stages that already loaded, and does nothing
     * once all content has loaded.
     */
    override fun retryInternet() {
        if(!isCustomViewDataDownloaded){
            loadCustomMediaContent { }
        }
    }

    /**
     * Same guard and full reload as retryInternet, used for failed API requests.
     */
    override fun retryApiRequest() {
        if(!isCustomViewDataDownloaded){
            loadCustomMediaContent { }
        }
    }

}
