/*
 * Hosts one matching-sentences interaction of the lesson player. It builds a
 * MatchingSentencesViewModel from the fragment arguments, fills the header, secondary and
 * auxiliary media views, and shows the sentence rows through a MatchingSentencesAdapter. After
 * setup it loads the media views in a chain, fetches the learner's earlier answers and restores
 * them, and tracks the remaining check-answer attempts. The adapter reports back through
 * MatchSentencesCallback to dim the check button, reveal the next button or save answers. Failures
 * raise a snackbar whose retry re-runs the failed step, and isNextButtonShowing decides whether
 * closing or jumping saves answers first.
 */
package com.veldazo.dswplayer.interactions.matchingSentences.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.veldazo.dswplayer.databinding.CheckAnswerButtonLayoutBinding
import com.veldazo.dswplayer.databinding.FragmentMatchingSentencesBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.matchingSentences.adapter.MatchingSentencesAdapter
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchSentenceModel
import com.veldazo.dswplayer.interactions.matchingSentences.model.MatchSentencesCallback
import com.veldazo.dswplayer.interactions.matchingSentences.viewModel.MatchingSentencesViewModel
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

import java.util.ArrayList

import org.json.JSONObject

/**
 * Implements the header, top header, secondary view, media view, view model and popup callbacks,
 * so each of those components reports back into this one fragment.
 */
