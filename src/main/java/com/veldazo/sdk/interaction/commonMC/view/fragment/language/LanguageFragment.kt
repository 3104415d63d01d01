/*
 * Shows one multiple-choice language question and moves the user through it in two taps.
 * newInstance packs the question, subtype, feedback flag and the instruction, description and
 * reference texts with their media into the arguments; onCreateView and onViewCreated read them
 * back and fill the media views and the options view. Instruction, description, question and
 * options content then load in a chain, and when the chain finishes the next button slides in. The
 * first tap reveals the reference media and hides the button; a later tap asks the host Activity
 * to advance. isQuestionRead, isClicked and the two download flags are shared between the click
 * handler, the load chain and the retry path.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment.language

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.customView.mcOptions.MCOptionsView
import com.veldazo.sdk.interaction.commonMC.model.CommonMCModel
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.commonMC.viewModel.CommonMCViewModel
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

class LanguageFragment : Fragment(), MCOptionsView.Callbacks, FeedbackFragment.Callback,
    View.OnClickListener, BaseGenericView.Callback, CustomSnackbar.Callback {

    /**
     * Set in onCreateView only when the hosting Activity implements Callback; if it does not, this
     * stays null and every callback?. call here does nothing.
     */
    var callback: Callback? = null
    /**
     * Read from the arguments in onCreateView; onViewCreated dereferences it with !!, so the
     * fragment must be built through newInstance with a question present.
     */
    var question: CommonMCModel.Question? = null

    /**
     * Has a single value, translated by getMCType into the options view's own type before it is
     * passed to updateOptions.
     */
    var type: Type = Type.INSTANT_AFTER_PLAYBACK
    private var subtype: String? = null
    /**
     * Cleared when the user taps next to advance to the following fragment.
     */
    var imageLoaded: Boolean = false

    /**
     * Tap guard: set on a next tap and cleared 100 ms later on the main looper, so a second tap
     * inside that window only logs "Re-clicked".
     */
    private var isClicked = false

    private var isFeedback: Boolean = false
    /**
     * Becomes true only at the end of the instruction-to-options load chain; retryInternet checks
     * it to decide which stage to restart.
     */
    private var isInsDescCustomViewDataDownloaded = false
    /**
     * Becomes true once the reference media finishes loading; retryInternet checks it only after
     * the first chain has completed.
     */
    private var isReferenceCustomViewDataDownloaded = false

    private val TAG = LanguageFragment::class.java.simpleName

    enum class Type {
        INSTANT_AFTER_PLAYBACK,
    }

    private var mView: View? = null

    /**
     * Stays false until the first next tap; it selects whether a next tap reveals the reference
     * media or advances to the next fragment.
     */
    private var isQuestionRead = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_language, container, false)

        if (activity is Callback) {
            callback = activity as Callback
        }
        arguments?.let {
            question = it.getParcelable(QUESTION_KEY)
            subtype = it.getString(SUB_TYPE, null)
            isFeedback = it.getBoolean(ASF_KEY)
        }
        // Tells the host which fragment is now active, before the view is populated.
        callback?.updateActiveFragment(this)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The reference media stays hidden until the first next tap calls showVideoImagePreview.
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia).isVisible = false
        view.findViewById<BaseGenericView>(R.id.customMediaInstruction).setFontSize(14f)
        view.findViewById<BaseGenericView>(R.id.customMediaDescription).setFontSize(14f)
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia).setFontSize(14f)
        view.findViewById<BaseGenericView>(R.id.customMediaInstruction).setCallback(this)
        view.findViewById<BaseGenericView>(R.id.customMediaDescription).setCallback(this)
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia).setCallback(this)

        view.findViewById<BaseGenericView>(R.id.customMediaInstruction)
            .setRetryCount(-1)
        view.findViewById<BaseGenericView>(R.id.customMediaDescription)
            .setRetryCount(-1)
        view.findViewById<BaseGenericView>(R.id.questionCustomMedia)
            .setRetryCount(-1)
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia)
            .setRetryCount(-1)
        // The reference view's first-media retry count equals the number of answer options, for
        // example 4 options give 4, or -1 when the question or its options are null;
        // wronglyAnswered enables that first media.
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia)
            .setRetryCountFirstMedia(question?.answerOption?.size ?: -1)
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia).setFirstMediaEnable(true)
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia).setCompletionNeed(true)

        // A missing argument becomes an empty string, and the empty check further down then hides
        // this view.
        val instructionText = arguments?.getString(INSTRUCTION_TEXT_KEY) ?: ""
        val instructionMediaData =
            arguments?.getParcelableArrayList<CustomMediaViewData>(INSTRUCTION_TEXT_MEDIA_KEY)
        // subtype!! requires the SUB_TYPE argument to be non-null; the same requirement applies to
        // every setData and updateOptions call here.
        view.findViewById<BaseGenericView>(R.id.customMediaInstruction)
            .setData(instructionText, instructionMediaData, subtype!!)

        val descriptionText = arguments?.getString(DESCRIPTION_TEXT_KEY) ?: ""
        val descriptionMediaData =
            arguments?.getParcelableArrayList<CustomMediaViewData>(DESCRIPTION_TEXT_MEDIA_KEY)
        view.findViewById<BaseGenericView>(R.id.customMediaDescription)
            .setData(descriptionText, descriptionMediaData, subtype!!)

        val referenceText = arguments?.getString(REFERENCE_TEXT_KEY) ?: ""
        val referenceMediaData =
            arguments?.getParcelableArrayList<CustomMediaViewData>(REFERENCE_TEXT_MEDIA_KEY)
        view.findViewById<BaseGenericView>(R.id.referenceCustomMedia)
            .setData(referenceText, referenceMediaData, subtype!!)

        // Question text and media come from the question object itself rather than from separate
        // bundle entries.
        val questionText = question!!.questionText
        val questionMediaData = question!!.questionMedia
        view.findViewById<BaseGenericView>(R.id.questionCustomMedia)
            .setData(questionText, questionMediaData, subtype!!)

        // For example, an instruction argument of null or "" leaves the instruction view hidden,
        // while the description view can still show.
        val instruction = arguments?.getString(INSTRUCTION_TEXT_KEY) ?: ""
        if (instruction.isEmpty()) {
            view.findViewById<BaseGenericView>(R.id.customMediaInstruction).isVisible = false
        }

        val description = arguments?.getString(DESCRIPTION_TEXT_KEY) ?: ""
        if (description.isEmpty()) {
            view.findViewById<BaseGenericView>(R.id.customMediaDescription).isVisible = false
        }

        view.findViewById<MCOptionsView>(R.id.optionsView).setCallback(this)
        // The options view needs a non-null answerOption list; a question without options stops
        // here.
        val answerOptions = question?.answerOption!!
        val mcType = getMCType(type)
        view.findViewById<MCOptionsView>(R.id.optionsView)
            .updateOptions(answerOptions, mcType, isFeedback, subtype!!)
        // Starts the chained load; the next button is disabled just below and becomes usable only
        // when the slide-in animation ends.
        loadCustomMediaContent { showNextButtonAnimation() }
        view.findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
        view.findViewById<FloatingActionButton>(R.id.nextButton).isEnabled = false
        view.findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        //CTA
        when (view?.id) {
            R.id.closeBtn -> {
                callback?.finishActivity()

            }

            // The same button has two roles: on the first tap it reveals the reference media, and
            // on any later tap it advances to the next question.
            R.id.nextButton -> {
                if (!isClicked) {
                    Log.e("Button", "Clicked")
                    isClicked = true
                    if (!isQuestionRead) {
                        // Marks the question as read, shows or hides the reference view and hides
                        // the next button; the reference media then loads with an empty
                        // completion.
                        showVideoImagePreview()
                        loadReferenceMedia { }
                        Handler(Looper.getMainLooper()).postDelayed({ isClicked = false }, 100)
                    } else {
                        // Resets imageLoaded before handing control to the host, which advances to
                        // the next question.
                        imageLoaded = false
                        callback?.nextLanguageFragmentButtonClicked()
                        Handler(Looper.getMainLooper()).postDelayed({ isClicked = false }, 100)
                    }
                } else {
                    Log.e("Button", "Re-clicked")
                }
            }
        }
    }

    // Loads instruction, description, question and options one after another
    private fun loadCustomMediaContent(completion: (Boolean) -> Unit) {
        // Each stage's success callback starts the next stage, and the Boolean it receives is
        // ignored, so the chain continues whatever value is passed; network and download failures
        // go straight to the host.
        view!!.findViewById<BaseGenericView>(R.id.customMediaInstruction).loadContent(
            descriptionCompletion(completion), { callback?.showInternetDisconnected() },
            { callback?.showDownloadError() })
    }

    /**
     * Later stages look the view up with view?., so if the fragment's view is destroyed while a
     * load is running, the chain stops without an error.
     */
    private fun descriptionCompletion(completion: (Boolean) -> Unit): (Boolean) -> Unit {
        return { _: Boolean ->
            view?.findViewById<BaseGenericView>(R.id.customMediaDescription)?.loadContent(
                questionCompletion(completion),
                { callback?.showInternetDisconnected() },
                { callback?.showDownloadError() }
            )
        }
    }


    private fun questionCompletion(completion: (Boolean) -> Unit): (Boolean) -> Unit {
        return { _: Boolean ->
            view?.findViewById<BaseGenericView>(R.id.questionCustomMedia)?.loadContent(
                optionsCompletion(completion),
                { callback?.showInternetDisconnected() },
                { callback?.showDownloadError() }
            )
        }
    }

    /**
     * The flag is set before completion runs, so a retry after this point skips the whole chain.
     */
    private fun optionsCompletion(completion: (Boolean) -> Unit): (Boolean) -> Unit {
        return { _: Boolean ->
            view?.findViewById<MCOptionsView>(R.id.optionsView)?.loadContent(
                { _: Boolean ->
                    isInsDescCustomViewDataDownloaded = true
                    completion(true)
                },
                { callback?.showInternetDisconnected() },
                { callback?.showDownloadError() }
            )
        }
    }

    /**
     * The success value is ignored; any success callback marks the reference media as downloaded.
     */
    private fun loadReferenceMedia(completion: (Boolean) -> Unit) {
        view!!.findViewById<BaseGenericView>(R.id.referenceCustomMedia)
            .loadContent({ success ->
                run {
                    isReferenceCustomViewDataDownloaded = true
                    completion(true)
                }
            }, { callback?.showInternetDisconnected() }, { callback?.showDownloadError() })
    }

    /**
     * Hiding the next button here means that, in this file, it slides back only through
     * showNextButton, which is invoked from a view callback.
     */
    private fun showVideoImagePreview() {
        isQuestionRead = true
        val referenceText = arguments?.getString(REFERENCE_TEXT_KEY) ?: ""
        if (referenceText.isEmpty()) {
            view!!.findViewById<BaseGenericView>(R.id.referenceCustomMedia).isVisible = false
        } else {
            view!!.findViewById<BaseGenericView>(R.id.referenceCustomMedia).isVisible = true
        }
        hideNextButton()
    }

    /**
     * The when must name every Type value, so adding a value to Type requires a new branch here.
     */
    private fun getMCType(type: Type): MCOptionsView.Type {
        return when (type) {
            Type.INSTANT_AFTER_PLAYBACK -> {
                MCOptionsView.Type.INSTANT_AFTER_PLAYBACK
            }
        }
    }

    override fun showNextButton() {
        showNextButtonAnimation()
    }

    /**
     * The layout is set to INVISIBLE first so the button does not appear in place before sliding;
     * onAnimationStart shows it, and only onAnimationEnd enables the button and the bottom scroll
     * area.
     */
    private fun showNextButtonAnimation() {
        view!!.findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.INVISIBLE
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                view!!.findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                // enabling next button
                Log.e("Button", "Enabled")
                view!!.findViewById<FloatingActionButton>(R.id.nextButton).isClickable = true
                view!!.findViewById<FloatingActionButton>(R.id.nextButton).isEnabled = true
                view!!.findViewById<View>(R.id.bottomViewScroll).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {
                Log.i(TAG, "anim end")
            }
        })
        view!!.findViewById<FrameLayout>(R.id.nextButtonLayout).startAnimation(animation)
    }

    /**
     * GONE, unlike INVISIBLE, also gives up the layout space of the button and the bottom area.
     */
    private fun hideNextButton() {
        view!!.findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.GONE
        view!!.findViewById<View>(R.id.bottomViewScroll).visibility = View.GONE
    }

    /**
     * A wrong answer enables the reference view's first media, whose retry count was set from the
     * option count in onViewCreated.
     */
    override fun wronglyAnswered(position: Int) {
        view!!.findViewById<BaseGenericView>(R.id.referenceCustomMedia).enableFirstMedia()
    }

    fun showSlowConnectionMsg() {
        Log.i(TAG, "slow connection")
    }

    /**
     * The dialog is shown on the child fragment manager with ASF_KEY as its tag; setting its
     * callback to this fragment routes closeFeedback back here.
     */
    override fun showFeedback(
        text: String,
        mediaViewData: ArrayList<CustomMediaViewData>?,
        type: FeedbackFragment.Type
    ) {
        val fragment = FeedbackFragment.newInstance(text, mediaViewData, type)
        fragment.callback = this
        fragment.show(childFragmentManager, ASF_KEY)
    }

    override fun showCheckAnswerButton() {
        Log.i(TAG, "check button")
    }

    override fun showPaginatedNextButton() {
        Log.i(TAG, "paginated button")
    }

    /**
     * Only the first selection is recorded, and later taps leave the stored answer unchanged; for
     * example, position 2 with answerOption[2].isCorrect true sets isAnsweredCorrectly to true.
     */
    override fun selectedPosition(position: Int) {
        // save the answer.
        question?.let {
            if (!it.isAnswered) {
                it.isAnswered = true
                it.isAnsweredCorrectly = it.answerOption[position].isCorrect
                // answer mirrors isAnsweredCorrectly and does not hold the chosen position.
                it.answer = it.isAnsweredCorrectly
            }
        }
    }

    /////////////// GenericView delegate
    override fun downloadImage(filePath: String, completion: (String) -> Unit) {
        Log.i(TAG, "download")
    }

    override fun startPrefetch() {
        Log.i(TAG, "start prefetch")
    }

    override fun showInternetDisconnected() {
        callback?.showInternetDisconnected()
    }

    override fun showDownloadError() {
        callback?.showDownloadError()
    }

    /**
     * Shared playback is paused before the fragment's own pause and resumed before its own resume,
     * following the fragment's visibility.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        CurrentlyPlaying.onResume()
        super.onResume()
    }

    override fun closeFeedback() {
        Log.d("MultipleChoiceFragment", "closeFeedback")
        view!!.findViewById<MCOptionsView>(R.id.optionsView).removeFeedback()
    }

    /**
     * Playback is released before the view hierarchy is torn down.
     */
    override fun onDestroyView() {
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    /**
     * Once playback completes, the options become enabled and visible; both lookups are null-safe
     * in case the view is already gone.
     */
    override fun playCompleted() {
        view?.findViewById<MCOptionsView>(R.id.optionsView)?.enableOptions()
        view?.findViewById<MCOptionsView>(R.id.optionsView)?.visibility = View.VISIBLE
    }

    override fun internetError() {
        callback?.showInternetDisconnected()
    }

    /**
     * Restarts only the stage that has not finished: if the options failed, the flag is still
     * false and the whole chain reloads from the instruction; after that, only the reference media
     * reloads.
     */
    override fun retryInternet() {
        if (!isInsDescCustomViewDataDownloaded) {
            loadCustomMediaContent { showNextButtonAnimation() }
        } else if (!isReferenceCustomViewDataDownloaded) {
            loadReferenceMedia { }
        }
    }

    /**
     * An API retry takes the same path as an internet retry.
     */
    override fun retryApiRequest() {
        retryInternet()
    }

    /**
     * Implemented by the host Activity to receive navigation, active-fragment updates and load
     * errors from this fragment.
     */
    interface Callback {
        fun nextLanguageFragmentButtonClicked()
        fun updateActiveFragment(incomingFragment: Fragment)
        fun showDownloadError()
        fun showInternetDisconnected()
        fun onVideoPlayerError(fragment: Fragment, message: String)
        fun finishActivity()
    }

    /**
     * Bundle keys shared by newInstance and the argument reads in onCreateView and onViewCreated.
     */
    companion object {
        private const val INSTRUCTION_TEXT_KEY = "instruction"
        private const val INSTRUCTION_TEXT_MEDIA_KEY = "instructionMedia"

        private const val DESCRIPTION_TEXT_KEY = "description"
        private const val DESCRIPTION_TEXT_MEDIA_KEY = "descriptionMedia"

        private const val REFERENCE_TEXT_KEY = "reference"
        private const val REFERENCE_TEXT_MEDIA_KEY = "referenceMedia"

        private const val QUESTION_KEY = "question"
        private const val ASF_KEY = "AnswerSpecificFeedbackFragment"
        private const val SUB_TYPE = "subtype"

        /**
         * The reference text and media come from the question, which is also parceled whole;
         * ASF_KEY is used both as the feedback flag key and as the feedback dialog tag.
         */
        fun newInstance(languageModelData: CommonMCViewModel.LanguageModelData): LanguageFragment {
            val fragment = LanguageFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(QUESTION_KEY, languageModelData.question)
                putString(SUB_TYPE, languageModelData.subType)
                putBoolean(ASF_KEY, languageModelData.isFeedback)
                putString(DESCRIPTION_TEXT_KEY, languageModelData.descriptionText)
                putParcelableArrayList(DESCRIPTION_TEXT_MEDIA_KEY, languageModelData.descriptionMedia)
                putString(REFERENCE_TEXT_KEY, languageModelData.question.referenceText)
                putParcelableArrayList(
                    REFERENCE_TEXT_MEDIA_KEY, languageModelData.question.referenceMedia
                )
                putString(INSTRUCTION_TEXT_KEY, languageModelData.instruction)
                putParcelableArrayList(INSTRUCTION_TEXT_MEDIA_KEY, languageModelData.instructionMedia)
            }


            return fragment
        }
    }
}
