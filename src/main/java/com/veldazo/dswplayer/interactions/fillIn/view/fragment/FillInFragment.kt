/*
 * Runs one fill-in exercise screen. onViewCreated builds a FillInViewModel from the "lessonKey"
 * and "activityKey" arguments, restores saved answers, then wires up the media views, the fill-in
 * view and a word-bank bottom sheet. Taps go through onClick: check uses up an attempt and reveals
 * answers, the solution button toggles the solution, and next asks the lesson view model to move
 * on. The flag isNextButtonShowing controls which of the word bank, check button and next layout
 * are visible, and whether answers are saved before a close or jump. Loading and error-overlay
 * state goes to the lesson view model, and each failure shows a snackbar whose action retries the
 * failed step.
 */
package com.veldazo.dswplayer.interactions.fillIn.view.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.veldazo.dswplayer.ActivityDuration
import com.veldazo.dswplayer.PopUpAdapter
import com.veldazo.dswplayer.PopUpInterface
import com.veldazo.dswplayer.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.HeaderView
import com.veldazo.dswplayer.customViews.SecondaryView
import com.veldazo.dswplayer.customViews.TopHeaderView
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying
import com.veldazo.dswplayer.databinding.FragmentFillInDswBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.fillIn.viewModel.FillInViewModel
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import org.json.JSONObject

/**
 * Hosts one fill-in activity; the player's LessonViewModel is the lesson-wide owner of loading,
 * error overlay, navigation and closing.
 */