class MatchingSentencesFragment : Fragment(), View.OnClickListener, HeaderView.Callbacks,
    TopHeaderView.Callbacks, SecondaryView.Callbacks, BaseGenericView.Callback, MatchingSentencesViewModel.Callback, PopUpInterface {
    /**
     * Cast lazily from the host activity on first access, so the host must be a MainActivityPlayer
     * or this access throws.
     */
    val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }

    lateinit var binding: FragmentMatchingSentencesBinding
    private lateinit var checkAnswerBinding: CheckAnswerButtonLayoutBinding
    private lateinit var matchingSentencesAdapter: MatchingSentencesAdapter
    /**
     * Flipped on each tap of the solution button; true means the solution is shown and the filled
     * bulb icon is set.
     */
    private var solutionClickToggle = false
    /**
     * Makes loadNextInteractions run only once, however many times the next button is tapped.
     */
    private var isNextButtonClicked = false
    /**
     * Set once by showNextButton and never cleared here. It decides whether closing or jumping
     * saves answers first, and whether the interaction timer restarts after a save.
     */
    var isNextButtonShowing = false
    lateinit var viewModel: MatchingSentencesViewModel
    /**
     * Cleared by showError and set true only when the whole media chain in loadCustomView
     * succeeds; onResume reloads the media while it is false.
     */
    var isCustomMediaLoaded = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflates with attachToRoot false because the fragment manager attaches the returned
        // root.
        binding = FragmentMatchingSentencesBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.unitHeaderView.callback = this
        binding.unitHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.headerView.setCallback(this)
        binding.secondaryView.callback = this
        // Binds the check-answer layout against the fragment root, so its views are looked up
        // inside the inflated layout.
        checkAnswerBinding = CheckAnswerButtonLayoutBinding.bind(view)

        // requireArguments throws if the fragment was created without arguments. Both the lesson
        // and the activity are set before viewModel.onCreate() runs, and every later setup step
        // reads from the view model.
        viewModel = MatchingSentencesViewModel(this, requireArguments().getParcelable<DSWLessonModel>("lessonKey"))
        viewModel.dswActivity = requireArguments().getParcelable<DSWActivity>("activityKey")
        viewModel.onCreate()

        // When isSecondaryScreens() is true the secondary view is hidden and never given data.
        // loadCustomView below still loads the secondaryMedia view found inside it.
        if(viewModel.isSecondaryScreens()) binding.secondaryView.visibility = View.GONE
        else {
            binding.secondaryView.showContent()
            setSecondaryContent()
        }
        // Media data must be set before loadCustomView starts loading these views.
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        loadCustomView()
        // The adapter is created only when the list is non-null. onClick, showSolution and
        // saveUserAnswers all use matchingSentencesAdapter and need it to exist.
        viewModel.matchingSentencesList?.let { viewList ->
            loadMatchingSentencesView(viewList)
        }
        fetchUserAnswers()
        // Shows the attempt count at once; userAnswerUpdatedView refreshes it after saved answers
        // arrive.
        setCheckAttemptCount()

        with(checkAnswerBinding) {
            checkButtonTextView.setOnClickListener(this@MatchingSentencesFragment)
        }
        binding.includeNextButtonLayout.solutionButton.setOnClickListener(this)
        binding.includeNextButtonLayout.nextButton.setOnClickListener(this)
    }

    /**
     * A success result without a "response" key is treated as saved answers and restored; the
     * loading screen is hidden either way. On failure, the snackbar's retry calls this method
     * again.
     */
    private fun fetchUserAnswers() {
        viewModel.getMatchingActivityResults(viewModel.dswActivity?.contentId.toString(), {
            if (!it.has("response")) userAnswerUpdatedView(it)
            lessonViewModel.loadingScreen.postValue(false)
        },
            {
                lessonViewModel.loadingScreen.postValue(false)
                showError(it) { fetchUserAnswers() }
            })
    }

    /**
     * If the restored interaction is completed, the adapter is put into its checked state and the
     * next button replaces the check button. Otherwise only the attempt label is refreshed from
     * the view model.
     */
    private fun userAnswerUpdatedView(response: JSONObject) {
        val interaction = viewModel.updateInteractions(response)
        if (interaction?.completed == true) {
            matchingSentencesAdapter.setCheckAnswerCompleted(true)
            showNextButton()
        } else setCheckAttemptCount()
    }

    /**
     * Rebuilds the adapter from the list the view model supplies, replacing the previous adapter.
     */
    override fun updateUserAnswers(matchingSentencesList: ArrayList<MatchSentenceModel>) {
        loadMatchingSentencesView(matchingSentencesList)
    }

    override fun setPreviousDuration(duration: Int) {
        ActivityDuration.setPreviousActivityDuration(duration)
    }

    /**
     * Marks the media as not loaded so onResume retries it, and raises the error overlay. The
     * snackbar is attached to the host activity's activityContainer. Retry hides the overlay and
     * then runs the callback.
     */
    fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        isCustomMediaLoaded = false
        lessonViewModel.showErrorOverlay.postValue(true)
        val view: View = (activity as MainActivityPlayer).findViewById(R.id.activityContainer)
        CustomSnackbar.make(view as ViewGroup,
                            type, onRetryCallback = {
                lessonViewModel.showErrorOverlay.postValue(false)
                callback.invoke()
            }).show()
    }

    /**
     * Loads secondaryMedia, then auxiliaryMedia, then auxiliaryImageMedia, each starting only
     * after the previous one succeeds. Each takes a success, an internet-error and an API-error
     * handler. Any failure's retry restarts the chain from secondaryMedia, and only full success
     * sets isCustomMediaLoaded.
     */
    private fun loadCustomView() {
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .loadContent({
                             binding.auxiliaryMedia.loadContent({
                                                                    binding.auxiliaryImageMedia.loadContent(
                                                                        { isCustomMediaLoaded = true },
                                                                        { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                                                                        { showError(CustomSnackbar.Type.API) { loadCustomView() } }
                                                                    )
                                                                },
                                                                { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                                                                { showError(CustomSnackbar.Type.API) { loadCustomView() } }
                             )
                         },
                         {
                             showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
                         },
                         {
                             showError(CustomSnackbar.Type.API) { loadCustomView() }
                         })
    }

    /**
     * Gives the secondary media view a 14f font, this fragment as callback, and the view model's
     * secondary text, media and subtype.
     */
    private fun setSecondaryContent() {
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14f
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.secondaryView.findViewById<BaseGenericView>(R.id.secondaryMedia)
            .setData(viewModel.getSecondaryText(), viewModel.getSecondaryMedia(), viewModel.getSubType())
    }

    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14f
        binding.auxiliaryMedia.callback = this
        // Passes empty text, so this view gets only the auxiliary media and subtype.
        binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.getSubType())
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14f
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.setData("", viewModel.getAuxiliaryImageMedia(), viewModel.getSubType())
    }

    /**
     * Creates a fresh adapter on every call; its callback object bridges adapter events to this
     * fragment.
     */
    private fun loadMatchingSentencesView(matchingSentencesList: ArrayList<MatchSentenceModel>) {
        matchingSentencesAdapter =
            MatchingSentencesAdapter(matchingSentencesList, object : MatchSentencesCallback {

                override fun enableCheckAnswerButton(show: Boolean) {
                    enableCheckAnswer(show)
                }

                override fun enableNextButton() {
                    // Records a right attempt on the view model before swapping in the next
                    // button.
                    viewModel.rightAttempt = true
                    showNextButton()
                }

                override fun updateUserAnswers() {
                    // The result text is searched for the already-completed message. When it is
                    // found, a dialog's action moves to the next interactions. The timer restarts
                    // unless the next button is showing, because saveUserAnswers closed the
                    // interaction time.
                    saveUserAnswers {
                        if (it.toString().contains("The given activity index is already completed.")) {
                            HelperFunctions.showActionAlertDialog(requireContext()) {
                                lessonViewModel.loadNextInteractions()
                            }
                        }
                        if (!isNextButtonShowing) ActivityDuration.startInteractionTime()
                    }
                }
            })
        binding.matchingSentencesRecyclerView.adapter = matchingSentencesAdapter
        matchingSentencesAdapter.notifyDataSetChanged()
    }

    /**
     * Stops playback and closes the interaction timer; onResume reverses both.
     */
    override fun onPause() {
        CurrentlyPlaying.onPause()
        ActivityDuration.closeInteractionTime()
        super.onPause()
    }

    override fun onResume() {
        // Retries the media chain only if an earlier load reported an error.
        if (!isCustomMediaLoaded) loadCustomView()
        CurrentlyPlaying.onResume()
        ActivityDuration.startInteractionTime()
        super.onResume()
    }

    override fun onDestroyView() {
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun internetError() {
        // The retry callback is empty, so retry only hides the error overlay.
        showError(CustomSnackbar.Type.INTERNET) {}
    }

    override fun onClick(v: View?) {
        // v!! throws if a null view is passed.
        when (v!!.id) {
            checkAnswerBinding.checkButtonTextView.id -> {
                // The attempt is counted before validation, so validateAnswers gets true on the
                // last attempt. For example, count 1 becomes 0, the answers are validated with
                // true and the next button appears.
                checkAnswerButtonClicked()
                matchingSentencesAdapter.validateAnswers(viewModel.checkAnswerAttemptCount == 0)
            }
            (binding.includeNextButtonLayout.solutionButton).id -> {
                showSolution()
            }
            (binding.includeNextButtonLayout.nextButton).id -> {
                // Guarded so that repeated taps load the next interactions only once.
                if (!isNextButtonClicked) {
                    isNextButtonClicked = true
                    lessonViewModel.loadNextInteractions()
                }
            }
        }
    }

    /**
     * Each tap flips the toggle, swaps between the filled and outlined bulb icon, and tells the
     * adapter to show or hide the solution.
     */
    private fun showSolution() {
        if (!solutionClickToggle) {
            solutionClickToggle = true
            binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_lightbulb_flash_fill,
                0,
                0,
                0
            )
        } else {
            solutionClickToggle = false
            binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_lightbulb_flash_line,
                0,
                0,
                0
            )
        }
        matchingSentencesAdapter.showSolution(solutionClickToggle)
    }

    /**
     * Runs only on the first call: swaps the check-answer layout for the next-button layout.
     */
    fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            binding.includeCheckAnswerButton.checkButtonLayout.visibility = View.GONE
        }

    }

    /**
     * Only counts 1 to 3 are decremented. For example, 3 becomes 2 and the label shows "2", while
     * 1 becomes 0 and the next button appears. A count of 0 or any other value leaves the count
     * and the label unchanged.
     */
    private fun checkAnswerButtonClicked() {
        when (viewModel.checkAnswerAttemptCount) {
            1, 2, 3 -> {
                decrementCheckAnswerAttempt()
                if (viewModel.checkAnswerAttemptCount == 0) {
                    showNextButton()
                } else {
                    setCheckAttemptCount()
                }
            }
        }
    }

    private fun setCheckAttemptCount() {
        checkAnswerBinding.checkButtonCountTextView.text = viewModel.checkAnswerAttemptCount.toString()
    }

    private fun decrementCheckAnswerAttempt() {
        viewModel.checkAnswerAttemptCount -= 1
    }

    /**
     * Closes the timer and shows the loading screen, then sends the adapter's answers with the
     * measured duration. Success hides the loading screen and passes the result to completion. On
     * error, a second argument containing the already-completed message is also handed to
     * completion. Any other error shows a snackbar whose retry repeats the save with the same
     * completion.
     */
    fun saveUserAnswers(completion: (String) -> Unit) {
        ActivityDuration.closeInteractionTime()
        lessonViewModel.loadingScreen.postValue(true)
        viewModel.saveUserAnswerToGlobalUserAnswer(matchingSentencesAdapter.saveUserAnswer(),
                                                   ActivityDuration.getDuration(),
                                                   {
                                                       lessonViewModel.loadingScreen.postValue(false)
                                                       completion(it)
                                                   },
                                                   { errorMsg, s ->
                                                       lessonViewModel.loadingScreen.postValue(false)
                                                       if (s.toString()
                                                               .contains("The given activity index is already completed.")
                                                       ) {
                                                           completion(s.toString())
                                                       } else {
                                                           showError(errorMsg, callback = {
                                                               saveUserAnswers(completion)
                                                           })
                                                       }
                                                   })
    }

    override fun closeInteractions() {
        // Answers are saved before closing only while the next button is hidden.
        if (!isNextButtonShowing) saveUserAnswers { lessonViewModel.closeInteractions() }
        else lessonViewModel.closeInteractions()
    }

    /**
     * Outside touch plus focus lets a tap outside dismiss the popup. The transparent background is
     * set with them, and the popup is drawn 90 pixels above the anchor's default drop-down
     * position.
     */
    override fun showPopup(page: TextView) {
        val popUp = showJumpToActivity()
        popUp.isOutsideTouchable = true
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popUp.showAsDropDown(page, 0, -90)
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    /**
     * Inflates popup_layout with no parent, so the window sizes itself through WRAP_CONTENT. The
     * list is given a PopUpAdapter, with this fragment passed as the PopUpInterface.
     */
    private fun showJumpToActivity(): PopupWindow {
        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView: View = layoutInflater.inflate(
            R.layout.popup_layout,
            null
        )

        //initialize the elements of our window
        val recyclerView = customView.findViewById(R.id.pop_list) as RecyclerView

        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = PopUpAdapter(recyclerView, requireActivity(), this)

        //create a popupWindow
        val width = ViewGroup.LayoutParams.WRAP_CONTENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT

        return PopupWindow(customView, width, height)
    }

    /**
     * true resumes playback, scrolls to the top and shows the interaction area, plus whichever
     * button layout matches isNextButtonShowing. false stops playback and hides the interaction
     * area and both button layouts.
     */
    override fun hideBaseView(show: Boolean) {
        if (show) {
            CurrentlyPlaying.onResume()
            binding.scrollView.scrollTo(0, 0)
            binding.interactionScrollView.visibility = View.VISIBLE
            if (isNextButtonShowing) binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            else binding.includeCheckAnswerButton.checkButtonLayout.visibility = View.VISIBLE
        } else {
            CurrentlyPlaying.stopPlaying()
            binding.interactionScrollView.visibility = View.GONE
            binding.includeCheckAnswerButton.checkButtonLayout.visibility = View.GONE
            if (isNextButtonShowing) binding.includeNextButtonLayout.nextButtonLayout.visibility = View.GONE
        }
    }

    override fun setTitle(title: String) {
        binding.unitHeaderView.setTitle(title)
    }

    override fun setActivityTitle(title: String) {
        binding.headerView.setActivityTitle(title)
    }

    /**
     * The same stage color is applied to the header and to the primary view, and the header also
     * gets the stage icon.
     */
    override fun setStageColor(stage: String) {
        val color = getStageColor(stage)
        binding.headerView.setStageHeader(color)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(color)
    }

    /**
     * The title is the view model's interaction title run through setHtml. The instruction view
     * and the title view are each hidden when empty. The whole primary view is hidden, and the
     * header told, only when both are empty.
     */
    override fun setInstruction(instruction: String) {
        val title = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        val hasInstructionOrTitle = instruction.isNotEmpty() || title.isNotEmpty()
        if (instruction.isNotEmpty()) binding.primaryView.setInstruction(instruction)
        else binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE

        if (title.isNotEmpty()) binding.primaryView.setInteractionTitle(title)
        else binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        binding.headerView.isInstructionsEmpty(!hasInstructionOrTitle)
        binding.primaryView.visibility = if (hasInstructionOrTitle) View.VISIBLE else View.GONE
    }

    /**
     * Only dims the button to 0.5 alpha and swaps its contentDescription; the click listener
     * stays, so taps still reach onClick.
     */
    override fun enableCheckAnswer(isEnable: Boolean) {
        binding.includeCheckAnswerButton.checkButtonTextView.alpha = if (isEnable) 1f else 0.5f
        binding.includeCheckAnswerButton.checkButtonCountTextView.alpha = if (isEnable) 1f else 0.5f
        binding.includeCheckAnswerButton.checkButtonTextView.contentDescription =
            if (isEnable) "checkAnswer" else "checkAnswerFaded"
    }

    /**
     * Maps the stage name to a color resource. Any unlisted name falls back to the survival color,
     * so "foo" gives survivalStage.
     */
    private fun getStageColor(stage: String): Int {
        when (stage) {
            "survival" -> {
                return ContextCompat.getColor(requireContext(), R.color.survivalStage)
            }
            "threshold" -> {
                return ContextCompat.getColor(requireContext(), R.color.thresholdStage)
            }
            "milestone" -> {
                return ContextCompat.getColor(requireContext(), R.color.milestoneStage)
            }
            "upperWaystage" -> {
                return ContextCompat.getColor(requireContext(), R.color.upperWayStage)
            }
            "waystage" -> {
                return ContextCompat.getColor(requireContext(), R.color.wayStage)
            }
            "mastery" -> {
                return ContextCompat.getColor(requireContext(), R.color.masteryStage)
            }
        }
        return ContextCompat.getColor(requireContext(), R.color.survivalStage)
    }

    /**
     * Without the next button, answers are saved first and the jump happens in the completion.
     * With it, the activity is marked completed and the jump happens without saving.
     */
    override fun saveAnswersCallBack(position: Int) {
        if (!isNextButtonShowing) saveUserAnswers {
            lessonViewModel.jumpToInteraction(position)
        }
        else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    /**
     * Back presses follow the same save-then-close path as closeInteractions.
     */
    fun onBackPressed() {
        closeInteractions()
    }

    /**
     * Media playback completion needs no action in this interaction.
     */
    override fun playCompleted() {}
}
