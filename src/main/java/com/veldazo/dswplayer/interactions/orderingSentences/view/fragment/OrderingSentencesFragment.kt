/*
 * Runs a sentence-ordering interaction inside the lesson player. It builds an OrderingViewModel
 * from the lesson and activity arguments, hands it to the ordering list view, and fills the
 * header, instructions, secondary text and auxiliary media. The check button counts down attempts,
 * asks the list to grade the answers and saves them through the view model. It swaps to the next
 * and solution buttons once the last attempt is used or every answer is correct. Loading and error
 * overlays go through the shared lesson view model, and interaction time is closed on pause and on
 * each save, then restarted on resume and after a save while the check button still shows.
 */
package com.veldazo.dswplayer.interactions.orderingSentences.view.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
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
import com.veldazo.dswplayer.databinding.FragmentOrderingSentencesBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.orderingSentences.view.customView.OrderingSentencesItemView
import com.veldazo.dswplayer.interactions.orderingSentences.viewModel.OrderingViewModel
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.DSWQuestion
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

/**
 * Needs the player's LessonViewModel plus "lessonKey" and "activityKey" arguments.
 * It reports loading, errors and navigation through that view model.
 */
class OrderingSentencesFragment : Fragment(), HeaderView.Callbacks, SecondaryView.Callbacks,
    TopHeaderView.Callbacks, BaseGenericView.Callback, OrderingSentencesItemView.OrderingCallBacks, OrderingViewModel.Callback,
    PopUpInterface {
    /**
     * Lazy, so the hosting activity is only read after attach; the cast ties this fragment to
     * MainActivityPlayer.
     */
    private val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }

    var callback: HeaderView.Callbacks? = null
    var secondary: SecondaryView.Callbacks? = null
    /**
     * Becomes true once attempts run out or isAllAnswersCorrect reports success. It decides
     * whether back and jump actions save answers first, and which button row hideBaseView brings
     * back.
     */
    internal var isNextButtonShowing = false
    /**
     * Guards the next button so that loadNextInteractions runs at most once per fragment instance,
     * however often it is tapped.
     */
    private var isNextButtonClicked = false
    /**
     * Remaining check attempts shown on the counter. It starts from viewModel.retryCount, can be
     * replaced by viewModel.attemptCount in setCheckAttemptCount, is set to 0 when all answers are
     * correct, and is sent with every save.
     */
    private var numberOfAttempts: Int = 0
    private lateinit var binding: FragmentOrderingSentencesBinding
    lateinit var viewModel: OrderingViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with no parent, and rootContainer is returned as the fragment's view.
        binding = FragmentOrderingSentencesBinding.inflate(LayoutInflater.from(context))
        return binding.rootContainer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.unitHeaderView.callback = this
        binding.unitHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.headerView.callback = this
        binding.seeMore.callback = this
        // Order matters here: the view model needs dswActivity set before onCreate, and it must
        // exist before the list view, the media setters and the attempt counter read from it
        // below.
        viewModel = OrderingViewModel(this, requireArguments().getParcelable<DSWLessonModel>("lessonKey"))
        viewModel.dswActivity = requireArguments().getParcelable<DSWActivity>("activityKey")
        viewModel.onCreate()
        // The list view gets the view model before loadActivityData passes it the questions and
        // answers.
        binding.orderingRecyclerView.orderingSentencedViewModel = viewModel
        loadActivityData()
        binding.orderingRecyclerView.setCallbackListeners(this)
        // Secondary screens hide the see-more panel entirely; otherwise it is shown and filled
        // from the view model.
        if (viewModel.isSecondaryScreens()) {
            binding.seeMore.visibility = View.GONE
        } else {
            binding.seeMore.showContent()
            setSecondaryContent()
        }
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        setInstruction()
        loadCustomView()
        numberOfAttempts = viewModel.retryCount
        binding.inclCheckAnswerButton.checkButtonCountTextView.text = numberOfAttempts.toString()

        // With retryCount 3, the first tap leaves 2 and only grades the answers. The third tap
        // reaches 0, marks the list's last attempt, grades the answers, then shows the next row
        // and hides the check button and counter. Answers are saved after every tap.
        binding.inclCheckAnswerButton.checkButtonTextView.setOnClickListener {
            numberOfAttempts--
            binding.inclCheckAnswerButton.checkButtonCountTextView.text = numberOfAttempts.toString()
            binding.orderingRecyclerView.lastAttempt = numberOfAttempts == 0
            if (numberOfAttempts != 0) {
                binding.orderingRecyclerView.checkAllAnswersCorrect()
            } else {
                numberOfAttempts = 0
                isNextButtonShowing = true
                binding.orderingRecyclerView.checkAllAnswersCorrect()
                binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                binding.inclCheckAnswerButton.checkButtonTextView.visibility = View.GONE
                binding.inclCheckAnswerButton.checkButtonCountTextView.visibility = View.GONE
            }
            // The "already completed" reply opens an alert whose action moves on to the next
            // interaction. The timer restarts only while the check button still shows; grading may
            // already have set isNextButtonShowing through isAllAnswersCorrect.
            saveUserAnswers {
                if (it.contains("The given activity index is already completed.")) {
                    HelperFunctions.showActionAlertDialog(requireContext()) {
                        lessonViewModel.loadNextInteractions()
                    }
                }
                if (!isNextButtonShowing) {
                    ActivityDuration.startInteractionTime()
                }
            }

        }
        // getSolutions toggles the list's solution display, and the icon then follows the new
        // state: a filled bulb while solutions show, an outline one otherwise.
        binding.inclNextButtonLayout.solutionButton.setOnClickListener {
            binding.orderingRecyclerView.getSolutions()
            if (binding.orderingRecyclerView.showSolution) {
                binding.inclNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_fill,
                    0,
                    0,
                    0
                )
            } else {
                binding.inclNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_lightbulb_flash_line,
                    0,
                    0,
                    0
                )
            }
        }
        // Only the first tap is acted on, so one button press cannot load the next interaction
        // twice.
        binding.inclNextButtonLayout.nextButton.setOnClickListener {
            if (!isNextButtonClicked) {
                isNextButtonClicked = true
                lessonViewModel.loadNextInteractions()
            }
        }
    }

    /**
     * The lambda is the error path: it hides the loader and shows a snackbar whose action repeats
     * the whole data load.
     */
    private fun loadActivityData() {
        binding.orderingRecyclerView.setData(viewModel.getQuestions() as ArrayList<DSWQuestion?>, viewModel.getAnswers()) {
            lessonViewModel.loadingScreen.postValue(false)
            showError(it) { loadActivityData() }
        }
    }

    /**
     * The interaction time is closed before the duration is read, so the saved duration includes
     * the current segment. The loader stays up until either the success or the failure lambda
     * runs.
     */
    private fun saveUserAnswers(completion: (resultType: String) -> Unit) {
        ActivityDuration.closeInteractionTime()
        lessonViewModel.loadingScreen.postValue(true)
        // On success the completion gets the server's reply.
        viewModel.saveUserAnswerToGlobalUserAnswer(numberOfAttempts, ActivityDuration.getDuration(), binding.orderingRecyclerView.orderingSentenceAnswerMaster, {
            lessonViewModel.loadingScreen.postValue(false)
            completion(it)
        }, { type, resultType ->
            lessonViewModel.loadingScreen.postValue(false)
            // An "already completed" failure is passed to completion like a normal reply. Any
            // other failure shows a snackbar whose retry calls this method again with the same
            // completion, which closes the time and shows the loader once more.
            if (resultType.toString().contains("The given activity index is already completed.")) {
                completion(resultType.toString())
            } else {
                showError(type) {
                    saveUserAnswers(completion)
                }
            }
        })
    }

    /**
     * Called back by the view model to drop the loading overlay.
     */
    override fun removeInteractionLoader() {
        lessonViewModel.loadingScreen.postValue(false)
    }

    /**
     * Syncs both the local counter and its label with the view model's attempt count.
     */
    override fun setCheckAttemptCount() {
        numberOfAttempts = viewModel.attemptCount
        binding.inclCheckAnswerButton.checkButtonCountTextView.text = viewModel.attemptCount.toString()
    }

    /**
     * Media pause and time closing here are paired with the resume and restart in onResume.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        ActivityDuration.closeInteractionTime()
        super.onPause()
    }

    override fun onResume() {
        // On first display, media content is loaded both from onViewCreated and from here.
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
     * The HTML-converted title and instruction are hidden one by one when empty. The whole primary
     * view is hidden, and the header told that instructions are empty, only when both are empty.
     */
    private fun setInstruction() {
        val title = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        val instruction = HelperFunctions.setHtml(viewModel.getInstruction())
        val isVisible = instruction.isNotEmpty() || title.isNotEmpty()

        if (instruction.isNotEmpty())
            binding.primaryView.setInstruction(instruction)
        else
            binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE

        if (title.isNotEmpty())
            binding.primaryView.setInteractionTitle(title)
        else
            binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        binding.headerView.isInstructionsEmpty(!isVisible)
        binding.primaryView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    /**
     * An outside-touchable, focusable window with a transparent background is dismissed by tapping
     * outside it. It opens 90 pixels above the anchor's bottom edge.
     */
    override fun showPopup(page: TextView) {
        val window = showJumpToActivity()
        window.isOutsideTouchable = true
        window.isFocusable = true
        // Set a transparent background
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Pass the anchor view to show the PopupWindow
        window.showAsDropDown(page, 0, -90)
    }

    private fun showJumpToActivity(): PopupWindow {
        val inflater: LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so its size comes from the WRAP_CONTENT values given to the
        // PopupWindow.
        val viewLayout = inflater.inflate(R.layout.popup_layout, null)
        val myRecyclerView = viewLayout.findViewById<RecyclerView>(R.id.pop_list)
        myRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        myRecyclerView.adapter = PopUpAdapter(myRecyclerView, requireActivity(), this)
        return PopupWindow(viewLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Playback is paused in both cases. Showing restores the interaction, resumes media and brings
     * back the button row that matches isNextButtonShowing; hiding removes the interaction and
     * both rows and stops media.
     */
    override fun hideBaseView(show: Boolean) {
        binding.scrollView.scrollTo(0, 1)
        CurrentlyPlaying.pausePlaying()
        if (show) {
            binding.interactionScrollView.visibility = View.VISIBLE
            CurrentlyPlaying.onResume()
            if (isNextButtonShowing) {
                binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            } else
                binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.VISIBLE

        } else {
            binding.interactionScrollView.visibility = View.GONE
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            CurrentlyPlaying.stopPlaying()
            if (isNextButtonShowing)
                binding.inclNextButtonLayout.nextButtonLayout.visibility = View.GONE
        }
    }

    override fun closeInteractions() { // back pressed call
        // While answers can still be checked, the latest order is saved first and the player
        // closes only after the reply arrives; otherwise it closes at once.
        if (!isNextButtonShowing) {
            saveUserAnswers {
                lessonViewModel.closeInteractions()
            }
        } else
            lessonViewModel.closeInteractions()
    }

    /**
     * The snackbar action does nothing beyond clearing the error overlay.
     */
    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET) { }
    }

    /**
     * The error overlay stays set while the snackbar shows; its action clears the overlay first
     * and then runs callback, which is how each caller retries. The snackbar attaches to the
     * activity's activityContainer, so the host must be MainActivityPlayer.
     */
    private fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        lessonViewModel.showErrorOverlay.postValue(true)
        val rootView =
            (activity as MainActivityPlayer).findViewById<View>(R.id.activityContainer) as ViewGroup
        CustomSnackbar.make(rootView, type) {
            lessonViewModel.showErrorOverlay.postValue(false)
            callback()
        }.show()
    }

    override fun setTitle(title: String) {
        binding.unitHeaderView.setTitle(title)
    }

    override fun setActivityTitle(title: String) {
        binding.headerView.activityTitle = title
    }

    /**
     * One stage color is applied to both headers, and the stage icon is chosen from the raw stage
     * name.
     */
    override fun setStageColor(stage: String) {
        val stageColor = getStageColor(stage)
        binding.headerView.setStageHeader(stageColor)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(stageColor)
    }

    /**
     * Unmatched names fall back to the survival color, so "" or "unknown" gives
     * R.color.survivalStage.
     */
    private fun getStageColor(stage: String): Int {
        when (stage) {
            "survival" -> return ContextCompat.getColor(requireContext(), R.color.survivalStage)
            "threshold" -> return ContextCompat.getColor(requireContext(), R.color.thresholdStage)
            "milestone" -> return ContextCompat.getColor(requireContext(), R.color.milestoneStage)
            "upperWaystage" -> return ContextCompat.getColor(requireContext(), R.color.upperWayStage)
            "waystage" -> return ContextCompat.getColor(requireContext(), R.color.wayStage)
            "mastery" -> return ContextCompat.getColor(requireContext(), R.color.masteryStage)
        }
        return ContextCompat.getColor(requireContext(), R.color.survivalStage)
    }

    /**
     * Auxiliary media load only after secondary media load successfully, while the auxiliary image
     * loads on its own. Any internet or API failure shows a snackbar whose retry reruns this whole
     * method, so all three views are loaded again.
     */
    private fun loadCustomView() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).loadContent(
            {
                // secondary loaded trigger Auxiliary media
                binding.auxiliaryMedia.loadContent({
                },
                    {
                        showError(CustomSnackbar.Type.INTERNET) {
                            loadCustomView()
                        }
                    },
                    {
                        showError(CustomSnackbar.Type.API) {
                            loadCustomView()
                        }
                    })
            },
            {
                showError(CustomSnackbar.Type.INTERNET) {
                    loadCustomView()
                }
            },
            {
                showError(CustomSnackbar.Type.API) {
                    loadCustomView()
                }
            })
        // Load aux_img media
        binding.auxiliaryImageMedia.loadContent(
            {
            },
            {
                showError(CustomSnackbar.Type.INTERNET) {
                    loadCustomView()
                }
            },
            {
                showError(CustomSnackbar.Type.API) {
                    loadCustomView()
                }
            })
    }

    private fun setSecondaryContent() {
        // The secondary media view is looked up again for each setting; it gets this fragment as
        // its callback, like the two auxiliary views.
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14F
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .setData(viewModel.getSecondaryText(), viewModel.getSecondaryMedia(), viewModel.getSubType())
    }

    private fun setAuxiliaryMedia() {
        // Auxiliary media are hidden when the view model has none, while the auxiliary image view
        // below is always filled, with no emptiness check.
        if (viewModel.getAuxiliaryMedia().isEmpty()) {
            binding.auxiliaryMedia.visibility = View.GONE
        } else {
            binding.auxiliaryMedia.visibility = View.VISIBLE
            binding.auxiliaryMedia.fontSize = 14F
            binding.auxiliaryMedia.callback = this
            binding.auxiliaryMedia.retryCount = -1
            // The text argument is empty because this view shows only media; secondary text goes
            // to the see-more view.
            binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.getSubType())
        }
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14F
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData("", viewModel.getAuxiliaryImageMedia(), viewModel.getSubType())
    }

    /**
     * Makes the check button and its counter fully opaque and sets the accessibility label.
     */
    override fun enableButton() {
        binding.inclCheckAnswerButton.checkButtonTextView.contentDescription = "checkAnswer"
        binding.inclCheckAnswerButton.checkButtonCountTextView.alpha = 1F
        binding.inclCheckAnswerButton.checkButtonTextView.alpha = 1F
    }

    /**
     * Only a true result acts: attempts drop to 0 and the next row replaces the check row. A false
     * result leaves the remaining attempts as they were.
     */
    override fun isAllAnswersCorrect(value: Boolean) {
        if (value) {
            viewModel.rightAttempt = true
            numberOfAttempts = 0
            isNextButtonShowing = true
            binding.inclNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            binding.inclCheckAnswerButton.checkButtonLayout.visibility = View.GONE
        }
    }

    /**
     * Jumping to another interaction at position saves unfinished answers first and jumps once the
     * save replies. A finished interaction is marked completed and the jump happens at once.
     */
    override fun saveAnswersCallBack(position: Int) {
        if (!isNextButtonShowing) {
            saveUserAnswers { lessonViewModel.jumpToInteraction(position) }
        } else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    /**
     * Media completion has no effect in this interaction.
     */
    override fun playCompleted() {
    }

    /**
     * Back press follows the same save-then-close path as the header's close action.
     */
    fun onBackPressed() {
        closeInteractions()
    }
}
