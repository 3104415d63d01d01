/*
 * Shows one multiple-choice question: the arguments supply the question, its mode, a subtype, a
 * feedback flag, and text plus media for instruction, description and remediation. onViewCreated
 * fills three text/media panels, the question panel and an MCOptionsView, then loads the panels
 * one after another before loading the options. The options and media views call back into the
 * overridden methods here, which update the shared Question object and slide in the next, check or
 * paginated button. The host activity, if it implements Callback, receives navigation, download,
 * prefetch and error events. The collapsed flag and the button-showing flags together decide
 * whether the options or a sized prompt view is visible.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.mc

import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.customView.mcOptions.MCOptionsView
import com.veldazo.sdk.interaction.commonMC.model.CommonMCModel
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Must be created through newInstance so that arguments exist. onViewCreated dereferences question
 * and subtype with !!, so both must be present in the bundle.
 */
class MultipleChoiceFragment : Fragment(), MCOptionsView.Callbacks,
    FeedbackFragment.Callback, CustomSnackbar.Callback,
    BaseGenericView.Callback {
    var mView: View? = null
    var question: CommonMCModel.Question? = null
    /**
     * Stays INSTANT only when the bundle has no type name; otherwise onCreateView replaces it.
     */
    var type: Type = Type.INSTANT
    var subtype: String? = null
    var callback: Callback? = null
    /**
     * Set to true by stateChanges and hideNextButton, and nothing in this class sets it back.
     * While it is true, checkQuestionMedia hides the options view.
     */
    var isStateCollapsed = false
    /**
     * These three flags stop their buttons from animating in twice. Only isNextButtonShowing is
     * cleared here, by hideNextButton. The next and check flags also shrink the prompt height in
     * setLayoutParams.
     */
    var isNextButtonShowing = false
    var isCheckButtonShowing = false
    var isPaginatedNextButtonShowing = false
    var isFeedback = false
    /**
     * Guards the next and paginated buttons against double taps. It is cleared at the end of
     * onViewCreated, so each freshly built view accepts one advance.
     */
    var isClicked = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_multiple_choice, container, false)
        if (activity is Callback) {
            callback = activity as Callback?
        }
        val arguments = arguments
        if (arguments != null) {
            // Reading the question comes first because onViewCreated uses it. A missing question
            // entry makes this cast fail, because the target type is non-null.
            question = arguments[QUESTION_KEY] as CommonMCModel.Question
            val typeString = arguments.getString(TYPE_KEY) ?: Type.INSTANT.name
            // A missing name falls back to INSTANT. A name that does not match any Type constant
            // makes valueOf throw IllegalArgumentException.
            type = Type.valueOf(typeString)
            // The value may be null here, but every setData and updateOptions call in
            // onViewCreated dereferences it with !!.
            subtype = arguments.getString(SUB_TYPE_KEY, null)
            isFeedback = arguments.getBoolean(ASF_KEY, false)
        }
        // Registers with the host on every view creation, not only the first.
        callback?.updateActiveFragment(this)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<BaseGenericView>(R.id.remediationCustomMedia)
            .setImageTabFullScreen(true)
        requireView().findViewById<BaseGenericView>(R.id.remediationCustomMedia)
            .setTextRemediationView(true)
        // The next button starts unusable; only the end of showNextButton's slide-in animation
        // makes it clickable and enabled.
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
        requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).isEnabled = false
        (requireView().findViewById<View>(R.id.customMediaInstruction) as BaseGenericView).setFontSize(
            14f
        )
        (requireView().findViewById<View>(R.id.customMediaDescription) as BaseGenericView).setFontSize(
            14f
        )
        (requireView().findViewById<View>(R.id.remediationCustomMedia) as BaseGenericView).setFontSize(
            14f
        )
        // All three text panels report back to this fragment, for example through internetError
        // and playCompleted.
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction)
            .setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription)
            .setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.remediationCustomMedia)
            .setCallback(this)
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction)
            .setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription)
            .setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.questionCustomMedia).setRetryCount(-1)
        requireView().findViewById<BaseGenericView>(R.id.remediationCustomMedia).setRetryCount(-1)
        // A missing instruction becomes the empty string, and the check below then hides the
        // instruction panel.
        val instruction = arguments?.getString(INSTRUCTION_TEXT_KEY) ?: ""
        val instructionMedia: ArrayList<CustomMediaViewData>? =
            arguments?.getParcelableArrayList(INSTRUCTION_TEXT_MEDIA_KEY)
        requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction)
            .setData(instruction, instructionMedia, this.subtype!!)
        val description = arguments?.getString(DESCRIPTION_TEXT_KEY) ?: ""
        val descriptionMedia: ArrayList<CustomMediaViewData>? =
            arguments?.getParcelableArrayList(DESCRIPTION_TEXT_MEDIA_KEY)
        requireView().findViewById<BaseGenericView>(R.id.customMediaDescription)
            .setData(description, descriptionMedia, this.subtype!!)
        val remediation = arguments?.getString(REMEDIATION_TEXT_KEY) ?: ""
        val remediationMedia: ArrayList<CustomMediaViewData>? =
            arguments?.getParcelableArrayList(REMEDIATION_TEXT_MEDIA_KEY)
        requireView().findViewById<BaseGenericView>(R.id.remediationCustomMedia)
            .setData(remediation, remediationMedia, this.subtype!!)
        // The question panel is always populated from the Question object, never from a separate
        // argument.
        requireView().findViewById<BaseGenericView>(R.id.questionCustomMedia)
            .setData(this.question!!.questionText, this.question!!.questionMedia, this.subtype!!)
        // A panel is hidden when its text is empty, even if its media list is not empty.
        if (instruction.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaInstruction).visibility =
                View.GONE
        }
        if (description.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.customMediaDescription).visibility =
                View.GONE
        }
        if (remediation.isEmpty()) {
            requireView().findViewById<BaseGenericView>(R.id.remediationCustomMedia).visibility =
                View.GONE
        }
        // Set the options callback before updateOptions, so that events raised while options are
        // applied reach this fragment.
        requireView().findViewById<MCOptionsView>(R.id.mcOptionView).callback = this
        val answerOptions = this.question!!.answerOption
        requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
            .updateOptions(answerOptions, getMCType(this.type), this.isFeedback, this.subtype!!)
        // Registering even an empty listener makes these views clickable, so taps on them are
        // consumed without any action.
        requireView().findViewById<View>(R.id.bottomViewScroll).setOnClickListener { }
        requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).setOnClickListener {}
        // Stops whatever media is playing, then asks the host to advance. isClicked keeps repeated
        // taps from advancing more than once.
        requireView().findViewById<FloatingActionButton>(R.id.nextButton)
            .setOnClickListener {
                if (!this.isClicked) {
                    CurrentlyPlaying.onDestroy()
                    this.isClicked = true
                    this.callback?.nextMultipleChoiceFragmentButtonClicked()
                }
            }
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
        // Asks the options view to reveal the answer and hides the check button.
        // isCheckButtonShowing stays true, so showCheckAnswerButton will not bring it back.
        requireView().findViewById<FloatingActionButton>(R.id.checkButton)
            .setOnClickListener {
                requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
                    .relieveAnswer()
                requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility =
                    View.GONE
            }
        // Commits the paginated answer before the host advances. Unlike the next button, this one
        // does not stop playing media.
        requireView().findViewById<FloatingActionButton>(R.id.paginatedNextButton)
            .setOnClickListener {
                if (!this.isClicked) {
                    this.isClicked = true
                    requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
                        .paginatedAnswer()
                    this.callback?.nextMultipleChoiceFragmentButtonClicked()
                }
            }
        // Only the first option decides the picture layout, and the option list must have at least
        // one entry, otherwise get(0) throws.
        val firstOption = this.question?.answerOption?.get(0)
        if (firstOption?.imagePath != null) {
            // Tablets get a fixed options width with small left and very large right padding.
            // Other devices keep their width and only get medium right padding.
            if (activity?.resources?.getBoolean(R.bool.is_tablet) == true) {
                val context = requireContext()

                requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
                    .layoutParams.width =
                    context.resources.getDimension(R.dimen.choose_picture).toInt()

                requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
                    .setPadding(
                        requireContext().resources.getDimension(R.dimen.padding_small).toInt(),
                        0,
                        requireContext().resources.getDimension(R.dimen.padding_very_large)
                            .toInt(), 0
                    )
            } else {
                requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
                    .setPadding(
                        0, 0,
                        requireContext().resources.getDimension(R.dimen.padding_medium).toInt(), 0
                    )
            }
        }
        // Prefetching starts only when the options view reports true at the end of the load chain.
        loadCustomMediaContent { state ->
            if (state) {
                startPrefetch()
            }
        }
        // Feedback is restored after the options have been set up. isClicked is cleared only after
        // that, and the collapsed layout is applied last.
        checkShowFeedback()
        this.isClicked = false
        checkQuestionMedia()
    }

    /**
     * Only collapses the state. Callers must run checkQuestionMedia afterwards for the views to
     * change.
     */
    fun stateChanges() {
        isStateCollapsed = true
    }

    fun checkQuestionMedia() {
        // A fragment without a context is not attached, so the method returns before requireView
        // could throw.
        context ?: return
        // In collapsed mode the options are always hidden. The prompt is shown only when the
        // question has media; otherwise it is hidden and its text and background are cleared.
        if (isStateCollapsed) {
            requireView().findViewById<TextView>(R.id.dummyView).visibility = View.VISIBLE
            if (this.question?.questionMedia != null) {
                requireView().findViewById<TextView>(R.id.dummyView).text =
                    "Open to read the question"
                requireView().findViewById<TextView>(R.id.dummyView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.white_iap
                        )
                    )
                // Sizing depends on the current button flags, so the prompt height changes
                // depending on whether a button is showing.
                setLayoutParams()

            } else {
                requireView().findViewById<TextView>(R.id.dummyView).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.dummyView).text =
                    ""
                requireView().findViewById<TextView>(R.id.dummyView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            android.R.color.transparent
                        )
                    )

            }
            requireView().findViewById<MCOptionsView>(R.id.mcOptionView).visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.dummyView).visibility =
                View.GONE
            requireView().findViewById<MCOptionsView>(R.id.mcOptionView).visibility =
                View.VISIBLE
        }
    }

    private fun setLayoutParams() {
        // The height of size is the value the fractions below are applied to.
        val wm = HelperFunctions.getWindowManager(requireContext())

        val size = Point()
        wm.getSize(size)

        val params =
            requireView().findViewById<TextView>(R.id.dummyView).layoutParams as FrameLayout.LayoutParams
        // Example: on a tablet in portrait with a button showing and a height of 1200 px, the
        // prompt is 1200 × 0.16 = 192 px. Landscape uses 0.19 with a button and 0.25 without;
        // portrait uses 0.19 without a button.
        if (Session.isTablet()) {
            if (!this.isNextButtonShowing && !this.isCheckButtonShowing) {
                if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.height = (size.y * .25).toInt()
                } else {
                    params.height = (size.y * .19).toInt()
                }
            } else {
                if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.height = (size.y * .19).toInt()
                } else {
                    params.height = (size.y * .16).toInt()
                }
            }
        } else {
            // On a phone the height is 25% of the screen, cut to 18% when the next or check button
            // shows. For 2000 px that is 500 px, or 360 px with a button.
            params.height = (size.y * .25).toInt()
            if (this.isNextButtonShowing || this.isCheckButtonShowing) {
                params.height = (size.y * .18).toInt()
            }
        }

        requireView().findViewById<TextView>(R.id.dummyView).layoutParams = params
    }

    override fun onResume() {
        super.onResume()
        // Both lifecycle hooks call BaseGenericView through the class, not through one of this
        // fragment's panel instances.
        BaseGenericView.onResume()
    }

    override fun onPause() {
        super.onPause()
        BaseGenericView.onPause()
    }

    override fun onDestroyView() {
        // Runs before super while the view still exists, and stops downloading on the description
        // panel only.
        getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)?.stopDownload()
        super.onDestroyView()
    }

    private fun checkShowFeedback() {
        // Restoring feedback needs the feedback flag and a mode other than INSTANT_NO_FEEDBACK.
        if (isFeedback && this.type != Type.INSTANT_NO_FEEDBACK) {
            // A null or -1 selectedPosition means no saved position. For example, a saved 2
            // restores feedback on option 2.
            val selectedLocal = this.question?.selectedPosition ?: -1
            if (selectedLocal != -1) {
                requireView().findViewById<MCOptionsView>(R.id.mcOptionView).showFeedback(
                    this.question?.selectedPosition ?: 0
                )
            } else {
                // Without a saved position, every option flagged isSelected gets feedback, so more
                // than one option can show it.
                this.question?.answerOption!!.forEachIndexed { index, it ->
                    if (it.isSelected) {
                        requireView().findViewById<MCOptionsView>(R.id.mcOptionView)
                            .showFeedback(index)
                    }
                }
            }
        }
    }

    /**
     * A one-to-one mapping onto the options view's own modes. Because the when is exhaustive, a
     * new Type constant needs a branch here.
     */
    private fun getMCType(type: Type): MCOptionsView.Type {
        when (type) {
            Type.INSTANT -> return MCOptionsView.Type.INSTANT
            Type.DO_OVER_NO_REMEDIATION -> return MCOptionsView.Type.DO_OVER_NO_REMEDIATION
            Type.INSTANT_RETRY -> return MCOptionsView.Type.INSTANT_RETRY
            Type.INSTANT_NO_FEEDBACK -> return MCOptionsView.Type.INSTANT_NO_FEEDBACK
            Type.DO_OVER_REMEDIATION -> return MCOptionsView.Type.DO_OVER_REMEDIATION
            Type.DELAYED -> return MCOptionsView.Type.DELAYED
            Type.PAGINATED_FEEDBACK -> return MCOptionsView.Type.PAGINATED_FEEDBACK
        }
    }

    // Loads the media views one after another, ending with the answer options
    private fun loadCustomMediaContent(completion: (Boolean) -> Unit) {
        // The options view is reset through retryInternet first, because this chain also serves
        // retries.
        getView()?.findViewById<MCOptionsView>(R.id.mcOptionView)?.retryInternet()
        // Each loadContent takes a success, a no-internet and an error lambda. The next panel
        // starts only after the previous one succeeds, and any failure ends the chain and reports
        // to the host. The chain stops quietly if the view is gone mid-way.
        getView()?.findViewById<BaseGenericView>(R.id.customMediaInstruction)?.loadContent({
            getView()?.findViewById<BaseGenericView>(R.id.customMediaDescription)?.loadContent({
                getView()?.findViewById<BaseGenericView>(R.id.questionCustomMedia)?.loadContent({
                    getView()?.findViewById<BaseGenericView>(R.id.remediationCustomMedia)
                        ?.loadContent({
                            // The options view's Boolean result goes to the completion unchanged.
                            getView()?.findViewById<MCOptionsView>(R.id.mcOptionView)?.loadContent(
                                { completion(it) },
                                { callback?.showInternetDisconnected() },
                                { callback?.showDownloadError() }
                            )
                        }, {
                            callback?.showInternetDisconnected()
                        }, {
                            callback?.showDownloadError()
                        })
                }, {
                    callback?.showInternetDisconnected()
                }, {
                    callback?.showDownloadError()
                })
            }, {
                callback?.showInternetDisconnected()
            }, {
                callback?.showDownloadError()
            })
        }, {
            callback?.showInternetDisconnected()
        }, {
            callback?.showDownloadError()
        })
    }

    /**
     * The layout is made INVISIBLE before the animation, and onAnimationStart makes it VISIBLE so
     * it appears as it slides. It becomes clickable only at onAnimationEnd, so taps during the
     * slide are ignored.
     */
    override fun showNextButton() {
        if (this.isNextButtonShowing.not()) {
            this.isNextButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility =
                View.INVISIBLE
            val slideUpIn =
                AnimationUtils.loadAnimation(this.context, R.anim.slide_up_in)
            slideUpIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    getView()?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.visibility =
                        View.VISIBLE
                }

                // getView() is used here because the animation can finish after the view has been
                // destroyed.
                override fun onAnimationEnd(animation: Animation) {
                    getView()?.findViewById<FloatingActionButton>(R.id.nextButton)?.isClickable =
                        true
                    getView()?.findViewById<FrameLayout>(R.id.nextButtonLayout)?.isEnabled = true
                    getView()?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE
                    callback?.nextButtonShowed()
                }

                override fun onAnimationRepeat(animation: Animation) {
                    Log.i("MultipleChoiceFragment", "animRepeat")
                }
            })
            requireView().findViewById<FrameLayout>(R.id.nextButtonLayout)
                .startAnimation(slideUpIn)
        }
    }

    /**
     * Clearing the flag lets a later showNextButton animate again. It also collapses the state, so
     * checkQuestionMedia hides the options and sizes the prompt with no next button counted. The
     * button keeps its clickable state, and isClicked is not reset.
     */
    fun hideNextButton() {
        this.isNextButtonShowing = false
        requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.INVISIBLE
        isStateCollapsed = true
        checkQuestionMedia()
    }

    /**
     * The wrong position is stored before the host runs remediation, so the host can read it from
     * the shared Question.
     */
    override fun wronglyAnswered(position: Int) {
        this.question?.selectedPosition = position
        callback?.wronglyAnsweredRemediation()
    }

    override fun showFeedback(
        text: String,
        mediaViewData: ArrayList<CustomMediaViewData>?,
        type: FeedbackFragment.Type
    ) {
        // ASF_KEY is reused as the dialog tag in childFragmentManager. setCallback(this) routes
        // closeFeedback back to this fragment.
        val feedbackFragment: FeedbackFragment =
            FeedbackFragment.newInstance(text, mediaViewData, type)
        feedbackFragment.dialog
        feedbackFragment.setCallback(this)

        feedbackFragment.show(childFragmentManager, ASF_KEY)
    }

    /**
     * Only the first selection records correctness. Example: picking wrong option 1 and then
     * correct option 3 leaves isAnsweredCorrectly false but selectedPosition 3. The position must
     * be a valid index into answerOption.
     */
    override fun selectedPosition(position: Int) {
        this.question?.let {
            if (!it.isAnswered) {
                it.isAnswered = true
                it.isAnsweredCorrectly = it.answerOption[position].isCorrect
                it.answer = it.isAnsweredCorrectly
            }
        }
        this.question?.selectedPosition = position
    }

    override fun downloadImage(filePath: String, completion: (String) -> Unit) {
        // The completion is handed to the host unchanged; this fragment never calls it itself.
        callback?.downloadAssets(filePath, completion)
    }

    override fun startPrefetch() {
        callback?.startPrefetch()
    }

    override fun showInternetDisconnected() {
        callback?.showInternetDisconnected()
    }

    override fun showDownloadError() {
        callback?.showDownloadError()
    }

    /**
     * Follows the same reveal pattern as showNextButton, and it also reports nextButtonShowed to
     * the host when its animation ends.
     */
    override fun showCheckAnswerButton() {
        if (this.isCheckButtonShowing.not()) {
            this.isCheckButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout).visibility =
                View.INVISIBLE
            val slideUpIn =
                AnimationUtils.loadAnimation(this.context, R.anim.slide_up_in)
            slideUpIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    getView()?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.visibility =
                        View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    getView()?.findViewById<FloatingActionButton>(R.id.checkButton)?.isClickable =
                        true
                    getView()?.findViewById<FrameLayout>(R.id.checkButtonLayout)?.isEnabled = true
                    getView()?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE
                    callback?.nextButtonShowed()
                }

                override fun onAnimationRepeat(animation: Animation) {
                    Log.i("MultipleChoiceFragment", "anim repeat")
                }
            })
            requireView().findViewById<FrameLayout>(R.id.checkButtonLayout)
                .startAnimation(slideUpIn)
        }
    }

    /**
     * Follows the same reveal pattern, but tells the host nothing when the paginated button
     * finishes appearing.
     */
    override fun showPaginatedNextButton() {
        if (this.isPaginatedNextButtonShowing.not()) {
            isPaginatedNextButtonShowing = true
            requireView().findViewById<FrameLayout>(R.id.paginatedNextButtonLayout).visibility =
                View.INVISIBLE
            val slideUpIn =
                AnimationUtils.loadAnimation(this.context, R.anim.slide_up_in)
            slideUpIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    getView()?.findViewById<FrameLayout>(R.id.paginatedNextButtonLayout)?.visibility =
                        View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    getView()?.findViewById<FloatingActionButton>(R.id.paginatedNextButton)?.isClickable =
                        true
                    getView()?.findViewById<FrameLayout>(R.id.paginatedNextButtonLayout)?.isEnabled =
                        true
                    getView()?.findViewById<View>(R.id.bottomViewScroll)?.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {
                    Log.i("MultipleChoiceFragment", "anim repet")
                }
            })
            requireView().findViewById<FrameLayout>(R.id.paginatedNextButtonLayout)
                .startAnimation(slideUpIn)
        }
    }

    override fun closeFeedback() {
        Log.d("MultipleChoiceFragment", "closeFeedback")
        // Triggered when the feedback dialog closes; the options view drops its feedback display.
        getView()?.findViewById<MCOptionsView>(R.id.mcOptionView)?.removeFeedback()
    }

    fun networkDisconnected() {
        // Forwarded only while the view exists; the options view decides how to present the lost
        // connection.
        getView()?.findViewById<MCOptionsView>(R.id.mcOptionView)?.networkDisconnected()
    }

    /**
     * Reruns the whole load chain, and unlike onViewCreated it starts prefetching whatever Boolean
     * the options view reports.
     */
    override fun retryInternet() {
        loadCustomMediaContent {
            startPrefetch()
        }
    }

    /**
     * Handled the same way as retryInternet, with a full reload of the chain.
     */
    override fun retryApiRequest() {
        retryInternet()
    }

    override fun playCompleted() {
        Log.i("MultipleChoiceFragment", "play completed")
    }

    override fun internetError() {
        // Panel errors go straight to the host's no-internet handler, without retrying.
        callback?.showInternetDisconnected()
    }

    /**
     * Implemented by the host activity. When the activity does not implement it, callback stays
     * null and all these events are dropped.
     */
    interface Callback {
        fun nextMultipleChoiceFragmentButtonClicked()
        fun downloadAssets(filePath: String, completion: (String) -> Unit)
        fun nextButtonShowed()
        fun startPrefetch()
        fun wronglyAnsweredRemediation()
        fun showInternetDisconnected()
        fun showDownloadError()
        /**
         * Called from onCreateView with this fragment.
         */
        fun updateActiveFragment(fragment: Fragment)
    }

    companion object {
        const val TAG = "MultipleChoiceFragment"
        const val QUESTION_KEY = "question"
        const val TYPE_KEY = "type"
        const val SUB_TYPE_KEY = "subtype"
        /**
         * This key is both the feedback flag's key in the bundle and the tag of the feedback
         * dialog.
         */
        const val ASF_KEY = "AnswerSpecificFeedbackFragment"
        const val EXAMPLE_TEXT_KEY = "example"
        const val EXAMPLE_TEXT_MEDIA_KEY = "exampleMedia"
        const val DESCRIPTION_TEXT_KEY = "description"
        const val DESCRIPTION_TEXT_MEDIA_KEY = "descriptionMedia"
        const val REMEDIATION_TEXT_KEY = "remediation"
        const val REMEDIATION_TEXT_MEDIA_KEY = "remediationMedia"
        const val INSTRUCTION_TEXT_KEY = "instruction"
        const val INSTRUCTION_TEXT_MEDIA_KEY = "instructionMedia"

        /**
         * The Type is stored by name, so onCreateView's valueOf turns it back into the same
         * constant.
         */
        fun newInstance(mcModelData: CommonMCViewModel.McModelData): MultipleChoiceFragment {
            val fragment = MultipleChoiceFragment()
            val args = Bundle()
            args.putString(TYPE_KEY, mcModelData.type.name)
            args.putString(SUB_TYPE_KEY, mcModelData.subType)
            args.putParcelable(QUESTION_KEY, mcModelData.question)
            args.putBoolean(ASF_KEY, mcModelData.isFeedback)
            args.putString(EXAMPLE_TEXT_KEY, mcModelData.exampleText)
            args.putParcelableArrayList(EXAMPLE_TEXT_MEDIA_KEY, mcModelData.exampleMedia)
            args.putString(DESCRIPTION_TEXT_KEY, mcModelData.descriptionText)
            args.putParcelableArrayList(DESCRIPTION_TEXT_MEDIA_KEY, mcModelData.descriptionMedia)
            args.putString(REMEDIATION_TEXT_KEY, mcModelData.remediationText)
            args.putParcelableArrayList(REMEDIATION_TEXT_MEDIA_KEY, mcModelData.remediationMedia)
            args.putString(INSTRUCTION_TEXT_KEY, mcModelData.instruction)
            args.putParcelableArrayList(INSTRUCTION_TEXT_MEDIA_KEY, mcModelData.instructionMedia)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Constants travel through the bundle by name, so renaming one breaks arguments built with the
     * old name. Each constant must also have a matching branch in getMCType.
     */
    enum class Type {
        INSTANT,
        INSTANT_RETRY,
        DO_OVER_NO_REMEDIATION,
        INSTANT_NO_FEEDBACK,
        DO_OVER_REMEDIATION,
        DELAYED,
        PAGINATED_FEEDBACK
    }
}
