package com.veldazo.dswplayer.interactions.choosePhrase.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.ActivityDuration
import com.veldazo.dswplayer.PopUpAdapter
import com.veldazo.dswplayer.PopUpInterface
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.HeaderView
import com.veldazo.dswplayer.customViews.SecondaryView
import com.veldazo.dswplayer.customViews.TopHeaderView
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView
import com.veldazo.dswplayer.customViews.customMedia.CurrentlyPlaying
import com.veldazo.dswplayer.databinding.FragmentChoosePhraseBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.choosePhrase.viewModel.ChoosePhraseViewModel
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

class ChoosePhraseFragment : Fragment(), View.OnClickListener,
    HeaderView.Callbacks,
    SecondaryView.Callbacks, BaseGenericView.Callback, ChoosePhraseViewModel.Callback, TopHeaderView.Callbacks,
    ChoosePhraseView.ChoosePhraseCallbacks,
    PopUpInterface {
    private val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }
    @Suppress("CanBePrimaryConstructorProperty")
    var callback: HeaderView.Callbacks? = null

    @Suppress("CanBePrimaryConstructorProperty")
    var secondary: SecondaryView.Callbacks? = null

    private lateinit var binding: FragmentChoosePhraseBinding
    private var isNextButtonShowing = false
    private var isNextButtonClicked = false
    private val TAG = ChoosePhraseFragment::class.java.simpleName
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    lateinit var viewModel: ChoosePhraseViewModel

    /**
     *  Initializing the view and its components.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentChoosePhraseBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    /**
     *  Initializing the ViewModel and its components.
     *  Bind the views with their actions and initializations.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.topHeaderView.callback = this
        binding.topHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.headerView.setCallback(this)
        binding.seeMore.callback = this
        // requireArguments throws if the fragment was created without arguments. The lesson and
        // activity are read from "lessonKey" and "activityKey".
        viewModel = ChoosePhraseViewModel(this, requireArguments().getParcelable<DSWLessonModel>("lessonKey"))
        viewModel.dswActivity = requireArguments().getParcelable<DSWActivity>("activityKey")
        viewModel.onCreate()

        binding.choosePhraseView.setCallbackListeners(this)
        binding.choosePhraseView.choosePhraseViewModel = viewModel
        // Only the first interaction's contents fill the view. A null activity, interaction list
        // or contents leaves the view without data.
        viewModel.dswActivity?.interactions?.get(0)?.contents?.let {
            binding.choosePhraseView.setData(it)
        }
        fetchUserAnswers()
        binding.countNumber.text = viewModel.attemptCount.toString()
        binding.checkAnswer.setOnClickListener(this)
        binding.Solution.setOnClickListener(this)
        loadSecondaryContent()
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        setInstruction()
        loadCustomView()
        binding.next.setOnClickListener(this)
        binding.choosePhraseView.isFirstItemAsExample(viewModel.getIsFirstItemAsExample())
        // Elevation is 0 only at the very top, and any scroll raises the header to 7 so it casts a
        // shadow over the content.
        val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            // here we check the Y offset in the scroll view and change the header elevation accordingly
            if (binding.scrollView.scrollY == 0) {
                ViewCompat.setElevation(binding.topHeaderView, 0f)
            } else {
                ViewCompat.setElevation(binding.topHeaderView, 7f)
            }
        }
        scrollChangedListener = scrollListener
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        binding.choosePhraseView.setSnackBarParentView(binding.rootContainer)
    }

    /**
     *  Reloading the custom media and refreshing the phrase view, then resuming the
     * playback and the interaction timer.
     */
    override fun onResume() {
        // Custom media is reloaded on every resume, so content paused or stopped while away is
        // fetched again.
        loadCustomView()
        binding.choosePhraseView.refreshTheView()
        CurrentlyPlaying.onResume()
        CurrentlyPlaying.apiRetry()
        // The interaction timer runs only between resume and pause, so time in the background is
        // not counted.
        ActivityDuration.startInteractionTime()
        super.onResume()
    }

    /**
     *  Pausing the media playback and the interaction timer.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        ActivityDuration.closeInteractionTime()
        super.onPause()
    }

    /**
     * Playback is torn down with the view, so media does not outlive this screen.
     */
    override fun onDestroyView() {
        // The view has already left the window here, so the listener is taken off the window's
        // observer, which it joined on attach.
        scrollChangedListener?.let { requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(it) }
        scrollChangedListener = null
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    /**
     *  Hides the secondary content on secondary screens, otherwise shows and fills it.
     */
    private fun loadSecondaryContent() {
        // On secondary screens the see-more section is removed from layout entirely rather than
        // left empty.
        if (viewModel.isSecondaryScreens()) {
            binding.seeMore.visibility = View.GONE
        } else {
            binding.seeMore.showContent()
            setSecondaryContent()
        }
    }

    /**
     *  Check the user answers are correct or not, also solutions are shown when solution button
     * is clicked.
     */
    override fun onClick(v: View) {
        when (v.id) {
            binding.checkAnswer.id -> {
                // The count drops before validation, so validateAnswers gets true on the last
                // allowed check. For example, with 3 attempts the third click brings the count to
                // 0, locks the answers and swaps Check Answer for Next.
                --viewModel.attemptCount
                binding.countNumber.text = viewModel.attemptCount.toString()
                binding.choosePhraseView.validateAnswers(viewModel.attemptCount == 0)
                if (viewModel.attemptCount == 0) {
                    viewModel.attemptCount = 0
                    isNextButtonShowing = true
                    binding.choosePhraseView.disableAllAnswerButtons()
                    binding.nextButtonLayout.visibility = View.VISIBLE
                    binding.checkAnswerLayout.visibility = View.GONE
                } else {
                    binding.choosePhraseView.checkAllAnswersCorrect()
                }
                saveUserAnswers {
                    // When the server reports the activity as already completed, the alert's
                    // action leaves the interactions instead of staying on this screen.
                    if (it.toString().contains("The given activity index is already completed.")) {
                        HelperFunctions.showActionAlertDialog(requireContext()) {
                            lessonViewModel.closeInteractions()
                        }
                    }
                    // The timer is restarted only while answering continues. Once Next is showing,
                    // the interaction's time stays closed.
                    if (!isNextButtonShowing) {
                        ActivityDuration.startInteractionTime()
                    }
                }
            }
            binding.Solution.id -> {
                binding.choosePhraseView.getSolutions()
                if (binding.choosePhraseView.showSolution) {
                    binding.Solution.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_fill,
                        0,
                        0,
                        0
                    )
                } else {
                    binding.Solution.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_line,
                        0,
                        0,
                        0
                    )
                }
            }
            binding.next.id -> {
                // This guard stops a repeated tap from loading the next interaction twice. It is
                // never cleared in this fragment, so Next works once per instance.
                if (!isNextButtonClicked) {
                    isNextButtonClicked = true
                    viewModel.resetUserAnswers()
                    lessonViewModel.loadNextInteractions()
                }
            }
        }
    }

    /**
       This function is a callback from interactions for back button click.
     */
    override fun closeInteractions() {
        // Answers are saved on leaving only while the interaction is still open. Once Next is
        // showing, leaving skips the save.
        if (isNextButtonShowing.not()) {
            saveUserAnswers {
                viewModel.resetUserAnswers()
                lessonViewModel.closeInteractions()
            }
        } else {
            lessonViewModel.closeInteractions()
        }
    }

    override fun showPopup(page: TextView) {
        val popupWindow = showJumpToActivity()
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        // A background drawable is set so outside touches dismiss the popup. Transparency keeps
        // the layout's own look.
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The negative y offset pulls the popup 90 pixels up over its anchor instead of placing it
        // fully below.
        popupWindow.showAsDropDown(page, 0, -90)
    }

    private fun showJumpToActivity(): PopupWindow {
        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(R.layout.popup_layout, null)
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.pop_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = PopUpAdapter(recyclerView, requireActivity(), this)
        return PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     *  Hide the media and other action buttons when clicked on primary action button.
     */
    override fun hideBaseView(show: Boolean) {
        // Playback is paused in both branches; hiding the view also stops it.
        CurrentlyPlaying.pausePlaying()
        if (show) {
            binding.nestedScroll.visibility = View.VISIBLE
            binding.scrollView.scrollTo(0, 0)
            CurrentlyPlaying.onResume()
            // The restored button row follows isNextButtonShowing, so a finished interaction never
            // brings Check Answer back.
            if (isNextButtonShowing) {
                binding.nextButtonLayout.visibility = View.VISIBLE
            } else {
                binding.checkAnswerLayout.visibility = View.VISIBLE
            }
        } else {
            binding.nestedScroll.visibility = View.GONE
            binding.checkAnswerLayout.visibility = View.GONE
            CurrentlyPlaying.stopPlaying()
            if (isNextButtonShowing) {
                binding.nextButtonLayout.visibility = View.GONE
            }
        }
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        showError(CustomSnackbar.Type.INTERNET) {}
    }

    /**
     * @param type Type of the error occurred type
     *  @param callback to implement the action after snackbar is closed
     * The helper function to show snackbar to show the error.
     */
    fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        // The overlay stays up while the snackbar is visible and is cleared before the callback
        // runs. postValue lets this run off the main thread.
        lessonViewModel.showErrorOverlay.postValue(true)
        // This requires the host to be MainActivityPlayer, because the cast throws for any other
        // activity.
        CustomSnackbar.make(
            (activity as MainActivityPlayer).findViewById(R.id.activityContainer),
            type
        ) {
            lessonViewModel.showErrorOverlay.postValue(false)
            callback()
        }.show()
    }

    /**
     * @param title title to be displayed in the topHeaderView on top.
     * To set new value to the topHeaderView
     */
    override fun setTitle(title: String) {
        binding.topHeaderView.setTitle(title)
    }

    /**
     * @param title activityTitle to be displayed in the header view (Current Activity)
     * To set new value to the headerView
     */
    override fun setActivityTitle(title: String) {
        binding.headerView.setActivityTitle(title)
    }

    /**
     * @param stage stage to be displayed in the header view , which changes accrding to stage color.
     * To set new value to the headerView
     */
    override fun setStageColor(stage: String) {
        val color = getStageColor(stage)
        binding.headerView.setStageHeader(color)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(color)
    }

    /**
     * @param duration the total time taken by the user in the current interaction
     * this is a callback from interactions to capture the time taken by them to complete that interaction.
     */
    override fun setPreviousDuration(duration: Int) {
        ActivityDuration.setPreviousActivityDuration(duration)
    }

    /**
     * Activity Instruction and title is fetched from the interactionTitle
     * and instruction of the view model and used to display in
     * primaryView. If neither exists the primary view is hidden and the
     * header view is told that the instructions are empty.
     */
    private fun setInstruction() {
        val interactionTitle = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        val instruction = HelperFunctions.setHtml(viewModel.getInstruction())
        // The primary view is shown when either the title or the instruction has text. Each empty
        // one is hidden on its own.
        val instructionsExists = instruction.isNotEmpty() || interactionTitle.isNotEmpty()
        if (instruction.isNotEmpty()) {
            binding.primaryView.setInstruction(instruction)
        } else {
            binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        }
        if (interactionTitle.isNotEmpty()) {
            binding.primaryView.setInteractionTitle(interactionTitle)
        } else {
            binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        }
        binding.headerView.isInstructionsEmpty(instructionsExists.not())
        binding.primaryView.visibility = if (instructionsExists) View.VISIBLE else View.GONE
    }

    /**
     *  helper function to get the color to show in the stage header
     *  based on the stage value received stage color will be assigned accordingly.
     */
    private fun getStageColor(stage: String): Int {
        // Matching is exact and case-sensitive, and any unknown stage falls back to the survival
        // colour.
        @Suppress("DEPRECATION")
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
     * On load of custom view calling the load content of secondary, auxiliary media and
     * auxiliary image
     * This function returns nothing
     */
    fun loadCustomView() {
        // Auxiliary media loads only after secondary media reports success. Any error in either
        // one retries the whole loadCustomView, which reloads both plus the auxiliary image.
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .loadContent({ ChooseView -> binding.auxiliaryMedia.loadContent(
                {},
                { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                { showError(CustomSnackbar.Type.API) { loadCustomView() } }) }, {
                showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
            }, {
                showError(CustomSnackbar.Type.API) { loadCustomView() }
            })
        // The auxiliary image loads independently of the secondary media chain.
        binding.auxiliaryImageMedia.loadContent({}, {
            showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
        }, {
            showError(CustomSnackbar.Type.API) { loadCustomView() }
        })
    }

    /**
     *  Setting up secondary content to BaseGenericView to show the text and media
     *  taken from the view model
     */
    private fun setSecondaryContent() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .fontSize = 14f
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .setData(viewModel.getSecondaryText(), viewModel.getSecondaryMedia(), viewModel.getSubType())
    }

    /**
     *  Setting up Aux content to BaseGenericView to show the media
     *  taken from the view model, hidden when the media list is empty
     */
    private fun setAuxiliaryMedia() {
        // The media view is hidden only for an empty list. A null list and a non-empty one both
        // show it; for example, size 0 hides it, while null or size 2 shows it.
        if (viewModel.getAuxiliaryMedia()?.size == null
            || (viewModel.getAuxiliaryMedia()?.size ?: 0) != 0) {
            binding.auxiliaryMedia.visibility = View.VISIBLE
            binding.auxiliaryMedia.fontSize = 14f
            binding.auxiliaryMedia.callback = this
            binding.auxiliaryMedia.retryCount = -1
            binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.getSubType())
        } else {
            binding.auxiliaryMedia.visibility = View.GONE
        }
    }

    /**
     *  Setting up Aux Image content to BaseGenericView to show the media
     *  taken from the view model
     */
    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14f
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData(
            "", viewModel.getAuxiliaryImageMedia(),
            viewModel.getSubType()
        )
    }

    /**
     * This function is called from ChoosePhraseView callback enableButton
     * to enable the button Check Answer
     * This function returns nothing
     */
    override fun enableButton() {
        binding.checkAnswer.contentDescription = "checkAnswer"
        binding.checkAnswer.alpha = 1f
    }

    /**
     * @param value This function is called from ChoosePhraseView callback isAllAnswersCorrect
     * to check whether the answer is correct or not
     * This function returns nothing
     */
    override fun isAllAnswersCorrect(value: Boolean) {
        // A false value changes nothing, so the remaining attempts stay. All-correct answers end
        // the attempts early, just like running out of them.
        if (value) {
            viewModel.attemptCount = 0
            viewModel.rightAttempt = true
            isNextButtonShowing = true
            binding.choosePhraseView.disableAllAnswerButtons()
            binding.nextButtonLayout.visibility = View.VISIBLE
            binding.checkAnswerLayout.visibility = View.GONE
        }
    }

    /**
     *  This helper function is used to reload the customMedia aux, secondary, auxImage
     */

    override fun reloadCustomMedia() {
        lessonViewModel.showErrorOverlay.postValue(false)
        loadCustomView()
    }

    /**
     * @param position index of the interaction to jump to.
     * Saves the user answers, unless the next button is already showing,
     * before jumping to the interaction.
     *  This function returns nothing.
     */
    override fun saveAnswersCallBack(position: Int) {
        // The jump waits for the save to finish, or for an "already completed" reply. A failed
        // save keeps the user here until a retry succeeds.
        if (isNextButtonShowing.not()) {
            saveUserAnswers {
                viewModel.resetUserAnswers()
                lessonViewModel.jumpToInteraction(position)
            }
        } else {
            // A finished interaction is marked completed without saving again.
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    /**
     * The helper function fetch the user answers from backend
     * calls the viewModel's getChoosePhraseActivityResults function which returns the
     * JSON response; when it has no "response" key the answers are updated, and if the interaction
     * is completed the answers are disabled and the next button is shown, else the attempt count is set
     */
    private fun fetchUserAnswers() {
        val dswActivity = viewModel.dswActivity
        viewModel.getChoosePhraseActivityResults(dswActivity?.contentId.toString(), {
            // A result carrying a "response" key is not applied as answers. The loading screen is
            // cleared in both cases.
            if (!it.has("response")) {
                val interaction = viewModel.updateUserAnswers(it)
                // A null interaction counts as not completed, so the attempt count is shown.
                val interactionCompleted = interaction?.completed == true
                if (interactionCompleted) {
                    isNextButtonShowing = true
                    binding.choosePhraseView.disableAllAnswerButtons()
                    binding.checkAnswerLayout.visibility = View.GONE
                    binding.nextButtonLayout.visibility = View.VISIBLE
                    loadSecondaryContent()
                } else {
                    setCheckAttemptCount()
                }
                binding.choosePhraseView.fetchUserAnswers(interactionCompleted)
                binding.choosePhraseView.isFirstItemAsExample(viewModel.getIsFirstItemAsExample())
                binding.choosePhraseView.validateCheckButton()
            }
            lessonViewModel.loadingScreen.postValue(false)
        }, {
            lessonViewModel.loadingScreen.postValue(false)
            // A failed fetch clears the loading screen and offers a retry of the same fetch from
            // the snackbar.
            showError(it) { fetchUserAnswers() }
        })
    }

    private fun setCheckAttemptCount() {
        binding.countNumber.text = viewModel.attemptCount.toString()
    }

    /**
     * @param completion called once the user answers are saved
     * Saves the user answers through the view model together with the interaction duration;
     * on error a snackbar is shown that retries the save, unless the activity is already completed
     */
    private fun saveUserAnswers(completion: (String) -> Unit) {
        // The interaction timer is closed before the duration is read, so the saved duration
        // covers time up to this save. Callers that continue answering restart it themselves.
        ActivityDuration.closeInteractionTime()
        lessonViewModel.loadingScreen.postValue(true)
        viewModel.saveUserAnswerToGlobalUserAnswer(ActivityDuration.getDuration(), {
            lessonViewModel.loadingScreen.postValue(false)
            // The success path passes on the server's reply, as the error path below passes on its
            // message.
            completion(it)
        }, { error, msg ->
            lessonViewModel.loadingScreen.postValue(false)
            // An "already completed" error is passed on to the completion instead of retried, so
            // the caller can show its alert. Any other error shows a snackbar whose close retries
            // the whole save with the same completion, as often as it keeps failing.
            if (msg.toString().contains("The given activity index is already completed.")) {
                completion(msg.toString())
            } else {
                showError(error) {
                    saveUserAnswers(completion)
                }
            }
        })
    }

    fun onBackPressed() {
        closeInteractions()
    }

}
