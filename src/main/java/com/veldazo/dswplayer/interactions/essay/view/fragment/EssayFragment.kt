/*
 * Runs one essay question of a lesson: the learner types a free-text answer, spends a check
 * attempt to submit it, can toggle a model answer, and then moves on with the next button. When
 * the view is created, the fragment builds an EssayViewModel from the fragment arguments, restores
 * any saved result, fills the instruction and media views, and wires the button and text
 * listeners. Every check or exit path saves an ActivityResults record through the view model. The
 * shared lesson view model of the host activity drives the loading overlay, the error overlay and
 * navigation. Button state is kept in boolean flags that the show and hide methods test before
 * touching views, and media loading is repeated on resume after any error.
 */
package com.veldazo.dswplayer.interactions.essay.view.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.ActivityDuration
import com.veldazo.dswplayer.LessonFlow
import com.veldazo.dswplayer.PopUpAdapter
import com.veldazo.dswplayer.PopUpInterface
import com.veldazo.dswplayer.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.HeaderView
import com.veldazo.dswplayer.customViews.SecondaryView
import com.veldazo.dswplayer.customViews.TopHeaderView
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying
import com.veldazo.dswplayer.databinding.FragmentEssayBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.essay.viewModel.EssayViewModel
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import org.json.JSONObject

/**
 * This fragment shows the essay question type with ability to retry given amount number of times, reveal the modal answer. The question can consists of auxiliary or secondary media. When all the attempt finish, it shows the next button and allow to proceed to next question.
 * @property secondary is the secondary callbacks that used for the secondary view
 */