class FillInFragment :
    Fragment(),
    View.OnClickListener,
    HeaderView.Callbacks,
    TopHeaderView.Callbacks,
    SecondaryView.Callbacks,
    BaseGenericView.Callback,
    FillInViewModel.Callback,
    PopUpInterface {
    /**
     * Lazy, so requireActivity is not called before the fragment is attached. The cast assumes the
     * host is MainActivityPlayer and throws ClassCastException on first use otherwise.
     */
    private val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }
    private val TAG: String = FillInFragment::class.java.simpleName
    internal lateinit var binding: FragmentFillInDswBinding
    /**
     * Only showNextButton sets this, and nothing here resets it. Once true, close and jump skip
     * saving, and the check button and word bank stay hidden.
     */
    private var isNextButtonShowing = false
    /**
     * Guards against double taps, so loadNextInteractions runs at most once per fragment instance.
     */
    private var isNextButtonClicked = false
    private var behavior: BottomSheetBehavior<*>? = null
    lateinit var viewModel: FillInViewModel
    /**
     * Starts true. showError sets it false so the next onResume calls loadCustomView again, and
     * only a full success in loadCustomView sets it back to true.
     */
    internal var isCustomMediaLoaded: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Passes attachToParent false because the fragment manager attaches the returned root
        // itself.
        binding = FragmentFillInDswBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.topHeaderView.callback = this
        binding.topHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.headerView.setCallback(this)
        binding.secondaryView.callback = this
        // The view model must exist before fetchUserAnswers and loadFillInInteraction run, since
        // both read from it straight away.
        viewModel = FillInViewModel(this, requireArguments().getParcelable<DSWLessonModel>("lessonKey"))
        viewModel.dswActivity =
            requireArguments().getParcelable<DSWActivity>("activityKey")
        viewModel.onCreate()
        fetchUserAnswers()
        loadFillInInteraction()
        binding.checkButtonLayout.setOnClickListener(this)
        binding.includeNextButtonLayout.solutionButton.setOnClickListener(this)
        binding.includeNextButtonLayout.nextButton.setOnClickListener(this)
    }

    private fun fetchUserAnswers() {
        val dswActivity = viewModel.dswActivity
        // The success callback applies results only when the JSON has no "response" key. Both
        // callbacks clear the loading screen, and the failure snackbar's action repeats the whole
        // fetch.
        viewModel.getTypeInActivityResults(
            dswActivity?.contentId.toString(),
            { result ->
                if (!result.has("response")) {
                    userAnswerUpdatedView(result)
                }
                lessonViewModel.loadingScreen.postValue(false)
            },
            {
                lessonViewModel.loadingScreen.postValue(false)
                showError(error = it, callback = { fetchUserAnswers() })
            },
        )
    }

    private fun userAnswerUpdatedView(result: JSONObject) {
        // If the restored answer is completed, answers are revealed, the next button replaces
        // check and the secondary content is loaded again. Otherwise only the attempt counter is
        // refreshed. The adapter is redrawn in both cases so restored answers appear.
        val selectedAnswer = viewModel.updateInteractions(result)
        if (selectedAnswer?.completed == true) {
            binding.fillInCustomView.isAnswerRevealed = true
            showNextButton()
            loadSecondaryContent()
        } else {
            setCheckAttemptCount()
        }
        binding.fillInCustomView.getAdapter()?.notifyDataSetChanged()
    }

    /**
     * The word bank step runs last because it reads the secondary content body's visibility, which
     * the earlier steps leave in place.
     */
    private fun loadFillInInteraction() {
        loadSecondaryContent()
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        setFillInCustomView()
        loadCustomView()
        loadWordbankBottomSheet()
    }

    private fun loadSecondaryContent() {
        // On secondary screens the whole secondary view is hidden. Otherwise it is shown and
        // filled through setSecondaryContent.
        if (viewModel.isSecondaryScreens) {
            binding.secondaryView.visibility = View.GONE
        } else {
            binding.secondaryView.showContent()
            setSecondaryContent()
        }
    }

    /**
     * Any error, including fetch or save errors, marks media as not loaded, so onResume also
     * retries loadCustomView. The overlay stays up until the snackbar action clears it, just
     * before the retry callback runs.
     */
    internal fun showError(error: CustomSnackbar.Type, callback: () -> Unit) {
        isCustomMediaLoaded = false
        lessonViewModel.showErrorOverlay.postValue(true)
        CustomSnackbar.make(
            (activity as MainActivityPlayer).findViewById<ViewGroup>(R.id.activityContainer),
            error,
            {
                lessonViewModel.showErrorOverlay.postValue(false)
                callback()
            },
        ).show()
    }

    /**
     * Loads in a chain: auxiliaryMedia starts only after secondaryMedia succeeds, and only success
     * of both sets isCustomMediaLoaded. A failure at either stage shows an INTERNET or API
     * snackbar whose retry restarts from secondaryMedia.
     */
    private fun loadCustomView() {
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia).loadContent(
            {
                binding.auxiliaryMedia.loadContent(
                    { isCustomMediaLoaded = true },
                    { showError(error = CustomSnackbar.Type.INTERNET, callback = { loadCustomView() }) },
                    { showError(error = CustomSnackbar.Type.API, callback = { loadCustomView() }) },
                )
            },
            {
                showError(error = CustomSnackbar.Type.INTERNET, callback = { loadCustomView() })
            },
            {
                showError(error = CustomSnackbar.Type.API, callback = { loadCustomView() })
            },
        )
    }

    private fun setSecondaryContent() {
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .fontSize = 14F
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia).setData(
            viewModel.secondaryText,
            viewModel.getSecondaryMedia(),
            viewModel.subType,
        )
    }

    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14F
        binding.auxiliaryMedia.callback = this
        // Passes empty text, so only the auxiliary media is set along with subType.
        binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.subType)
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14F
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.setData("", viewModel.getAuxiliaryImageMedia(), viewModel.subType)
    }

    private fun setFillInCustomView() {
        binding.fillInCustomView.callback = this
        binding.fillInCustomView.viewModel = viewModel
        binding.fillInCustomView.fontSize = 14F
        // A null word bank list leaves the view's wordbankList as it was. The questions and media
        // are set either way.
        viewModel.getWordBankList()?.let {
            binding.fillInCustomView.wordbankList = it
        }
        binding.fillInCustomView.setData(viewModel.questionsList, viewModel.customMediaList, "")
    }

    private fun scrollWordBank() {
        // Keeps parents from stealing horizontal drags inside the word bank list
        val mScrollTouchListener: RecyclerView.OnItemTouchListener =
            object : RecyclerView.OnItemTouchListener {
                // On each move event, the parent is asked to stop intercepting. Returning false
                // keeps the RecyclerView handling the event itself.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    if (e.action == MotionEvent.ACTION_MOVE) {
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            }
        binding.wordbankLayout.recyclerView.addOnItemTouchListener(mScrollTouchListener)
    }

    private fun loadWordbankBottomSheet() {
        scrollWordBank()
        // The list is set only when isShowWordbank holds, that is, when it is non-null and
        // non-empty.
        if (isShowWordbank()) {
            viewModel.getWordBankList()?.let {
                binding.wordbankLayout.recyclerView.setData(it)
            }
        }
        val secondaryContent = binding.secondaryView.findViewById<ScrollView>(R.id.secondaryContentBody)

        // Visibility changes only while the secondary content body is not visible and the next
        // button is not shown. Otherwise the sheet keeps its current visibility.
        if (secondaryContent.visibility != View.VISIBLE && !isNextButtonShowing) {
            binding.wordbankLayout.bottomSheet.visibility = if (isShowWordbank()) View.VISIBLE else View.GONE
        }
    }

    private fun isShowWordbank() = !viewModel.getWordBankList().isNullOrEmpty()

    /**
     * Looks up the BottomSheetBehavior attached to the word bank sheet and keeps it in behavior.
     * behavior stays null until this method is called.
     */
    fun setBottomSheetBehaviour() {
        val bottomSheet = binding.wordbankLayout.bottomSheet
        behavior = BottomSheetBehavior.from(bottomSheet)
    }

    /**
     * Pauses playback and closes the interaction timer, which startInteractionTime in onResume
     * reopens.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        ActivityDuration.closeInteractionTime()
        super.onPause()
    }

    override fun onResume() {
        // Retries media loading that an earlier showError marked as failed.
        if (!isCustomMediaLoaded) {
            loadCustomView()
        }
        CurrentlyPlaying.onResume()
        binding.fillInCustomView.onResume()
        ActivityDuration.startInteractionTime()
        super.onResume()
    }

    override fun onDestroyView() {
        // Removes the fill-in view's pending runnable from its handler so it cannot run against a
        // destroyed view.
        binding.fillInCustomView.viewRunnable?.let { binding.fillInCustomView.viewHandler.removeCallbacks(it) }
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        showError(error = CustomSnackbar.Type.INTERNET, callback = {})
    }

    /**
     * Handles the three listeners set in onViewCreated. The !! throws if a null view is passed.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            binding.checkButtonLayout.id -> {
                // The check button stays disabled until updateUserAnswers re-enables it after its
                // save finishes, and only if the next button is not showing.
                binding.checkButtonLayout.isEnabled = false
                updatedAttemptCount()
                binding.fillInCustomView.showAnswer()
            }
            binding.includeNextButtonLayout.solutionButton.id -> {
                // The icon follows isSolutionClicked as it is before the tap: true switches to the
                // outline bulb, false to the filled bulb. showSolutionAnswer gets the negated
                // flag, which is the new state.
                if (viewModel.isSolutionClicked) {
                    binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_line,
                        0,
                        0,
                        0,
                    )
                } else {
                    binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_fill,
                        0,
                        0,
                        0,
                    )
                }
                binding.fillInCustomView.showSolutionAnswer(viewModel.isSolutionClicked.not())
            }
            binding.includeNextButtonLayout.nextButton.id -> {
                if (!isNextButtonClicked) {
                    isNextButtonClicked = true
                    lessonViewModel.loadNextInteractions()
                }
            }
        }
    }

    /**
     * For example, an attempt count of 3 becomes 2 after the first check. When it reaches exactly
     * 0, the next button replaces the check button.
     */
    private fun updatedAttemptCount() {
        viewModel.attemptCount -= 1
        setCheckAttemptCount()
        if (viewModel.attemptCount == 0) {
            showNextButton()
        }
    }

    /**
     * The "already completed" text can arrive from success or failure, because saveUserAnswers
     * passes that error text to completion. Its dialog action closes the interactions.
     */
    override fun updateUserAnswers() {
        saveUserAnswers {
            if (it.toString().contains("The given activity index is already completed.")) {
                HelperFunctions.showActionAlertDialog(
                    requireContext(),
                    { lessonViewModel.closeInteractions() },
                )
            }
            // The timer restarts and check is re-enabled only while the exercise is still open.
            // Once the next button shows, both stay off.
            if (!isNextButtonShowing) {
                ActivityDuration.startInteractionTime()
                binding.checkButtonLayout.isEnabled = true
            }
        }
    }

    /**
     * Closes the timer first so ActivityDuration.duration covers the span that just ended when it
     * is sent with the answers.
     */
    private fun saveUserAnswers(completion: (msg: String) -> Unit) {
        ActivityDuration.closeInteractionTime()
        lessonViewModel.loadingScreen.postValue(true)
        viewModel.saveUserAnswerToGlobalUserAnswer(
            ActivityDuration.duration,
            {
                lessonViewModel.loadingScreen.postValue(false)
                completion(it.toString())
            },
            { errorType, error ->
                lessonViewModel.loadingScreen.postValue(false)
                // An "already completed" error goes to completion instead of a retry snackbar. Any
                // other error shows a snackbar that retries the whole save with the same
                // completion.
                if (error.toString().contains("The given activity index is already completed.")) {
                    completion.invoke(error.toString())
                } else {
                    showError(error = errorType, callback = { saveUserAnswers(completion) })
                }
            },
        )
    }

    /**
     * The count is shown as text, so a value of 0 displays as "0".
     */
    private fun setCheckAttemptCount() {
        binding.attemptCount.setText(viewModel.attemptCount.toString())
    }

    /**
     * Answers are saved before closing only while the exercise is still open. The close then waits
     * for a successful save, and a failed save shows a retry snackbar first.
     */
    override fun closeInteractions() {
        if (!isNextButtonShowing) {
            saveUserAnswers {
                lessonViewModel.closeInteractions()
            }
        } else {
            lessonViewModel.closeInteractions()
        }
    }

    /**
     * The popup is focusable and touchable outside, so a tap outside dismisses it. The transparent
     * background drawable lets that outside touch register.
     */
    override fun showPopup(page: TextView) {
        val popupWindow: PopupWindow = showJumpToActivity()
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val offsetX = 0 // Horizontal offset in pixels
        // A negative y offset moves the popup up from its default drop-down spot under the page
        // text view.
        val offsetY = -90 // Offset in pixels above the text view
        popupWindow.showAsDropDown(page, offsetX, offsetY)
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    /**
     * Inflates the popup layout with a null parent. PopUpAdapter receives this fragment as its
     * PopUpInterface, and the window is sized to wrap its content.
     */
    private fun showJumpToActivity(): PopupWindow {
        val view = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = view.inflate(R.layout.popup_layout, null)
        layout.findViewById<RecyclerView>(R.id.pop_list).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            adapter = PopUpAdapter(
                this,
                requireActivity(),
                this@FillInFragment,
            )
        }
        return PopupWindow(
            layout,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * When show is false, playback stops and all content and buttons are hidden. When true,
     * playback resumes, the scroll view returns to the top, and either the next layout or the
     * check button plus word bank reappear, depending on isNextButtonShowing.
     */
    override fun hideBaseView(show: Boolean) {
        if (show) {
            CurrentlyPlaying.onResume()
            binding.scrollView.scrollTo(0, 0)
            binding.nestedScroll.visibility = View.VISIBLE
            if (isNextButtonShowing) {
                binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            } else {
                binding.checkButtonLayout.visibility = View.VISIBLE
                binding.wordbankLayout.bottomSheet.visibility = if (isShowWordbank()) View.VISIBLE else View.GONE
            }
        } else {
            CurrentlyPlaying.stopPlaying()
            binding.nestedScroll.visibility = View.GONE
            binding.checkButtonLayout.visibility = View.GONE
            binding.wordbankLayout.bottomSheet.visibility = View.GONE
            if (isNextButtonShowing) {
                binding.includeNextButtonLayout.nextButtonLayout.visibility = View.GONE
            }
        }
    }

    override fun setTitle(title: String) {
        binding.topHeaderView.setTitle(title)
    }

    override fun setActivityTitle(title: String) {
        binding.headerView.setActivityTitle(title)
    }

    override fun setStageColor(stage: String) {
        val color = getStageColor(stage)
        binding.headerView.setStageHeader(color)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(color)
    }

    override fun setInstruction(instruction: String) {
        // For example, an empty instruction with the title "Intro" hides the instructions text,
        // sets the title and keeps primaryView visible. The header is then told the instructions
        // are not empty, because the two are judged together.
        val interactionTitle = HelperFunctions.setHtml(viewModel.interactionTitle)
        val isNotEmpty = instruction.isNotEmpty() || interactionTitle.isNotEmpty()
        if (instruction.isNotEmpty()) {
            binding.primaryView.setInstruction(instruction)
        } else {
            binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        }

        if (interactionTitle.isNotEmpty()) {
            binding.primaryView.setInteractionTitle(interactionTitle)
        } else {
            binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility =
                View.GONE
        }

        binding.headerView.isInstructionsEmpty(isNotEmpty.not())
        binding.primaryView.visibility = if (isNotEmpty) View.VISIBLE else View.GONE
    }

    override fun enableCheckAnswer(isEnable: Boolean) {
        // Only the alpha and content description change, so the check button stays clickable
        // whatever isEnable is.
        binding.checkButtonLayout.alpha = if (isEnable) 1F else 0.5F
        binding.checkAnswers.contentDescription = if (isEnable) "checkAnswer" else "checkAnswerFaded"
    }

    override fun showNextButton() {
        // Runs once: later calls do nothing because of the flag. It hides the word bank and check
        // button in favour of the next layout.
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            binding.wordbankLayout.bottomSheet.visibility = View.GONE
            binding.checkButtonLayout.visibility = View.GONE
            binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        }
    }

    override fun setPreviousDuration(duration: Int) {
        ActivityDuration.setPreviousActivityDuration(duration)
    }

    /**
     * Maps stage names to colour resources. Any unknown stage falls back to the survival colour.
     */
    private fun getStageColor(stage: String): Int {
        return when (stage) {
            "survival" -> ContextCompat.getColor(requireContext(), R.color.survivalStage)
            "threshold" -> ContextCompat.getColor(requireContext(), R.color.thresholdStage)
            "milestone" -> ContextCompat.getColor(requireContext(), R.color.milestoneStage)
            "upperWaystage" -> ContextCompat.getColor(requireContext(), R.color.upperWayStage)
            "waystage" -> ContextCompat.getColor(requireContext(), R.color.wayStage)
            "mastery" -> ContextCompat.getColor(requireContext(), R.color.masteryStage)
            else -> ContextCompat.getColor(requireContext(), R.color.survivalStage)
        }
    }

    /**
     * While the exercise is open, answers are saved and the jump happens in the save's completion.
     * After completion, the current activity is marked completed and the jump happens at once.
     */
    override fun saveAnswersCallBack(position: Int) {
        if (!isNextButtonShowing) {
            saveUserAnswers {
                lessonViewModel.jumpToInteraction(position)
            }
        } else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    /**
     * Back goes through closeInteractions, so the same save-before-close rule applies.
     */
    fun onBackPressed() {
        closeInteractions()
    }
}
