/*
 * Shows a multiple-choice question inside a bottom card that slides over a column of media views:
 * instruction, description, reference, text reference and the main presentation. newInstance packs
 * the model into arguments. onCreateView reads the presentation fields and adopts the activity as
 * Callback. onViewCreated then fills the media views, downloads their content one after another,
 * collapses the card, wires the toggle clicks and adds a MultipleChoiceFragment into
 * bottomContainerView. The card's controls stay disabled until the download chain succeeds. The
 * host steers the card through presentNextQuestion, nextButtonShowed, nextButtonHidden and
 * configChanged.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.textResponse

import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.commonMC.model.CommonMCModel
import com.veldazo.sdk.interaction.commonMC.view.fragment.mc.MultipleChoiceFragment
import com.veldazo.sdk.interaction.commonMC.view.fragment.result.ResultFragment
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

import kotlinx.android.synthetic.main.fragment_text_response.*

class TextResponseFragment : Fragment(),
        View.OnClickListener,
        BaseGenericView.Callback,
        CustomSnackbar.Callback {

    // Set from the last media view's completion result; retryInternet and retryApiRequest restart
    // the download chain only while this is false.
    var isCustomViewDataDownloaded = false
    private var mView: View? = null
    // True while the card uses its expanded height. The scroll view's touch listener also returns
    // it, so while expanded that listener consumes touches on nestedScrollView.
    private var isStateExpanded = false
    var callback: Callback? = null
    // Only ever set to true, so the slide-up animation in showNextButton plays at most once per
    // fragment instance.
    private var isNextButtonShowing = false

    private var presentationMedia: ArrayList<CustomMediaViewData>? = null
    private var presentation: String = ""

    // The child fragment currently hosted in bottomContainerView; null until the first load, which
    // decides between add and replace in loadContentFragment.
    private var fragment: Fragment? = null

    private var modelData: CommonMCViewModel.ModelData? = null
    private var question: CommonMCModel.Question? = null
    private var type: MultipleChoiceFragment.Type? = null

    // Set by the host through nextButtonShowed and nextButtonHidden; when true, collapseAction
    // picks taller collapsed heights to leave room for the next button.
    private var nextButtonShowed = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_text_response, container, false)

        // initializing variables and callback
        if (activity is Callback) {
            // If the activity does not implement Callback, callback stays null and every
            // callback?.call in this class does nothing.
            callback = activity as Callback
        }

        // getting arguments through bundle
        arguments?.let {
            presentation = it.getString(PRESENTATION, "")
            presentationMedia = it.getParcelableArrayList(PRESENTATION_MEDIA)
        }

        // The host is told this is the active fragment before the view exists, so it must not
        // touch this fragment's views inside updateActiveFragment.
        callback?.updateActiveFragment(this)

        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These three views toggle the card; they stay disabled until the completion lambda passed
        // to loadCustomMediaContent re-enables them.
        bottomCard.isEnabled = false
        bottomContainer.isEnabled = false
        dummyView.isEnabled = false


        // Order matters: getDataFromBundle sets modelData and question, setCustomMediaData reads
        // modelData?.subType with !!, and loadMCFragment uses question with !!.
        getDataFromBundle()
        setCustomMediaData()
        stateExpanded(false)
        registerOnClickListeners()
        loadMCFragment()

    }

    companion object {
        val TAG: String = TextResponseFragment::class.java.simpleName

        const val MODEL_KEY = "modelData"
        const val TYPE = "type"

        const val PRESENTATION = "question"
        const val PRESENTATION_MEDIA = "questionMedia"

        /**
         * type may be null; loadMCFragment then derives the type from the model's flags through
         * getMCType.
         */
        fun newInstance(modelData: CommonMCViewModel.ModelData, type: MultipleChoiceFragment.Type?): TextResponseFragment {
            val fragment = TextResponseFragment()
            val arguments = Bundle()
            arguments.putParcelable(MODEL_KEY, modelData)
            arguments.putSerializable(TYPE, type)
            arguments.putString(PRESENTATION, modelData.presentation)
            arguments.putParcelableArrayList(PRESENTATION_MEDIA, modelData.presentationMedia)
            fragment.arguments = arguments
            return fragment
        }
    }

    private fun getDataFromBundle() {
        arguments?.let {
            modelData = it.getParcelable(MODEL_KEY)
            // Checking for null first avoids a failed cast of null to the non-null Type.
            if (it.get(TYPE) != null) {
                type = it.get(TYPE) as MultipleChoiceFragment.Type
            }
            modelData?.let { data ->
                customMediaTextReference.setData(data.textReference
                        ?: "", data.textReferenceMedia, data.subType!!)
                customMediaInstruction.setData(data.instruction
                        ?: "", data.instructionMedia, data.subType!!)
                customMediaDescription.setData(data.descriptionText
                        ?: "", data.descriptionMedia, data.subType!!)
                customMediaReference.setData(data.reference
                        ?: "", data.referenceMedia, data.subType!!)

                // Only passage, instruction and description are hidden when empty; the text
                // reference and reference views stay visible with an empty string.
                if (data.passage.isNullOrEmpty())
                    passage.visibility = View.GONE
                if (data.instruction.isNullOrEmpty())
                    customMediaInstruction.visibility = View.GONE
                if (data.descriptionText.isNullOrEmpty())
                    customMediaDescription.visibility = View.GONE

                // Kept for loadMCFragment, which requires it to be non-null.
                this.question = data.question
            }
        }
    }

    private fun setCustomMediaData() {
        customMediaInstruction.setFontSize(14f)
        customMediaDescription.setFontSize(14f)
        customMediaReference.setFontSize(14f)
        customMediaTextReference.setFontSize(16f)
        customMediaDescription.setFontSize(14f)
        customMedia.setFontSize(14f)

        // Throws if modelData or its subType is null, since !! applies to the whole safe-call
        // chain.
        customMedia.setData(presentation, presentationMedia, modelData?.subType!!)

        customMediaInstruction.setRetryCount(-1)
        customMediaTextReference.setRetryCount(-1)
        customMediaReference.setRetryCount(-1)
        customMedia.setRetryCount(-1)

        // The completion's Boolean is ignored here, so the toggle views are enabled whenever the
        // final view reports success, whatever value it passes.
        loadCustomMediaContent {
            bottomCard.isEnabled = true
            bottomContainer.isEnabled = true
            dummyView.isEnabled = true
        }

        customMediaInstruction.setCallback(this)
        customMediaDescription.setCallback(this)
        customMediaTextReference.setCallback(this)
        customMediaReference.setCallback(this)
        customMedia.setCallback(this)
        // Only the presentation view asks for completion; its playCompleted callback leads to
        // showNextButton.
        customMedia.setCompletionNeed(true)
    }

    // Flags are checked in a fixed priority: doOver, then paginated feedback, then retry, then
    // delayed. For example, doOver=false, isPaginatedFeedback=false, isRetry=true and
    // isDelayedFeedback=true gives INSTANT_RETRY, because retry is tested before delayed. A null
    // flag reached in this order throws.
    private fun getMCType(it: CommonMCViewModel.ModelData): MultipleChoiceFragment.Type {
        return when {
            (it.doOver!!) -> MultipleChoiceFragment.Type.INSTANT_NO_FEEDBACK
            (it.isPaginatedFeedback!!) -> MultipleChoiceFragment.Type.PAGINATED_FEEDBACK
            (it.isRetry!!) -> MultipleChoiceFragment.Type.INSTANT_RETRY
            else -> if (it.isDelayedFeedback!!) {
                MultipleChoiceFragment.Type.DELAYED
            } else {
                MultipleChoiceFragment.Type.INSTANT
            }
        }
    }

    private fun registerOnClickListeners() {
        bottomCard.setOnClickListener(this)
        bottomContainer.setOnClickListener(this)
        arrowImage.setOnClickListener(this)
        dummyView.setOnClickListener(this)
        bottomContainerView.setOnClickListener(this)
        // Returning true consumes the touch event, so this depends on isStateExpanded at the
        // moment of each touch.
        nestedScrollView.setOnTouchListener { _, _ -> isStateExpanded }

    }

    // The first call adds the fragment. Later calls replace it, sliding up if the incoming
    // fragment is a ResultFragment and sliding sideways otherwise. The activity's fragment manager
    // is used, and if the fragment is detached the transaction is null and nothing is committed,
    // though this.fragment is still updated.
    private fun loadContentFragment(fragment: Fragment) {

        this.fragment?.let {
            val transaction = activity?.supportFragmentManager?.beginTransaction()

            if (fragment is ResultFragment) {
                transaction?.setCustomAnimations(R.anim.slide_up_in, R.anim.fade_out)
            } else {
                transaction?.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }

            transaction?.replace(R.id.bottomContainerView, fragment)
            this.fragment = fragment
            transaction?.commit()
        } ?: run {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.add(R.id.bottomContainerView, fragment)
            this.fragment = fragment
            transaction?.commit()
        }

    }

    private fun stateExpanded(isExpanded: Boolean) {
        // Returns quietly when the fragment is not attached, so host calls such as configChanged
        // are harmless after detach.
        context ?: return
        val windowManager = HelperFunctions.getWindowManager(requireContext())
        val size = Point()
        // Heights below are fractions of this screen height, which is read again on every toggle
        // so rotation is reflected.
        windowManager.getSize(size)

        val layoutParams = bottomCard.layoutParams as LinearLayout.LayoutParams
        val dummyParams = dummyView.layoutParams as FrameLayout.LayoutParams

        // Any playing media is paused on every expand or collapse.
        CurrentlyPlaying.pausePlaying()

        if (isExpanded)
            expandAction(isExpanded, layoutParams, size)
        else
            collapseAction(isExpanded, layoutParams, dummyParams, size)

        // The params objects are changed in place by expandAction or collapseAction; assigning
        // them back makes the views apply the new heights.
        dummyView.layoutParams = dummyParams
        bottomCard.layoutParams = layoutParams
    }

    // Collapsed heights depend on device, orientation and nextButtonShowed. On a phone with size.y
    // = 2000, the card is 460 and the dummy view 340. With the next button showing they become 600
    // and 500.
    private fun collapseAction(isExpanded: Boolean, layoutParams: LinearLayout.LayoutParams, dummyParams: FrameLayout.LayoutParams, size: Point) {
        callback?.stateCollapsed()

        arrowImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_expand_black_24dp))
        isStateExpanded = isExpanded
        dummyView.visibility = View.VISIBLE
        if (Session.isTablet) {
            if (nextButtonShowed) {
                if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // On a tablet in landscape with the next button, a 1600-pixel height gives a
                    // card of 480 and a dummy view of 352.
                    layoutParams.height = (size.y * 0.3).toInt()
                    dummyParams.height = (size.y * 0.22).toInt()
                } else {
                    layoutParams.height = (size.y * 0.22).toInt()
                    dummyParams.height = (size.y * 0.16).toInt()
                }
            } else {
                if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.height = (size.y * 0.25).toInt()
                    dummyParams.height = (size.y * 0.25).toInt()
                } else {
                    layoutParams.height = (size.y * 0.09).toInt()
                    dummyParams.height = (size.y * 0.09).toInt()
                }
            }
        } else {
            layoutParams.height = (size.y * 0.23).toInt()
            dummyParams.height = (size.y * 0.17).toInt()

            if (nextButtonShowed) {
                layoutParams.height = (size.y * 0.30).toInt()
                dummyParams.height = (size.y * 0.25).toInt()
            }
        }
    }

    // Expanding leaves dummyParams untouched and hides the dummy view instead. On a phone with
    // size.y = 2000 the card becomes 1800.
    private fun expandAction(isExpanded: Boolean, layoutParams: LinearLayout.LayoutParams, size: Point) {
        callback?.stateExpanded()

        arrowImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_collapse_black_24dp))
        isStateExpanded = isExpanded
        if (Session.isTablet) {
            if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.height = (size.y * 0.82).toInt()
            } else {
                layoutParams.height = (size.y * 0.90).toInt()
            }
        } else {
            layoutParams.height = (size.y * 0.90).toInt()
        }

        dummyView.visibility = View.GONE
    }

    // Downloads run strictly in sequence: instruction, description, reference, text reference,
    // then the presentation. Each starts only from the previous one's success lambda, so the first
    // failure stops the chain. The second lambda of each call reports a lost connection and the
    // third a download error, both through callback.
    private fun loadCustomMediaContent(completion: (Boolean) -> Unit) {
        customMediaInstruction?.loadContent(
                {
                    customMediaDescription?.loadContent(
                            {
                                customMediaReference?.loadContent(
                                        {
                                            customMediaTextReference?.loadContent(
                                                    {
                                                        customMedia?.loadContent(
                                                                {
                                                                    completion(it)
                                                                    // The flag is set after completion runs, using the
                                                                    // last view's reported Boolean.
                                                                    isCustomViewDataDownloaded = it
                                                                },
                                                                {
                                                                    callback?.showInternetDisconnected()
                                                                },
                                                                {
                                                                    callback?.showDownloadError()
                                                                })
                                                    },
                                                    {
                                                        callback?.showInternetDisconnected()
                                                    },
                                                    {
                                                        callback?.showDownloadError()
                                                    })
                                        },
                                        {
                                            callback?.showInternetDisconnected()
                                        },
                                        {
                                            callback?.showDownloadError()
                                        })
                            },
                            {
                                callback?.showInternetDisconnected()
                            },
                            {
                                callback?.showDownloadError()
                            })
                },
                {
                    callback?.showInternetDisconnected()
                },
                {
                    callback?.showDownloadError()
                })
    }

    fun showNextButton() {
        if (isNextButtonShowing.not()) {
            isNextButtonShowing = true
            // The container is made visible only in onAnimationEnd.
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                    Log.i(TAG, "anim repeat")
                }

                override fun onAnimationEnd(animation: Animation) {
                    view?.findViewById<View>(R.id.bottomViewScroll)?.let { nextButtonContainer ->
                        nextButtonContainer.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            view?.findViewById<View>(R.id.bottomViewScroll)?.startAnimation(animation)
        }
    }

    // Each of the five views toggles the card between expanded and collapsed.
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.dummyView,
            R.id.arrowImage,
            R.id.bottomCard,
            R.id.bottomContainer,
            R.id.bottomContainerView -> {
                checkBottomSheetState()
            }
        }
    }

    private fun checkBottomSheetState() {
        stateExpanded(isStateExpanded.not())
    }

    // Only logs; no UI reacts here.
    fun networkDisconnected() {
        Log.i(TAG, "network out")
    }

    fun showSlowConnectionMsg() {
        Log.i(TAG, "slow connection")
    }

    /*------------------ Custom media view callbacks -----------------*/

    override fun playCompleted() {
        // Called by any media view that has this fragment as its callback once playback completes.
        showNextButton()
    }

    override fun internetError() {
        callback?.showInternetDisconnected()
    }

    // Restarts the whole chain from the instruction view, not from the view that failed, and only
    // if the final download has not yet succeeded.
    override fun retryInternet() {
        if (!isCustomViewDataDownloaded)
            loadCustomMediaContent {
                bottomCard.isEnabled = true
                bottomContainer.isEnabled = true
                dummyView.isEnabled = true
            }
    }

    // Same behaviour as retryInternet, for failed API requests.
    override fun retryApiRequest() {
        if (!isCustomViewDataDownloaded)
            loadCustomMediaContent {
                bottomCard.isEnabled = true
                bottomContainer.isEnabled = true
                dummyView.isEnabled = true
            }
    }

    // A type passed in the arguments takes precedence over one derived from the model flags.
    // question!! throws if the model carried no question.
    private fun loadMCFragment() {
        modelData?.let {
            loadContentFragment(
                    MultipleChoiceFragment.newInstance(
                            CommonMCViewModel.McModelData(
                                    type ?: getMCType(it),
                                    it.subType ?: "",
                                    "", "", null, "", null, "", null, "", null, "",
                                    it.isAnswerSpecificFeedback
                                            ?: false,
                                    question!!
                            )
                    )
            )
            (fragment as? MultipleChoiceFragment)?.stateChanges()
        }
    }

    // Replaces the current child with a new MultipleChoiceFragment using the caller's feedback
    // type. The replacement slides in sideways because it is not a ResultFragment.
    fun presentNextQuestion(
                            question: CommonMCModel.Question,
                            feedbackType: MultipleChoiceFragment.Type,
                            pagination: String) {

        modelData?.let {
            loadContentFragment(
                    MultipleChoiceFragment.newInstance(
                            CommonMCViewModel.McModelData(
                                    feedbackType,
                                    it.subType ?: "",
                                    "", "", null, "", null, "", null, "", null, "",
                                    it.isAnswerSpecificFeedback
                                            ?: false,
                                    question
                            )
                    )
            )
            (fragment as? MultipleChoiceFragment)?.stateChanges()
        }
    }

    fun nextButtonShowed() {
        nextButtonShowed = true
    }

    // Disables the toggle views, forces the collapsed state and reapplies heights without the
    // next-button room. After 500 ms the views are re-enabled, unless the view has been destroyed
    // by then.
    fun nextButtonHidden() {
        bottomCard.isEnabled = false
        bottomContainer.isEnabled = false
        dummyView.isEnabled = false
        nextButtonShowed = false
        isStateExpanded = false
        configChanged()
        Handler().postDelayed({
            // Without this check the synthetic view lookups below would run against a destroyed
            // view.
            if (view == null) return@postDelayed
            bottomCard.isEnabled = true
            bottomContainer.isEnabled = true
            dummyView.isEnabled = true
        }, 500)
    }

    // Reapplies the current expanded or collapsed state, recomputing heights from the current
    // screen size and orientation.
    fun configChanged() {
        stateExpanded(isStateExpanded)
    }


    /*
        Pause and resume shared media playback along with the fragment
     */
    override fun onPause() {
        super.onPause()
        CurrentlyPlaying.onPause()
        BaseGenericView.onPause()
    }

    override fun onResume() {
        super.onResume()
        CurrentlyPlaying.onResume()
        BaseGenericView.onResume()
    }

    override fun onDestroyView() {
        // Playback is torn down and the child's view cleanup runs before the parent view is
        // destroyed.
        CurrentlyPlaying.onDestroy()
        customMediaDescription?.stopDownload()
        (fragment as? MultipleChoiceFragment)?.onDestroyView()
        super.onDestroyView()
    }

    // Implemented by the host activity; onCreateView picks it up only when the activity implements
    // this interface.
    interface Callback {
        fun startMCRemediation()
        fun showInternetDisconnected()
        fun showDownloadError()
        fun nextWatchFragmentButtonClicked()
        fun stateCollapsed()
        fun stateExpanded()
        fun finishActivity()
        fun onVideoPlayerError(fragment: Fragment, message: String)
        fun hideSnackbar()
        fun updateActiveFragment(incomingFragment: Fragment)
    }
}