class EssayFragment : Fragment(),
    HeaderView.Callbacks,
    SecondaryView.Callbacks,
    BaseGenericView.Callback,
    TopHeaderView.Callbacks,
    EssayFragmentCallback, EssayViewModel.Callback, PopUpInterface {
    /**
     * Resolved on first use, so it needs the fragment to be attached to a MainActivityPlayer host;
     * any other host fails the cast.
     */
    private val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }
    internal lateinit var binding: FragmentEssayBinding
    var secondary: SecondaryView.Callbacks? = null
    lateinit var viewModel: EssayViewModel
    var callback: HeaderView.Callbacks? = null
    /**
     * These flags mirror what the check and next layouts currently show, so repeated show or hide
     * calls do nothing. isNextButtonShowing also decides whether exit paths must save the answer
     * first.
     */
    private var isCheckButtonShowing = false
    private var isNextButtonShowing = false
    /**
     * Set on the first tap of the next button and never cleared in this fragment, so extra taps
     * cannot load the next interactions twice.
     */
    private var isNextButtonClicked = false
    /**
     * Starts true, becomes false whenever showError runs, and returns to true only when the whole
     * media chain in loadCustomView succeeds; onResume reloads media while it is false.
     */
    internal var isCustomMediaLoaded = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentEssayBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.headerView.setCallback(this)
        binding.unitHeaderView.callback = this
        binding.unitHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.SeeMore.callback = this
        binding.scrollView.scrollTo(0, 1)
        // dswActivity is assigned before viewModel.onCreate() runs and before the getters below
        // read the secondary, auxiliary, instruction and model answer data.
        viewModel = EssayViewModel(this, requireArguments().getParcelable("lessonKey"))
        viewModel.dswActivity = requireArguments().getParcelable("activityKey")
        viewModel.onCreate()

        // Restoring a saved result can overwrite the attempt count, fill the typed text and switch
        // straight to the next button, before the label below is set from the current count.
        fetchUserAnswers()

        if (viewModel.isSecondaryScreens()) {
            binding.SeeMore.visibility = View.GONE
        } else {
            binding.SeeMore.showContent()
            setSecondaryContent()
        }
        // Shows the attempt count held at this point; fetchUserAnswers rewrites the label if it
        // restores a saved count.
        binding.inclCheckAnswerButton.checkButtonCountTextView.text =
            viewModel.attemptCount.toString()
        setInstruction()
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        loadCustomView()
        setupParent(binding.rootContainer)
        setEssayCustomView()
        binding.inclNextButtonLayout.nextButton.setOnClickListener {
            if (!isNextButtonClicked) {
                isNextButtonClicked = true
                lessonViewModel.loadNextInteractions()
            }
        }

        // Swaps the field background on focus changes and stops any playing media once the learner
        // starts typing.
        binding.TypedText.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    binding.TypedText.background =
                        ContextCompat.getDrawable(requireContext(), R.drawable.edit_text_background)
                } else {
                    binding.TypedText.background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.edit_text_highlighted
                    )
                    CurrentlyPlaying.stopPlaying()
                }
            }

        // Each tap toggles the model answer on and off and switches the bulb icon between the
        // filled and line versions. The check layout is hidden on every tap, so revealing the
        // answer also removes the check option.
        binding.inclNextButtonLayout.solutionButton.setOnClickListener {
            binding.scrollView.scrollTo(0, 1)
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            if (binding.ModelAns.visibility == View.GONE) {
                showAnswer()
                binding.inclNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_fill,
                    0,
                    0,
                    0
                )
            } else {
                binding.ModelAns.visibility = View.GONE
                binding.inclNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_line,
                    0,
                    0,
                    0
                )
            }
        }

        binding.TypedText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty field dims the check label and count to 0.5 alpha and changes the
                // content description; any text restores full alpha and scrolls to the bottom of
                // the scroll view.
                if (s.toString().isEmpty()) {
                    binding.inclCheckAnswerButton.checkButtonTextView.alpha = 0.5f
                    binding.inclCheckAnswerButton.checkButtonCountTextView.alpha = 0.5f
                    binding.inclCheckAnswerButton.checkButtonTextView.contentDescription =
                        "checkAnswerFaded"
                } else {
                    if (viewModel.getAuxiliaryImageMedia().isNotEmpty()) {
                        binding.scrollView.scrollTo(0, binding.scrollView.bottom)
                    } else {
                        binding.scrollView.scrollTo(0, binding.scrollView.bottom)
                    }
                    binding.inclCheckAnswerButton.checkButtonTextView.alpha = 1.0f
                    binding.inclCheckAnswerButton.checkButtonCountTextView.alpha = 1.0f
                    binding.inclCheckAnswerButton.checkButtonTextView.contentDescription =
                        "checkAnswer"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Order matters: updatedAttemptCount lowers the count and rewrites the label before the
        // save reads that label for the stored count. For example, with 3 attempts the label
        // becomes 2 and 2 is saved as not completed; with 1 attempt the count reaches 0 and the
        // record is saved as completed. After any check, the input is locked and the next layout
        // is shown, whatever number of attempts remains.
        binding.inclCheckAnswerButton.checkButtonTextView.setOnClickListener {
            updatedAttemptCount()
            binding.scrollView.scrollTo(0, 1)
            saveUserAnswerToGlobalUserAnswer {
                lessonViewModel.loadingScreen.postValue(false)
            }
            binding.TypedText.isEnabled = false
            binding.TypedText.isFocusable = false
            binding.inclCheckAnswerButton.checkButtonTextView.isEnabled = false
            binding.inclCheckAnswerButton.checkButtonTextView.isClickable = false
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            isNextButtonShowing = true
            hideCheckButton()
        }
    }


    /**
     * Same branch as in onViewCreated, repeated here when a restored result turns out to be
     * completed.
     */
    private fun loadSecondaryContent() {
        if (viewModel.isSecondaryScreens()) {
            binding.SeeMore.visibility = View.GONE
        } else {
            binding.SeeMore.showContent()
            setSecondaryContent()
        }
    }

    /**
     * A success payload that has no "response" key is treated as a saved result and applied to the
     * views; a payload with that key leaves the fresh state as it is. Failures show an error
     * snackbar whose retry calls this method again. The loading overlay is cleared on both
     * outcomes.
     */
    internal fun fetchUserAnswers() {
        viewModel.getTypeInActivityResults("${viewModel.dswActivity?.contentId}",
            {
                if (!it.has("response")) {
                    val interaction = updateUserAnswers(it)
                    if (interaction?.completed == true) {
                        showNextButton()
                        loadSecondaryContent()
                    } else {
                        setCheckAttemptCount()
                    }
                }
                lessonViewModel.loadingScreen.postValue(false)
            }) {
            lessonViewModel.loadingScreen.postValue(false)
            showError(it) { fetchUserAnswers() }
        }
    }


    private fun setCheckAttemptCount() {
        binding.inclCheckAnswerButton.checkButtonCountTextView.text =
            viewModel.attemptCount.toString()
    }

    /**
     * Decrements before the zero check, so only the attempt that takes the count from 1 to 0
     * triggers showNextButton. A count restored as 0 would go to -1 here and skip that branch.
     */
    private fun updatedAttemptCount() {
        viewModel.attemptCount--
        setCheckAttemptCount()
        if (viewModel.attemptCount == 0) {
            showNextButton()
        }
    }


    /**
     * Closes the interaction timer before reading the duration, then sends one ActivityResults
     * record. The record counts as completed only when attemptCount is 0. The loading overlay
     * stays on until the call returns.
     */
    fun saveUserAnswerToGlobalUserAnswer(response: (String) -> Unit) {
        ActivityDuration.closeInteractionTime()
        val activityResults = ActivityResults(
            LessonFlow.activityIndex,
            viewModel.dswActivity?.contentId.toString(),
            LessonFlow.courseContentId,
            ActivityDuration.getDuration(),
            getInteractionList(viewModel.attemptCount == 0),
            null,
            LessonFlow.studentId,
        )
        lessonViewModel.loadingScreen.postValue(true)
        viewModel.saveTypeInActivityResults(activityResults, {
            response(it)
            lessonViewModel.loadingScreen.postValue(false)

        }) { error, msg ->
            lessonViewModel.loadingScreen.postValue(false)
            // An error whose message contains this exact sentence is treated as success, and the
            // callback receives the message text. Any other failure shows a snackbar whose retry
            // runs the whole save again, including closing the timer again.
            if (msg.toString()
                    .contains("The given activity index is already completed.")
            ) {
                response(msg.toString())
            } else {
                showError(error) {
                    saveUserAnswerToGlobalUserAnswer(response)
                }
            }
        }
    }

    /**
     * Reads only the first interaction of the activity. The stored count is parsed back from the
     * check count label, which relies on that label always holding the integer written by
     * setCheckAttemptCount. isCompleted fills two positions of the Interaction constructor.
     */
    private fun getInteractionList(isCompleted: Boolean): ArrayList<Interaction> {
        val interaction = viewModel.dswActivity?.interactions?.get(0)
        val interactionModel = Interaction(
            interaction?.activityNumber.toString(),
            interaction?.category.toString(),
            binding.inclCheckAnswerButton.checkButtonCountTextView.text.toString().toInt(),
            isCompleted,
            isCompleted,
            interaction?.contentId.toString(),
            interaction?.firstItemAsExample ?: false,
            0,
            false,
            false,
            getUserAnswerList(),
        )
        val interactions = ArrayList<Interaction>()
        interactions.add(interactionModel)
        return interactions
    }

    /**
     * Wraps the typed text in a single Answers inside a single UserAnswer. Its state is the string
     * "true" when text is present and "false" when the field is empty.
     */
    private fun getUserAnswerList(): ArrayList<UserAnswer> {
        val inputText = binding.TypedText.text.toString()
        val userAnswersModel = UserAnswer()

        val answers = ArrayList<Answers>()
        val inputAnswer = Answers()
        inputAnswer.answer = inputText
        inputAnswer.state = if (inputText.isNotEmpty()) {
            "true"
        } else {
            "false"
        }
        answers.add(inputAnswer)

        userAnswersModel.answers = answers
        val userAnswers = ArrayList<UserAnswer>()
        userAnswers.add(userAnswersModel)
        return userAnswers
    }


    /**
     * Maps the JSON through Gson into ActivityResults and takes its first interaction. It then
     * restores the previous duration (0 if missing), the attempt count (0 if missing) and the
     * first answer of the first user answer, using an empty string when any link in that chain is
     * null.
     */
    fun updateUserAnswers(jsonObject: JSONObject): Interaction? {
        val activity = HelperFunctions.gson.fromJson(
            jsonObject.toString(),
            ActivityResults::class.java
        )
        val interaction = activity?.interactions?.get(0)
        ActivityDuration.previousActivityDuration = activity?.duration ?: 0
        viewModel.attemptCount = interaction?.checkAnswerCount ?: 0
        binding.TypedText.setText(
            Editable.Factory.getInstance().newEditable(
                interaction?.userAnswer?.get(0)?.answers?.get(0)?.answer ?: ""
            )
        )
        return interaction
    }

    /**
     * Walks the view tree recursively. Every view except an EditText gets a touch listener that
     * closes the keyboard; the listener returns false, so the touch still reaches the view's
     * normal handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupParent(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener { _, _ ->
                context?.let { HelperFunctions.closeKeyBoard(it, view) }
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupParent(innerView)
            }
        }
    }

    // Loads the secondary media, then the auxiliary media, then the auxiliary image media in sequence
    internal fun loadCustomView() {
        // The three media views load one after another, each starting only in the success callback
        // of the one before. A failure at any stage shows an internet or API snackbar whose retry
        // restarts the chain from the secondary media.
        val secondaryView: BaseGenericView =
            binding.SeeMore.findViewById(R.id.secondaryMedia)
        secondaryView.loadContent({
            binding.auxiliaryMedia.loadContent({
                binding.auxiliaryImageMedia.loadContent({
                    isCustomMediaLoaded = true
                    // Once all media have loaded, the interaction area is hidden while the
                    // secondary content body is visible and shown otherwise.
                    binding.interactionScroll.visibility = if (binding.SeeMore.findViewById<View>(R.id.secondaryContentBody).visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }, {
                    showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
                }, {
                    showError(CustomSnackbar.Type.API) { loadCustomView() }
                })
            }, {
                showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
            }, {
                showError(CustomSnackbar.Type.API) { loadCustomView() }
            })
        }, {
            showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
        }, {
            showError(CustomSnackbar.Type.API) { loadCustomView() }
        })
    }

    /**
     * Looks up the secondary media view inside SeeMore and gives it font size, callback, retry
     * count and data from the view model's secondary text, media and subtype.
     */
    private fun setSecondaryContent() {
        binding.SeeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14f
        binding.SeeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.SeeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.SeeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).setData(
            viewModel.getSecondaryText(), viewModel.getSecondaryMedia(), viewModel.getSubType()
        )

    }

    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14f
        binding.auxiliaryMedia.callback = this
        binding.auxiliaryMedia.retryCount = -1
        // Auxiliary media gets an empty text and only the media list; the image variant below
        // follows the same pattern.
        binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.getSubType())
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14f
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData("", viewModel.getAuxiliaryImageMedia(), viewModel.getSubType())
    }


    /**
     * isInstructionsEmpty actually holds the HTML-processed instruction text. Each empty part
     * hides its own TextView, and the primary view is hidden only when both title and instruction
     * are empty; the header is told the same condition.
     */
    private fun setInstruction() {
        val titleText = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        val isInstructionsEmpty = HelperFunctions.setHtml(viewModel.getInstruction())
        val visibility = isInstructionsEmpty.isNotEmpty() || titleText.isNotEmpty()

        if (isInstructionsEmpty.isNotEmpty()) {
            binding.primaryView.setInstruction(isInstructionsEmpty)
        } else {
            binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        }
        if (titleText.isNotEmpty()) {
            binding.primaryView.setInteractionTitle(titleText)
        } else {
            binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        }

        binding.headerView.isInstructionsEmpty(!visibility)
        binding.primaryView.visibility = if (!visibility) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Acts only while the check layout is flagged as showing: it swaps to the next layout, locks
     * the input and clears the flag.
     */
    private fun hideCheckButton() {
        if (isCheckButtonShowing) {
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            binding.TypedText.isEnabled = false
            binding.TypedText.isFocusable = false
            isCheckButtonShowing = false
        }
    }


    /**
     * Tags are processed by HelperFunctions.replaceHtmlTags before display, and the text is made
     * scrollable inside its own view. Showing the answer also replaces the check layout with the
     * next layout.
     */
    private fun showAnswer() {
        var modelanswer = viewModel.getModelAnswer()
        modelanswer = HelperFunctions.replaceHtmlTags(modelanswer)
        binding.ModelAns.visibility = View.VISIBLE
        binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
        binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        binding.ModelAns.movementMethod = ScrollingMovementMethod()
        binding.ModelAns.text = modelanswer
    }

    /**
     * Every error path passes through here, so any fetch, save or media failure clears
     * isCustomMediaLoaded and makes onResume reload media. The snackbar is attached to the host
     * activity's activityContainer. Its action hides the error overlay before running the retry.
     */
    internal fun showError(type: CustomSnackbar.Type, retry: () -> Unit) {
        isCustomMediaLoaded = false
        lessonViewModel.showErrorOverlay.postValue(true)
        val rootView =
            (activity as MainActivityPlayer).findViewById<View>(R.id.activityContainer) as ViewGroup
        CustomSnackbar.make(rootView, type, {
            lessonViewModel.showErrorOverlay.postValue(false)
            retry()
        }).show()
    }

    private fun setEssayCustomView() {
        binding.TypedText.textSize = 14f
    }

    override fun isShowNextButton(isShow: Boolean) {
        if (isShow) {
            showNextButton()
        } else {
            hideNextButton()
        }
    }

    /**
     * Skips showCheckButton when the check layout is already flagged as showing, so the slide-in
     * animation does not restart.
     */
    override fun isShowCheckButton(isShow: Boolean) {
        if (isShow) {
            if (!isCheckButtonShowing) {
                showCheckButton()
            }
        } else {
            hideCheckButton()
        }
    }

    /**
     * Used both when attempts run out and when a completed result is restored; the input is locked
     * in both cases.
     */
    private fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            binding.TypedText.isEnabled = false
            binding.TypedText.isFocusable = false
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        }
    }

    private fun hideNextButton() {
        if (isNextButtonShowing) {
            binding.inclNextButtonLayout.nextButtonLayout.visibility = View.GONE
            isNextButtonShowing = false
        }
    }

    /**
     * The layout is hidden first and becomes visible when the slide-up animation starts; clicks
     * are re-enabled only when it ends. The flag is set straight away, so a second call during the
     * animation does nothing.
     */
    private fun showCheckButton() {
        if (!isCheckButtonShowing) {
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE

            if (!isCheckButtonShowing) {
                val rightSlide =
                    AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
                rightSlide.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        binding.inclCheckAnswerButton.checkButtonTextView.isClickable = true
                        binding.inclCheckAnswerButton.checkButtonLayout.isEnabled = true
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                binding.inclCheckAnswerButton.checkButtonLayout.startAnimation(rightSlide)
            }
            isCheckButtonShowing = true
        }
    }

    /**
     * Media are paused and the interaction timer is closed while the fragment is not in the
     * foreground.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
        ActivityDuration.closeInteractionTime()
    }

    /**
     * Reloads the media chain only if an earlier error cleared isCustomMediaLoaded, then resumes
     * playback and restarts the interaction timer.
     */
    override fun onResume() {
        if (!isCustomMediaLoaded) loadCustomView()
        CurrentlyPlaying.onResume()
        super.onResume()
        ActivityDuration.startInteractionTime()
    }

    override fun onDestroyView() {
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    /**
     * The snackbar shown here has a no-op retry, so its action only clears the error overlay.
     */
    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET) {}
    }

    /**
     * While the next button is hidden, the current text is saved first and closing waits for the
     * save callback; once it is shown, the result was already saved and closing happens at once.
     */
    override fun closeInteractions() {
        if (!isNextButtonShowing) {
            saveUserAnswerToGlobalUserAnswer {
                lessonViewModel.closeInteractions()
            }
        } else {
            lessonViewModel.closeInteractions()
        }
    }

    /**
     * Opens the jump-to-activity list as a dropdown under the page label, shifted 90 pixels up; an
     * outside touch dismisses it.
     */
    override fun showPopup(page: TextView) {
        val popup = showJumpToActivity()
        popup.isOutsideTouchable = true
        popup.isFocusable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.showAsDropDown(page, 0, -90)
    }

    /**
     * The adapter receives this fragment as its PopUpInterface, which is how saveAnswersCallBack
     * gets the chosen position.
     */
    private fun showJumpToActivity(): PopupWindow {
        val inflater: LayoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView: View = inflater.inflate(R.layout.popup_layout, null)
        val popUplist: RecyclerView = popupView.findViewById(R.id.pop_list)
        popUplist.layoutManager = LinearLayoutManager(requireActivity())
        popUplist.adapter = PopUpAdapter(popUplist, requireActivity(), this)
        return PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Clearing focus also resets the field background through the focus listener.
     */
    override fun titleClicked(isExpanded: Boolean) {
        binding.TypedText.clearFocus()
        binding.primaryView.titleClicked(isExpanded)
    }

    /**
     * Shows or hides the interaction area together with the matching button layout. When hiding,
     * media are paused and then stopped; when showing, media resume and the next layout comes back
     * if it was showing, otherwise the check layout.
     */
    override fun hideBaseView(show: Boolean) {
        binding.scrollView.scrollTo(0, 1)
        CurrentlyPlaying.pausePlaying()
        if (show) {
            binding.interactionScroll.visibility = View.VISIBLE
            CurrentlyPlaying.onResume()
            if (isNextButtonShowing) {
                binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            } else {
                binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.VISIBLE
            }
        } else {
            binding.interactionScroll.visibility = View.GONE
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            CurrentlyPlaying.stopPlaying()
            if (isNextButtonShowing) {
                binding.inclNextButtonLayout.nextButtonLayout.visibility = View.GONE
            }
        }
    }

    override fun setTitle(title: String) {
        binding.unitHeaderView.setTitle(title)
    }

    override fun setActivityTitle(title: String) {
        binding.headerView.setActivityTitle(title)
    }

    override fun setStageColor(stage: String) {
        val stageColor = getStageColor(stage)
        binding.headerView.setStageHeader(stageColor)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(stageColor)
    }

    /**
     * Any stage string outside the listed ones falls back to the survival colour.
     */
    private fun getStageColor(stage: String): Int {
        return when (stage) {
            "survival" -> {
                ContextCompat.getColor(requireContext(), R.color.survivalStage)
            }
            "threshold" -> {
                ContextCompat.getColor(requireContext(), R.color.thresholdStage)

            }
            "milestone" -> {
                ContextCompat.getColor(requireContext(), R.color.milestoneStage)

            }
            "upperWaystage" -> {
                ContextCompat.getColor(requireContext(), R.color.upperWayStage)
            }
            "waystage" -> {
                ContextCompat.getColor(requireContext(), R.color.wayStage)
            }
            "mastery" -> {
                ContextCompat.getColor(requireContext(), R.color.masteryStage)

            }
            else -> {
                ContextCompat.getColor(requireContext(), R.color.survivalStage)
            }
        }
    }

    //this function is not implemented
    override fun playCompleted() {}
    /**
     * Mirrors closeInteractions: an unsaved answer is saved before jumping, while an answered
     * activity is marked completed and the jump happens at once.
     */
    override fun saveAnswersCallBack(position: Int) {
        if (!isNextButtonShowing) {
            saveUserAnswerToGlobalUserAnswer {
                lessonViewModel.jumpToInteraction(position)
            }
        } else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    /**
     * Back navigation takes the same save-then-close path as the close action.
     */
    fun onBackPressed() {
        closeInteractions()
    }
}
