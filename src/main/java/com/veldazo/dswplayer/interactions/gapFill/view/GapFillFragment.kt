/*
 * Drives the screen for one gap-fill activity. It binds the header, instruction, secondary and
 * media views to a GapFillViewModel built from the fragment arguments, loads the media as one
 * chain and fetches any saved user answers. It then switches between the check-answer bar and the
 * Next/solution bar as attempts run out or all answers become correct. Two pieces of state shape
 * its flow: isNextButtonShowing decides whether leaving first saves answers, and
 * isCustomMediaLoaded, cleared by showError, makes the media chain reload on resume. Save and
 * fetch go through view model callbacks, and each failure shows a snackbar whose action retries
 * the same call.
 */
package com.veldazo.dswplayer.interactions.gapFill.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.veldazo.dswplayer.databinding.FragmentGapFillDswBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.gapFill.viewModel.GapFillViewModel
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

/**
 * Fragment for one gap-fill activity. Its arguments must hold a DSWLessonModel under "lessonKey"
 * and a DSWActivity under "activityKey". Lesson-level actions go to the player's
 * LessonViewModel.
 */
class GapFillFragment : Fragment(), TopHeaderView.Callbacks,
    HeaderView.Callbacks, SecondaryView.Callbacks, GapFillViewModel.Callback, BaseGenericView.Callback,
    View.OnClickListener, GapFillView.GapFillCallBacks, PopUpInterface {
    /**
     * Resolved on first use, so it needs the fragment attached to a MainActivityPlayer; any other
     * host activity makes this cast throw.
     */
    internal val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }

    private val TAG = GapFillFragment::class.java.simpleName
    /**
     * Kept so onDestroyView can unregister the same listener instance that onViewCreated added.
     */
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    internal lateinit var binding: FragmentGapFillDswBinding
    lateinit var viewModel: GapFillViewModel
    /**
     * Guards against double taps: once set, later Next clicks are ignored, so loadNextInteractions
     * runs at most once for this fragment instance.
     */
    private var isNextButtonClicked = false
    /**
     * Set once the activity is finished on this screen: completed on fetch, all answers correct,
     * or attempts at zero. After that the check bar is hidden, and closing or jumping skips the
     * save.
     */
    private var isNextButtonShowing = false
    /**
     * Starts true. showError sets it false so the next onResume or onPause re-runs loadCustomView,
     * and only the gap fill view's success callback sets it true again.
     */
    internal var isCustomMediaLoaded = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentGapFillDswBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.topHeaderView.callback = this
        binding.topHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.headerView.setCallback(this)
        binding.seeMore.callback = this
        binding.checkAnswerLayout.setOnClickListener(this)
        binding.includeNextButtonLayout.solutionButton.setOnClickListener(this)
        binding.includeNextButtonLayout.nextButton.setOnClickListener(this)
        // The view model is built from the lesson, given the activity, and then onCreate runs.
        // Only after that are the attempt count and the view data read from it.
        viewModel = GapFillViewModel(
            this,
            requireArguments().getParcelable<DSWLessonModel>("lessonKey")
        )
        viewModel.dswActivity = requireArguments().getParcelable<DSWActivity>("activityKey")
        viewModel.onCreate()
        binding.countNumber.text = viewModel.attemptCount.toString()
        loadGapFillInteraction()
        fetchUserAnswers()
        // Flattens the top header at the very top of the scroll view and raises it once scrolled.
        // For example, scrollY 0 gives elevation 0f and scrollY 40 gives 7f.
        val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            if (binding.scrollView.scrollY == 0) {
                ViewCompat.setElevation(binding.topHeaderView, 0f)
            } else {
                ViewCompat.setElevation(binding.topHeaderView, 7f)
            }
        }
        scrollChangedListener = scrollListener
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        binding.gapFillView.setCallbackListeners(this)
    }

    override fun onResume() {
        // If an earlier load failed (showError cleared the flag), the whole media chain is retried
        // before playback resumes.
        if (!isCustomMediaLoaded) {
            loadCustomView()
        }
        CurrentlyPlaying.onResume()
        CurrentlyPlaying.apiRetry()
        ActivityDuration.startInteractionTime()
        super.onResume()
    }

    override fun onPause() {
        if (!isCustomMediaLoaded) {
            loadCustomView()
        }
        CurrentlyPlaying.onPause()
        ActivityDuration.closeInteractionTime()
        super.onPause()
    }

    override fun onClick(v: View?) {
        // Dispatch is by view id, and this listener is registered only on the three views matched
        // here.
        when (v!!.id) {
            binding.checkAnswerLayout.id -> {
                // Checking reveals correctness in the gap fill view, then spends one attempt,
                // which also saves.
                binding.gapFillView.showAnswer()
                updatedAttemptCount()
            }
            binding.includeNextButtonLayout.solutionButton.id -> {
                // Both the icon and showSolutionAnswer use the negation of
                // viewModel.isSolutionClicked, so the current flag picks the opposite state. For
                // example, false gives the filled bulb and shows the solutions.
                if (!viewModel.isSolutionClicked)
                    binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_fill, 0, 0, 0
                    )
                else binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_line, 0, 0, 0
                )
                binding.gapFillView.showSolutionAnswer(!viewModel.isSolutionClicked)
            }
            binding.includeNextButtonLayout.nextButton.id -> {
                if (!isNextButtonClicked) {
                    isNextButtonClicked = true
                    lessonViewModel.loadNextInteractions()
                }
            }
        }
    }

    override fun closeInteractions() {
        // Answers are saved before closing only while the activity is still open; once the Next
        // bar is showing, the lesson closes directly.
        if (!isNextButtonShowing) saveUserAnswers { lessonViewModel.closeInteractions() }
        else lessonViewModel.closeInteractions()
    }

    override fun showPopup(page: TextView) {
        val popupWindow = showJumpToActivity()
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Shown below the page label and shifted up 90 pixels. Because the window is focusable,
        // outside-touchable and has a background, touches outside it dismiss it.
        popupWindow.showAsDropDown(page, 0, -90)
    }

    internal fun fetchUserAnswers() {
        val dswActivity = viewModel.dswActivity
        // contentId is turned into a string even when the activity is null, so a missing activity
        // sends "null" as the id.
        viewModel.getGapFillActivityResults(dswActivity?.contentId.toString(), { jsonObject ->
            if (!jsonObject.has("response")) {
                val gapFillInteraction = viewModel.updateUserAnswers(jsonObject)
                // A completed interaction switches straight to the Next bar and reloads the
                // secondary content; otherwise only the remaining attempt count is shown.
                if (gapFillInteraction?.completed == true) {
                    isNextButtonShowing = true
                    binding.checkAnswerLayout.visibility = View.GONE
                    binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                    loadSecondaryContent()
                } else setCheckAttemptCount()
                binding.gapFillView.showCheckAnswersButton()
                binding.gapFillView.adapter?.notifyDataSetChanged()
            }
            lessonViewModel.loadingScreen.postValue(false)
        },
            {
                lessonViewModel.loadingScreen.postValue(false)
                // The snackbar action re-runs this whole fetch, not just the failed step.
                showError(it) { fetchUserAnswers() }
            }
        )
    }

    private fun showJumpToActivity(): PopupWindow {
        val inflater: LayoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the PopupWindow holds the view. The list is filled by
        // PopUpAdapter, with this fragment as its PopUpInterface.
        val popUpView: View = inflater.inflate(R.layout.popup_layout, null)
        val recyclerView: RecyclerView = popUpView.findViewById(R.id.pop_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = PopUpAdapter(recyclerView, requireActivity(), this)
        return PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun hideBaseView(show: Boolean) {
        // Playback is paused first in both cases. Showing restores the main scroll at the top and
        // whichever bottom bar matches isNextButtonShowing; hiding removes both bars and stops
        // playback.
        CurrentlyPlaying.pausePlaying()
        if (show) {
            binding.nestedScroll.visibility = View.VISIBLE
            binding.scrollView.scrollTo(0, 0)
            CurrentlyPlaying.onResume()
            if (isNextButtonShowing) binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            else binding.checkAnswerLayout.visibility = View.VISIBLE
        } else {
            binding.nestedScroll.visibility = View.GONE
            binding.checkAnswerLayout.visibility = View.GONE
            CurrentlyPlaying.stopPlaying()
            if (isNextButtonShowing) binding.includeNextButtonLayout.nextButtonLayout.visibility = View.GONE
        }
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    override fun setTitle(title: String) {
        binding.topHeaderView.setTitle(title)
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

    override fun setInstruction(instruction: String) {
        val title = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        // The primary view stays visible if either text is non-empty. For example, an empty
        // instruction with a title hides only the instructions line.
        val isScreenVisible = instruction.isNotEmpty() || title.isNotEmpty()
        if (instruction.isNotEmpty()) binding.primaryView.setInstruction(instruction)
        else binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        if (title.isNotEmpty()) binding.primaryView.setInteractionTitle(title)
        else binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        binding.headerView.isInstructionsEmpty(!isScreenVisible)
        binding.primaryView.visibility = if (isScreenVisible) View.VISIBLE else View.GONE
    }

    override fun enableCheckAnswer(isEnable: Boolean) {
        // Only opacity and content description change here; the click listener on
        // checkAnswerLayout stays as it is.
        binding.checkAnswer.alpha = if (isEnable) 1f else 0.5f
        binding.checkAnswer.contentDescription = if (isEnable) "checkAnswer" else "checkAnswerFaded"
    }

    override fun setPreviousDuration(duration: Int) {
        ActivityDuration.setPreviousActivityDuration(duration)
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET) {}
    }

    private fun setSecondaryContent() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14f
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        // A retryCount of -1 is set here and in both auxiliary media setters before their data is
        // passed in.
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).setData(
            viewModel.getSecondaryText(),
            viewModel.getSecondaryMedia(),
            viewModel.getSubType()
        )
    }

    private fun setGapFillCustomView() {
        binding.gapFillView.callback = this
        binding.gapFillView.viewModel = viewModel
        binding.gapFillView.fontSize = 14f
        // Passes the view model's question and media lists, with an empty third argument.
        binding.gapFillView.setData(viewModel.questionsList, viewModel.customMediaList, "")
    }

    internal fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        // Clearing this flag makes the next onResume or onPause retry the media chain, on top of
        // the snackbar's own retry.
        isCustomMediaLoaded = false
        // The overlay stays up until the snackbar action is taken; that action hides it and then
        // runs callback.
        lessonViewModel.showErrorOverlay.postValue(true)
        (activity as MainActivityPlayer).findViewById<View>(R.id.activityContainer).let {
            CustomSnackbar.make(
                it as ViewGroup,
                type
            ) {
                lessonViewModel.showErrorOverlay.postValue(false)
                callback()
            }.show()
        }
    }

    private fun getStageColor(stage: String): Int {
        // Unknown stage names fall back to the survival colour, the same as "survival".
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

    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14f
        binding.auxiliaryMedia.callback = this
        binding.auxiliaryMedia.retryCount = -1
        binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.getSubType())
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14f
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData("", viewModel.getAuxiliaryImageMedia(), viewModel.getSubType())
    }

    // Loads the media views one after another: secondary, auxiliary, auxiliary image, then the gap fill view
    internal fun loadCustomView() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).loadContent({
            binding.auxiliaryMedia.loadContent({
                binding.auxiliaryImageMedia.loadContent({
                    binding.gapFillView.loadContent(
                        {
                            isCustomMediaLoaded = true
                            binding.countNumber.text = viewModel.attemptCount.toString()
                        },
                        {
                            showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
                        },
                        {
                            showError(CustomSnackbar.Type.API) { loadCustomView() }
                        }
                    )
                }, { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                    { showError(CustomSnackbar.Type.API) { loadCustomView() } })
            }, { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                { showError(CustomSnackbar.Type.API) { loadCustomView() } })
        }, { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
            { showError(CustomSnackbar.Type.API) { loadCustomView() } })
    }

    private fun updatedAttemptCount() {
        // Each check spends one attempt before saving. For example, 3 becomes 2 and the label
        // updates at once.
        viewModel.attemptCount = viewModel.attemptCount - 1
        setCheckAnswerCount()
        binding.gapFillView.checkAllAnswersCorrect()
        saveUserAnswers {
            // The save reply is matched as text. For an already-completed activity, an alert is
            // shown whose action closes the lesson's interactions.
            if (it.toString().contains("The given activity index is already completed.")) {
                HelperFunctions.showActionAlertDialog(
                    requireContext()
                ) { lessonViewModel.closeInteractions() }
            }
            // Timing restarts after each save while the activity is still open, because
            // saveUserAnswers closed the interaction time.
            if (!isNextButtonShowing) ActivityDuration.startInteractionTime()
        }
        // Runs right after the save starts, not in its callback. With 1 attempt left, a wrong
        // check therefore moves to the Next bar at once.
        if (viewModel.attemptCount == 0 && !isNextButtonShowing) {
            isNextButtonShowing = true
            binding.checkAnswerLayout.visibility = View.GONE
            binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        }
    }

    internal fun saveUserAnswers(completion: (String?) -> Unit) {
        // Interaction time is closed before the duration is read, so the saved duration covers the
        // time up to this call.
        ActivityDuration.closeInteractionTime()
        lessonViewModel.loadingScreen.postValue(true)
        viewModel.saveUserAnswerToGlobalUserAnswer(
            ActivityDuration.getDuration(),
            { lessonViewModel.loadingScreen.postValue(false); completion(it) },
            {errorMsg, alreadyCompletedMsg ->
                lessonViewModel.loadingScreen.postValue(false)
                // An already-completed error is handed to completion like a success reply, so
                // callers can react to it. Other errors show a snackbar whose action repeats the
                // save with the same completion.
                if (alreadyCompletedMsg.toString().contains("The given activity index is already completed.")) {
                    completion(alreadyCompletedMsg.toString())
                }
                else {
                    showError(errorMsg) { saveUserAnswers(completion) }
                }
            }
        )
    }

    private fun setCheckAttemptCount() {
        binding.countNumber.text = viewModel.attemptCount.toString()
    }

    fun setCheckAnswerCount() {
        binding.countNumber.text = viewModel.attemptCount.toString()
    }

    /**
     * Called from the gap fill view. false changes nothing; true marks a right attempt and swaps
     * in the Next bar.
     */
    override fun isAllAnswersCorrect(value: Boolean) {
        if (value) {
            isNextButtonShowing = true
            viewModel.rightAttempt = true
            binding.checkAnswerLayout.visibility = View.GONE
            binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        }
    }

    override fun saveAnswersCallBack(position: Int) {
        // While the activity is open, jumping saves first. Otherwise the activity is marked
        // complete before the jump.
        if (!isNextButtonShowing) saveUserAnswers { lessonViewModel.jumpToInteraction(position) }
        else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    private fun loadGapFillInteraction() {
        // Every view gets its data before loadCustomView starts the chained content load.
        loadSecondaryContent()
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        setGapFillCustomView()
        loadCustomView()
    }

    private fun loadSecondaryContent() {
        // Secondary screens hide the see-more section; otherwise it is shown and filled.
        if (viewModel.isSecondaryScreens()) binding.seeMore.visibility = View.GONE
        else {
            binding.seeMore.showContent()
            setSecondaryContent()
        }
    }

    override fun onDestroyView() {
        // The view has already left the window here, so the listener is taken off the window's
        // observer, which it joined on attach.
        scrollChangedListener?.let { requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(it) }
        scrollChangedListener = null
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    fun onBackPressed() {
        // Back behaves like the close button and saves first if the activity is still open.
        closeInteractions()
    }
}
