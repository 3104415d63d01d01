/*
 * Runs a short-answer interaction screen in the lesson player. It builds a ShortAnswersViewModel
 * from the "lessonKey" and "activityKey" arguments, restores saved answers and attempt counts from
 * the server, and passes the question data to the multi-part answer view. Two flags,
 * isCheckButtonShowing and isNextButtonShowing, gate the slide-up button animations. The
 * next-button flag also decides whether leaving the screen must first save results through
 * finalAnswers. Saving shows the shared loading screen on lessonViewModel; a failure shows a
 * snackbar whose retry repeats the same call.
 */
package com.veldazo.dswplayer.interactions.shortAnswers.view.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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
import com.veldazo.dswplayer.databinding.FragmentShortAnswersBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.shortAnswers.view.customView.ShortAnswerItemView
import com.veldazo.dswplayer.interactions.shortAnswers.viewModel.ShortAnswersViewModel
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.GlobalUserAnswer
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

import org.json.JSONObject

/**
 * Acts as the callback target for the header views, the media widgets, the answer view, the popup
 * list and its own view model, so most overrides below are driven by those components.
 */
class ShortAnswersFragment : Fragment(),
    HeaderView.Callbacks, SecondaryView.Callbacks, TopHeaderView.Callbacks,
    BaseGenericView.Callback, ShortAnswerMultiPartFragmentCallback,
    ShortAnswerItemView.ShortAnswerMultiPartFragmentCallbacks, ShortAnswersViewModel.Callback,
    ShortAnswerItemView.ColorCallBack,PopUpInterface {
    /**
     * Lazy because requireActivity is only valid once the fragment is attached; the cast assumes
     * the host is MainActivityPlayer, and the view model is shared with that activity.
     */
    val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }
    lateinit var binding: FragmentShortAnswersBinding
    lateinit var viewModel: ShortAnswersViewModel
    /**
     * Set to this in onViewCreated before fetchUserAnswers runs, because fetchUserAnswers passes
     * it to setData with a non-null assertion.
     */
    private var colorCallback: ShortAnswerItemView.ColorCallBack? = null
    private var isCheckButtonShowing = false
    private var isNextButtonShowing = false
    /**
     * Starts empty and is replaced only when the server returns saved answers; whatever it holds
     * when setData runs is handed to the answer view.
     */
    private var typedAnswersArrayList = ArrayList<Answers>()
    /**
     * One-shot guard that is never reset here, so a fragment instance requests the next
     * interactions at most once.
     */
    private var isNextButtonClicked: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding =
            FragmentShortAnswersBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.headerView.setCallback(this)
        binding.unitHeaderView.callback = this
        binding.unitHeaderView.setJumpToActivityText(
            lessonViewModel.getActivityPageText()
        )
        binding.seeMore.callback = this
        colorCallback = this
        // The view model is built from the lesson argument, and dswActivity is assigned right
        // after it. fetchUserAnswers reads dswActivity?.contentId, so this assignment must stay
        // ahead of that call.
        viewModel = ShortAnswersViewModel(
            this, requireArguments().getParcelable("lessonKey")
        )

        viewModel.dswActivity = requireArguments().getParcelable("activityKey")
        viewModel.onCreate()
        fetchUserAnswers()
        // When secondary screens are used the see-more panel is hidden; otherwise it is shown and
        // its media widget is configured before loadCustomView loads it.
        if (viewModel.isSecondaryScreens()) binding.seeMore.visibility =
            GONE else {
            binding.seeMore.showContent()
            setSecondaryContent()
        }
        // Shows the initial attempt count right away; fetchUserAnswers overwrites it once saved
        // results arrive.
        binding.inclCheckAnswerButton.checkButtonCountTextView.text =
            viewModel.attemptCount.toString()
        binding.headerView.setCallback(this)
        setInstruction()
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        loadCustomView()
        // Installs keyboard-dismissing touch listeners across the whole layout tree, and also
        // gives the answer view the same root for its snackbars.
        setupParent(binding.rootContainer)
        binding.shortAnswersMultiPartView.setSnackBarParentView(binding.rootContainer)
        binding.shortAnswersMultiPartView.setCallbackListeners(this)
        // Focus on the instruction area hides the soft keyboard, using the fragment root's window
        // token.
        binding.primaryView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val imm: InputMethodManager =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    view.windowToken, 0
                )
            }
        }
        // The guard stops rapid repeated taps from calling loadNextInteractions again while the
        // next interaction is still loading.
        binding.inclNextButtonLayout.nextButton.setOnClickListener {
            if (!isNextButtonClicked) {
                isNextButtonClicked = true
                lessonViewModel.loadNextInteractions()
            }
        }
        // After asking the answer view for solutions, the icon follows getShowSolution: filled
        // bulb while solutions show, outline bulb otherwise.
        binding.inclNextButtonLayout.solutionButton.setOnClickListener {
            binding.shortAnswersMultiPartView.getSolutions()
            if (binding.shortAnswersMultiPartView.getShowSolution()) {
                binding.inclNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_fill, 0, 0, 0
                )
            } else {
                binding.inclNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_line, 0, 0, 0
                )
            }
        }
        // The count is decremented before finalAnswers so the saved result carries the new count,
        // and completion is reported when it reaches 0. With 1 attempt left, a tap saves count 0
        // with completed=true; with 3 left, it saves 2 and false. The next layout is then shown
        // without animation and the flag set, so later showNextButton calls only reveal
        // bottomViewScroll.
        binding.inclCheckAnswerButton.checkButtonTextView.setOnClickListener {
            checkAnswer()
            viewModel.attemptCount = viewModel.attemptCount - 1
            finalAnswers {
            }
            binding.shortAnswersMultiPartView.disableAllAnswerButtons()
            binding.inclNextButtonLayout.nextButtonLayout.visibility = VISIBLE
            isNextButtonShowing = true
        }
    }

    /**
     * Stops the interaction timer, builds an ActivityResults from the current state, shows the
     * loading screen and saves it. Success hides the loading screen after invoking response. An
     * error whose exception text contains the already-completed message is passed to response as
     * success; any other error shows a snackbar whose retry re-runs finalAnswers with the same
     * response.
     */
    fun finalAnswers(response: (String) -> Unit) {
        ActivityDuration.closeInteractionTime()
        // Completion is derived from attemptCount == 0, and the activity index comes from the host
        // activity's view model.
        val activityResults = ActivityResults(
            (activity as MainActivityPlayer).lessonViewModel.activityIndex,
            viewModel.dswActivity?.contentId.toString(),
            LessonFlow.courseContentId,
            ActivityDuration.getDuration(),
            getInteractionList(viewModel.attemptCount == 0),
            null, LessonFlow.studentId
        )
        lessonViewModel.loadingScreen.postValue(true)
        viewModel.saveTypeInActivityResults(activityResults, {
            response(this.toString())
            lessonViewModel.loadingScreen.postValue(false)
        }, { errorMsg, exception ->
            //calls if it got any type error
            lessonViewModel.loadingScreen.postValue(false)
            if (exception.toString().contains("The given activity index is already completed.")) {
                response(exception.toString())
            } else {
                showError(errorMsg) { finalAnswers(response) }
            }
        })
    }

    /**
     * Wraps the first interaction of dswActivity in a one-element list and uses isCompleted for
     * both boolean slots. Missing fields become the string "null" through toString, because the
     * values are read null-safely. If the interactions list is present, get(0) requires it to be
     * non-empty.
     */
    private fun getInteractionList(isCompleted: Boolean): List<Interaction> {
        val interaction = viewModel.dswActivity?.interactions?.get(0)
        val interactionList = ArrayList<Interaction>()
        interactionList.add(
            Interaction(
                interaction?.activityNumber.toString(),
                interaction?.category.toString(),
                viewModel.attemptCount,
                isCompleted,
                isCompleted,
                interaction?.contentId.toString(),
                interaction?.firstItemAsExample ?: false,
                0,
                false,
                false,
                getUserAnswerList()
            )
        )
        return interactionList
    }

    /**
     * Reads the answer view's current state into a single UserAnswer and returns it as a
     * one-element list.
     */
    private fun getUserAnswerList(): ArrayList<UserAnswer> {
        val userAnswer = binding.shortAnswersMultiPartView.saveUserAnswerToGlobalUserAnswer()
        val userAnswerList = ArrayList<UserAnswer>()
        userAnswerList.add(userAnswer)
        GlobalUserAnswer().userAnswer = userAnswerList
        return userAnswerList
    }

    /**
     * Loads saved results for this activity's contentId. A payload with a top-level "response" key
     * skips restoring. Otherwise it is parsed with gson to restore duration, attempt count,
     * completion state and typed answers. setData runs in both cases, so the answer view is filled
     * either with restored answers or with the empty list.
     */
    fun fetchUserAnswers() {
        viewModel.getTypeInActivityResults(
            viewModel.dswActivity?.contentId.toString(),
            {
                if (JSONObject(it.toString()).has("response")) {
                } else {
                    val activityResult =
                        HelperFunctions.gson.fromJson(it.toString(), ActivityResults::class.java)
                    val getCurrentInteraction: Interaction? =
                        activityResult?.interactions?.get(0)
                    ActivityDuration.setPreviousActivityDuration(activityResult?.duration ?: 0)
                    // A missing checkAnswerCount becomes 0, which later makes getInteractionList
                    // report the interaction as completed.
                    viewModel.attemptCount = getCurrentInteraction?.checkAnswerCount ?: 0
                    val isCompleted = getCurrentInteraction?.completed == true
                    // A completed interaction reopens read-only: answers are locked, the check
                    // button is hidden and the next button is animated in.
                    if (isCompleted) {
                        binding.shortAnswersMultiPartView.disableAllAnswerButtons()
                        hideCheckButton()
                        showNextButton()
                    } else {
                        setCheckAttemptCount()
                    }
                    val userAnswer: UserAnswer? =
                        getCurrentInteraction?.userAnswer?.get(0)
                    if (userAnswer?.answers != null) {
                        typedAnswersArrayList = userAnswer.answers!!
                        binding.shortAnswersMultiPartView.setApiGivenAnswersArrayList(
                            userAnswer.answers!!
                        )
                        binding.shortAnswersMultiPartView.getShortAnswersMultiPartAdapter()
                            ?.notifyDataSetChanged()
                    }
                }
                // Runs after the restore step so that typedAnswersArrayList already holds any
                // saved answers when the answer view is populated.
                viewModel.interactions?.let { interactions ->
                    interactions.contents?.let { it1 ->
                        binding.shortAnswersMultiPartView.setData(
                            colorCallback!!,
                            it1,
                            viewModel.getColumnQuestions(),
                            viewModel.getAnswers(),
                            viewModel.isFirstItemExample(),
                            typedAnswersArrayList,
                            viewModel.getShortAnswerMediaContent(),
                            viewModel
                        )
                    }
                }
                lessonViewModel.loadingScreen.postValue(false)
            },
            {
                lessonViewModel.loadingScreen.postValue(false)
                // The retry repeats the whole fetch, including restoring answers and calling
                // setData again.
                showError(it) { fetchUserAnswers() }
            }
        )
    }

    private fun setCheckAttemptCount() {
        binding.inclCheckAnswerButton.checkButtonCountTextView.text =
            viewModel.attemptCount.toString()
    }

    /**
     * Walks the view tree recursively. Every view that is not an EditText, ViewGroups included,
     * gets a touch listener that closes the keyboard and clears focus. The listener returns false
     * so the touch is not consumed and normal click handling still runs.
     */
    private fun setupParent(view: View) {
        //let's set up touch listener for non text box views to hide keyboard
        if (view !is EditText) {
            view.setOnTouchListener { _, _ ->
                context?.let { context -> HelperFunctions.closeKeyBoard(context, view) }
                view.clearFocus()
                false
            }
        }
        if (view is ViewGroup) { // if the view is the container
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupParent(innerView)
            }
        }
    }

    /**
     * Disables the button as well as hiding it, and clears the flag so showCheckButton can animate
     * it in again.
     */
    private fun hideCheckButton() {
        binding.inclCheckAnswerButton.checkButtonTextView.isEnabled = false
        binding.inclCheckAnswerButton.checkButtonTextView.isClickable = false
        binding.inclCheckAnswerButton.checkButtonLayout.visibility = GONE
        isCheckButtonShowing = false
    }

    /**
     * Loads the secondary media first, and loads the auxiliary media only when that succeeds. A
     * failure at either stage shows an internet or API snackbar whose retry restarts from the
     * secondary media.
     */
    fun loadCustomView() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).loadContent({
            binding.auxiliaryMedia.loadContent({
                //callback
            }, { // error
                showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
            }, {
                showError(CustomSnackbar.Type.API) { loadCustomView() }
            })
        }, { // error
            showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
        }, {
            showError(CustomSnackbar.Type.API) { loadCustomView() }
        })
    }

    /**
     * Configures the secondary media widget inside the see-more panel with font size, callback,
     * retry count and its text and media; loading happens later in loadCustomView.
     */
    private fun setSecondaryContent() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14.0f
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).setData(
            viewModel.getSecondaryText(),
            viewModel.getSecondaryMedia(),
            viewModel.getSubType()
        )
    }

    /**
     * Same setup as the secondary widget, but with only the auxiliary media source and subtype.
     */
    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14.0f
        binding.auxiliaryMedia.callback = this
        binding.auxiliaryMedia.retryCount = -1
        binding.auxiliaryMedia.setData(
            "",
            viewModel.getAuxiliaryMedia(),
            viewModel.getSubType()
        )
    }

    /**
     * Mirrors setAuxiliaryMedia for the image widget using the auxiliary image source.
     */
    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14.0f
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData(
            "",
            viewModel.getAuxiliaryImageMedia(),
            viewModel.getSubType()
        )
    }

    /**
     * Each part is shown only if its HTML-converted text is non-empty, and the whole primary view
     * is hidden when both are empty. Example: title "Part A" with empty instructions hides the
     * instructions TextView, sets the title, keeps primaryView visible and calls
     * isInstructionsEmpty(false).
     */
    private fun setInstruction() {
        val interactionTitle = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        var instructions = HelperFunctions.setHtml(viewModel.getInstruction())
        val isInstructionsAvailable = instructions.isNotEmpty() || interactionTitle.isNotEmpty()
        if (instructions.isNotEmpty()) {
            binding.primaryView.setInstruction(instructions)
        } else binding.primaryView.findViewById<TextView>(R.id.instructions).visibility =
            GONE
        if (interactionTitle.isNotEmpty()) {
            binding.primaryView.setInteractionTitle(interactionTitle)
        } else binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility =
            GONE
        binding.headerView.isInstructionsEmpty(!isInstructionsAvailable)
        binding.primaryView.visibility = if (isInstructionsAvailable) VISIBLE else GONE
    }

    private fun checkAnswer() {
        hideCheckButton()
    }

    /**
     * Raises the activity-wide error overlay and anchors the snackbar to the host's
     * activityContainer. The action lambda clears the overlay before running callback, so each
     * retry starts without the overlay.
     */
    fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        lessonViewModel.showErrorOverlay.postValue(true)
        val rootView = (activity as MainActivityPlayer).findViewById<View>(R.id.activityContainer)
        CustomSnackbar.make(rootView as ViewGroup, type) {
            lessonViewModel.showErrorOverlay.postValue(false)
            callback.invoke()
        }.show()
    }

    override fun isShowNextButton(isShow: Boolean) {
        if (isShow) {
            scrollToBottom()
            showNextButton()
        } else hideNextButton()
    }

    /**
     * Scrolling and animating happen only when the button is not already showing, so repeated true
     * calls do not re-scroll the screen.
     */
    override fun isShowCheckButton(isShow: Boolean) {
        if (isShow) {
            if (!isCheckButtonShowing) {
                scrollToBottom()
                showCheckButton()
            }
        } else {
            hideCheckButton()
        }
    }

    /**
     * The layout is set to GONE first so the slide-up animation reveals it from onAnimationStart;
     * it becomes clickable only in onAnimationEnd. The flag is set immediately, so a call made
     * during the animation takes the else branch and only reveals bottomViewScroll.
     */
    private fun showNextButton() {
        if (!isNextButtonShowing) {
            binding.inclNextButtonLayout.nextButtonLayout.visibility = GONE
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    binding.inclNextButtonLayout.nextButtonLayout.visibility = VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    binding.inclNextButtonLayout.nextButton.isClickable = true
                    binding.inclNextButtonLayout.nextButtonLayout.isEnabled = true
                    binding.bottomViewScroll.visibility = VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

            })
            if (!isNextButtonShowing) binding.inclNextButtonLayout.nextButtonLayout.startAnimation(
                animation
            )
            isNextButtonShowing = true
        } else {
            binding.bottomViewScroll.visibility = VISIBLE
        }
    }

    /**
     * Acts only when the flag says the button is showing, which keeps the flag and the visibility
     * in step.
     */
    private fun hideNextButton() {
        if (isNextButtonShowing) {
            binding.inclNextButtonLayout.nextButtonLayout.visibility = GONE
            binding.bottomViewScroll.visibility = GONE
            isNextButtonShowing = false
        }
    }

    /**
     * The flag is set as soon as the animation starts, while clickability is restored only when
     * the animation ends. A tap during the slide-up therefore has no effect, because
     * hideCheckButton disabled the button.
     */
    private fun showCheckButton() {
        if (!isCheckButtonShowing) {
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = VISIBLE
            if (!isCheckButtonShowing) {
                val checkButtonLayout = binding.inclCheckAnswerButton.checkButtonLayout
                val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        binding.inclCheckAnswerButton.checkButtonLayout.visibility =
                            VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        binding.inclCheckAnswerButton.checkButtonTextView.isClickable = true
                        binding.inclCheckAnswerButton.checkButtonTextView.isEnabled = true
                        binding.inclCheckAnswerButton.checkButtonLayout.isEnabled = true
                        binding.bottomViewScroll.visibility = VISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }

                })
                checkButtonLayout.startAnimation(animation)
            }
            isCheckButtonShowing = true
        }
    }

    /**
     * Uses the scroll view's own height as the target y; ScrollView clamps the target to its
     * scrollable range.
     */
    private fun scrollToBottom() {
        binding.interactionScrollView.smoothScrollTo(
            0,
            binding.interactionScrollView.height
        )
    }

    /**
     * Clears the error overlay before reloading both media widgets through the same chained load.
     */
    override fun reloadCustomMedia(id: BaseGenericView) {
        lessonViewModel.showErrorOverlay.postValue(false)
        loadCustomView()
    }

    /**
     * Only changes opacity and the content description: true gives full opacity and "checkAnswer",
     * false gives 0.5 and "checkAnswerFaded". It does not change whether the button is enabled.
     */
    override fun setFadedColor(value: Boolean) {
        if (value) {
            binding.inclCheckAnswerButton.checkButtonTextView.contentDescription = "checkAnswer"
            binding.inclCheckAnswerButton.checkButtonCountTextView.alpha = 1.0F
            binding.inclCheckAnswerButton.checkButtonTextView.alpha = 1.0F
        } else {
            binding.inclCheckAnswerButton.checkButtonTextView.contentDescription = "checkAnswerFaded";
            binding.inclCheckAnswerButton.checkButtonCountTextView.alpha = .5F;
            binding.inclCheckAnswerButton.checkButtonTextView.alpha = .5F;
        }
    }

    override fun enableButton() {
    }

    override fun playCompleted() {
    }

    /**
     * Back navigation follows the same path as closing, so unchecked answers are saved first.
     */
    fun onBackPressed() {
        closeInteractions();
    }

    /**
     * Pauses media and stops the interaction timer; onResume restarts both, so time spent in the
     * background is kept out of the measured duration.
     */
    override fun onPause() {
        binding.scrollView.scrollTo(0, 1)
        CurrentlyPlaying.onPause()
        ActivityDuration.closeInteractionTime()
        super.onPause()
    }

    /**
     * Reloads both media widgets each time the fragment resumes and retries pending media API
     * calls.
     */
    override fun onResume() {
        loadCustomView()
        CurrentlyPlaying.onResume()
        CurrentlyPlaying.apiRetry()
        ActivityDuration.startInteractionTime()
        super.onResume()
    }

    override fun onDestroyView() {
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    /**
     * Before the answers are checked, the results are saved first and the interaction closes from
     * the save callback. Once the next button is showing, the close is immediate.
     */
    override fun closeInteractions() {
        if (!isNextButtonShowing) finalAnswers {
            lessonViewModel.closeInteractions()
        } else {
            lessonViewModel.closeInteractions()
        }
    }

    /**
     * The snackbar's retry does nothing beyond clearing the error overlay.
     */
    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET) { }
    }

    /**
     * The popup is focusable and outside-touchable with a transparent background. It is shown as a
     * dropdown under the page label, shifted 90 pixels up.
     */
    override fun showPopup(page: TextView) {
        val popupWindow = showJumpToActivity()
        popupWindow.isOutsideTouchable =true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.showAsDropDown(page, 0,-90)

    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    /**
     * Inflates the popup layout with no parent, so the popup's WRAP_CONTENT sizes it, and gives
     * the list adapter this fragment as its PopUpInterface.
     */
    private fun showJumpToActivity(): PopupWindow {
        val inflater :LayoutInflater =  activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val custom_view : View = inflater.inflate(R.layout.popup_layout,null)
        val list : RecyclerView = custom_view.findViewById(R.id.pop_list)
        list.layoutManager = LinearLayoutManager(requireActivity())
        list.adapter = PopUpAdapter(list,requireActivity(),this)
        return PopupWindow(custom_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Resets scroll and pauses media in both cases. Showing restores the interaction view and
     * whichever bottom button matches isNextButtonShowing; hiding removes both buttons and stops
     * playback. The flags are left untouched, so a later show restores the same button.
     */
    override fun hideBaseView(show: Boolean) {
        binding.scrollView.scrollTo(0, 1)
        CurrentlyPlaying.pausePlaying()
        if (show) {
            binding.interactionScrollView.visibility = VISIBLE
            CurrentlyPlaying.onResume()
            if (isNextButtonShowing) {
                binding.inclNextButtonLayout.nextButtonLayout.visibility =View.VISIBLE
                binding.inclCheckAnswerButton.checkButtonLayout.visibility = GONE
            } else binding.inclCheckAnswerButton.checkButtonLayout.visibility = VISIBLE
        } else {
            binding.interactionScrollView.visibility = GONE
            binding.inclCheckAnswerButton.checkButtonLayout.visibility =GONE
            CurrentlyPlaying.stopPlaying()
            if (isNextButtonShowing) binding.inclNextButtonLayout.nextButtonLayout.visibility =GONE
        }
    }

    override fun setTitle(title: String) {
        binding.unitHeaderView.setTitle(title)
    }

    override fun setActivityTitle(title: String) {
        binding.headerView.setActivityTitle(title)
    }

    /**
     * The same stage color tints both the header and the primary view.
     */
    override fun setStageColor(stage: String) {
        val color = getStageColor(stage)
        binding.headerView.setStageHeader(color)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(color)
    }

    /**
     * Matching is exact and case-sensitive, so any unlisted value, such as "Mastery" with a
     * capital M, falls back to the survival color.
     */
    private fun getStageColor(stage: String): Int {
        return when (stage) {
            "survival" -> ContextCompat.getColor(
                requireContext(),
                R.color.survivalStage
            )
            "threshold" -> ContextCompat.getColor(
                requireContext(),
                R.color.thresholdStage
            )
            "milestone" -> ContextCompat.getColor(
                requireContext(),
                R.color.milestoneStage
            )
            "upperWaystage" -> ContextCompat.getColor(
                requireContext(),
                R.color.upperWayStage
            )
            "waystage" -> ContextCompat.getColor(
                requireContext(),
                R.color.wayStage
            )
            "mastery" -> ContextCompat.getColor(
                requireContext(),
                R.color.masteryStage
            )
            else -> ContextCompat.getColor(requireContext(), R.color.survivalStage)
        }
    }

    /**
     * Follows the same pattern as closeInteractions. Unchecked answers are saved before jumping.
     * Once the next button shows, the activity is marked completed first and then the jump
     * happens.
     */
    override fun saveAnswersCallBack(position: Int) {
        if (!isNextButtonShowing) finalAnswers {
            lessonViewModel.jumpToInteraction(position)
        } else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }
}
