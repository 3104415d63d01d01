/*
 * Runs one gap-filling exercise where words are picked from a horizontal word bank and placed into
 * gaps in poolIntoGapsView. Setup builds the view model from the fragment arguments, then fetches
 * saved answers, fills in media and gaps, and builds the word bank adapter. Each answer check uses
 * up one attempt and saves the answers through the view model, with the word bank adapter sent
 * along. isNextButtonShowing is the shared state: it becomes true when attempts run out, all
 * answers are right, or saved results say the activity is completed, and then closing or jumping
 * skips the save.
 */
package com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.veldazo.dswplayer.databinding.FragmentPoolIntoGapsDswBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.dnd.categorise.WordBankAdapterCallback
import com.veldazo.dswplayer.interactions.dnd.categorise.adapter.WordBankAdapter
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerReference
import com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.viewModel.DnDPoolIntoGapsViewModel
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

class DnDPoolIntoGapsFragment : Fragment(), TopHeaderView.Callbacks, HeaderView.Callbacks, SecondaryView.Callbacks, View.OnClickListener, DnDPoolIntoGapsViewModel.Callback,
    BaseGenericView.Callback, DnDPoolIntoGapsView.Listeners, PopUpInterface {
    /**
     * Casting the host activity means this fragment must be hosted by MainActivityPlayer; the lazy
     * value is first read in onViewCreated.
     */
    private val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }
    lateinit var viewModel: DnDPoolIntoGapsViewModel
    internal lateinit var binding: FragmentPoolIntoGapsDswBinding
    private lateinit var wordBankAdapter : WordBankAdapter
    /**
     * Replaced on every setWorkBankAdapter call; the adapter callback reads this field rather than
     * a captured list, so it always gets the latest grouping.
     */
    private lateinit var wordBankListMaster : ArrayList<AnswerReference>
    /**
     * Nothing shown here sets this back to false, so once the next button appears the check
     * controls stay hidden and answers are no longer saved on close or jump.
     */
    private var isNextButtonShowing = false
    /**
     * Makes the next button act once, so quick repeated taps trigger only one
     * loadNextInteractions.
     */
    private var isNextButtonClicked = false
    private var wordCount = 0
    /**
     * Holds the word last chosen in the word bank, or an empty string after the choice is cleared.
     */
    private var selectedWordText : String? = null
    /**
     * Set from the auxiliary media load result in loadCustomView and set to false whenever
     * showError runs.
     */
    internal var isCustomMediaLoaded = true
    private val TAG: String = DnDPoolIntoGapsFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = FragmentPoolIntoGapsDswBinding.inflate(LayoutInflater.from(context), container, false)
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

        // requireArguments throws if the fragment was created without arguments; "lessonKey" and
        // "activityKey" must both be supplied.
        viewModel = DnDPoolIntoGapsViewModel(this, requireArguments().getParcelable("lessonKey"))
        viewModel.dswActivity = requireArguments().getParcelable("activityKey")
        // dswActivity is assigned before onCreate and before fetchUserAnswers reads its contentId.
        viewModel.onCreate()

        // The saved-answer request runs first, but the setup below still proceeds with the current
        // view model state; when a response with answers arrives, it rebuilds the word bank and
        // re-checks the gaps.
        fetchUserAnswers()

        // Shows the attempt count as it stands now; the fetch response updates it again when the
        // activity is not completed.
        binding.countNumber.text = viewModel.attemptCount.toString()

        // On secondary screens the see-more panel is hidden and gets no content, although
        // loadCustomView still reads its secondaryMedia view.
        if (viewModel.isSecondaryScreens()) {
            binding.seeMore.visibility = View.GONE
        } else{
            binding.seeMore.showContent()
            setSecondaryContent()
        }

        setAuxiliaryMedia()
        setAuxiliaryImageMedia()
        setPoolIntoGapsView()
        loadCustomView()
        createWordBank()
        // Listeners are attached last, after setPoolIntoGapsView has given the view its data.
        binding.poolIntoGapsView.setCallbackListeners(this)

    }

    override fun onResume() {
        super.onResume()
        // Starts the interaction timer; onPause and saveUserAnswers both close it, so the time
        // measured covers only the spells while the fragment is in the foreground.
        ActivityDuration.startInteractionTime()
    }

    override fun onPause() {
        super.onPause()
        ActivityDuration.closeInteractionTime()
    }

    /**
     * While the exercise is unfinished, answers are saved before leaving; the completion ignores
     * the returned text, so an "already completed" reply closes as well.
     */
    override fun closeInteractions() {
        if (!isNextButtonShowing) {
            saveUserAnswers(completion = {
                lessonViewModel.closeInteractions()
            })
        } else {
            lessonViewModel.closeInteractions()
        }
    }

    fun onBackPressed() {
        closeInteractions()
    }

    /**
     * Playback is paused on both paths. When the view is restored, the bottom controls come back
     * according to state: the next button if the exercise is finished, otherwise the check button
     * and the word bank.
     */
    override fun hideBaseView(isShow: Boolean) {
        CurrentlyPlaying.pausePlaying()
        if (isShow) {
            binding.nestedScroll.visibility = View.VISIBLE
            CurrentlyPlaying.onResume()
            if (isNextButtonShowing) {
                binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
            } else {
                binding.checkAnswerLayout.visibility = View.VISIBLE
                binding.bottomSheetCoordinatorLayout.visibility = View.VISIBLE
            }

        } else {
            binding.nestedScroll.visibility = View.GONE
            binding.checkAnswerLayout.visibility = View.GONE
            CurrentlyPlaying.stopPlaying()
            binding.bottomSheetCoordinatorLayout.visibility = View.GONE
            if (isNextButtonShowing) {
                binding.includeNextButtonLayout.nextButtonLayout.visibility = View.GONE
            }
        }
    }

    /**
     * An outside-touchable, focusable popup with a background drawable closes when the user taps
     * outside it; the -90 y offset moves it 90 pixels up from the anchor's bottom edge.
     */
    override fun showPopup(v: TextView) {
        val popupWindow: PopupWindow = showJumpToActivity()
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.showAsDropDown(v, 0, -90)
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    override fun onClick(v: View?) {
        // A null view throws here because of the non-null assertion.
        when (v!!.id) {
            // The view marks the answers first, then the attempt is counted and saved.
            binding.checkAnswerLayout.id -> {
                binding.poolIntoGapsView.showAnswer()
                updatedAttemptCount()
            }
            binding.includeNextButtonLayout.solutionButton.id -> {
                // The fragment reads isSolutionClicked but does not change it; the icon and the
                // flag given to showSolutionAnswer both come from its current value.
                if (!viewModel.isSolutionClicked) {
                    binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_fill,
                        0,
                        0,
                        0
                    )
                } else {
                    binding.includeNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lightbulb_flash_line,
                        0,
                        0,
                        0
                    )
                }
                binding.poolIntoGapsView.showSolutionAnswer(!viewModel.isSolutionClicked)
            }
            binding.includeNextButtonLayout.nextButton.id -> {
                if (!isNextButtonClicked) {
                    isNextButtonClicked = true
                    lessonViewModel.loadNextInteractions()
                }
            }
        }
    }

    override fun setTitle(title: String) { binding.topHeaderView.setTitle(title) }

    override fun setActivityTitle(title: String) { binding.headerView.setActivityTitle(title) }

    override fun setStageColor(stage: String) {
        val stageColor: Int = getStageColor(stage)
        binding.headerView.setStageHeader(stageColor)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(stageColor)
    }

    /**
     * The title comes from the view model as HTML, not from the argument. Each part is hidden on
     * its own when empty, and the whole primary view is hidden only when both are empty. Example:
     * instruction "" and a non-empty title hide the instructions TextView but keep primaryView
     * visible.
     */
    override fun setInstruction(instruction: String) {
        val title: String = HelperFunctions.setHtml(viewModel.getInteractionTitle())
        val showInstructions = instruction.isNotEmpty() || title.isNotEmpty()
        if (instruction.isNotEmpty()) binding.primaryView.setInstruction(instruction) else binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        if (title.isNotEmpty()) binding.primaryView.setInteractionTitle(title) else binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        binding.headerView.isInstructionsEmpty(!showInstructions)
        binding.primaryView.visibility = if (showInstructions) View.VISIBLE else View.GONE
    }

    override fun enableCheckAnswer(isEnabled: Boolean) {
        // A disabled check button stays on screen at half opacity, and its content description
        // changes to match.
        binding.checkAnswer.alpha = (if (isEnabled) 1.0 else 0.5).toFloat()
        binding.checkAnswer.contentDescription = if (isEnabled) "checkAnswer" else "checkAnswerFaded"
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        // The retry action is empty, so dismissing this snackbar only clears the error overlay.
        showError(CustomSnackbar.Type.INTERNET) { }
    }

    /**
     * Attaches a touch interceptor to the word bank list so horizontal drags scroll the word bank
     * and are not taken over by the enclosing scroll container.
     */
    private fun scrollWordBank() {
        val scrollChangeListener = object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Keep horizontal drags inside the word bank instead of passing them to the parent
                if (e.action == MotionEvent.ACTION_MOVE) {
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                }
                // Returning false leaves the events to the RecyclerView's normal handling; the
                // listener only changes the parent's intercept flag.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
        }
        binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).findViewById<RecyclerView>(R.id.wordbankRecyclerView).addOnItemTouchListener(scrollChangeListener)
    }

    /**
     * Rebuilds the word bank adapter: a null answersWordBank is treated as an empty list, and from
     * it getAnswerRefList gives the words already placed. The full list is grouped by occurrence
     * into wordBankListMaster, which backs the adapter and its callback.
     */
    private fun setWorkBankAdapter(answersWordBankList: ArrayList<String>) {
        scrollWordBank()
        val filterSelectedWordsMap = viewModel.answersWordBank ?: arrayListOf<String>()
        val selectedWordRecyclerViewList = viewModel.getAnswerRefList(filterSelectedWordsMap)
        wordBankListMaster = viewModel.getWordBankGroupByOccurrence(answersWordBankList)
        binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).findViewById<RecyclerView>(R.id.wordbankRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        wordBankAdapter = WordBankAdapter(wordBankListMaster, null, object : WordBankAdapterCallback{
            // A word tapped in the bank is passed to the gap view so it can be placed in the next
            // gap the user selects.
            override fun saveSelectedWord(textViewText: String) {
                selectedWordText = textViewText
                binding.poolIntoGapsView.getSelectedWordFormWordBank(textViewText)
            }

            override fun clearSelectedWord() {
                // Clearing sends an empty string to the gap view as the "nothing selected" value.
                selectedWordText = ""
                binding.poolIntoGapsView.getSelectedWordFormWordBank("")
            }

            override fun getWordBankList(): ArrayList<AnswerReference> {
                return wordBankListMaster
            }
        }, true, selectedWordRecyclerViewList)
        binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).findViewById<RecyclerView>(R.id.wordbankRecyclerView).adapter = wordBankAdapter
    }


    /**
     * Secondary view functions
     */
    private fun setSecondaryContent() {
        // Sets up the secondary media view; loadCustomView loads it later.
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14.toFloat()
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).setData(viewModel.getSecondaryText(),viewModel.getSecondaryMedia(),viewModel.getSubType())

    }

    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14.toFloat()
        binding.auxiliaryMedia.callback = this
        binding.auxiliaryMedia.retryCount = -1
        binding.auxiliaryMedia.setData("", viewModel.getAuxiliaryMedia(), viewModel.getSubType())
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14.toFloat()
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData("", viewModel.getAuxiliaryImageMedia(), viewModel.getSubType())
    }

    /**
     * Loads secondary media first and auxiliary media only from its success callback. Every
     * failure, at either step, shows a snackbar whose retry runs the whole chain again from the
     * secondary media. isCustomMediaLoaded takes the auxiliary result.
     */
    internal fun loadCustomView() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).loadContent(
            {
                binding.auxiliaryMedia.loadContent(
                    { isCustomMediaLoaded = it },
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
    }

    /**
     * Uses up one attempt per check. Example: attemptCount 1 becomes 0, the gaps are re-checked,
     * the answers are saved, and because the count is now 0 the next button replaces the check
     * controls.
     */
    private fun updatedAttemptCount() {
        var currentCount = viewModel.attemptCount
        viewModel.attemptCount = --currentCount
        binding.countNumber.text = viewModel.attemptCount.toString()

        binding.poolIntoGapsView.checkAllAnswersCorrect()

        saveUserAnswers(completion = {
            if (it.toString().contains("The given activity index is already completed.")){
                HelperFunctions.showActionAlertDialog(requireContext()) {
                    lessonViewModel.closeInteractions()
                }
            }
            if(!isNextButtonShowing){
                ActivityDuration.startInteractionTime()
            }
        })

        /**
         * If the user has run out of attempts the next button is now displayed and the other views are hidden
         */
        if (viewModel.attemptCount == 0 && !isNextButtonShowing) {
            isNextButtonShowing = true
            binding.checkAnswerLayout.visibility = View.GONE
            binding.bottomSheetCoordinatorLayout.visibility = View.GONE
            binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the loading screen and closes the timer before reading the duration to send.
     * wordBankAdapter must already exist, so createWordBank has to run first.
     */
    internal fun saveUserAnswers(completion: ((String) -> Unit)) {
        lessonViewModel.loadingScreen.postValue(true)
        ActivityDuration.closeInteractionTime()

        val activityDuration = ActivityDuration.getDuration()

        viewModel.saveUserAnswerToGlobalUserAnswer(
            activityDuration,
            response = {
                lessonViewModel.loadingScreen.postValue(false)
                completion(it)
            },
            error = { errorMsg: CustomSnackbar.Type, s: String? ->
                lessonViewModel.loadingScreen.postValue(false)
                if (s.toString().contains("The given activity index is already completed.")) {
                    // An "already completed" error is passed to the completion as if it were a
                    // response, so callers can respond to it themselves; any other error offers a
                    // retry with the same completion.
                    completion(s.toString())
                }else{
                    showError(errorMsg) {
                        saveUserAnswers(completion)
                    }
                }

            },
            wordBankAdapter
        )
    }

    /**
     * Turns on the error overlay until the snackbar action runs; the action hides the overlay and
     * then calls the callback. The container lookup requires the host to be MainActivityPlayer and
     * activityContainer to be a ViewGroup.
     */
    internal fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        isCustomMediaLoaded = false
        lessonViewModel.showErrorOverlay.postValue(true)
        val view = (activity as MainActivityPlayer).findViewById<View>(R.id.activityContainer)
        val snackbar = CustomSnackbar.make(view as ViewGroup, type) {
            lessonViewModel.showErrorOverlay.postValue(false)
            callback()
        }
        snackbar.show()
    }



    /**
     * Choose the appropriate colour for the stage
     *
     * @param stage The stage for which we want to pick a colour
     *
     * @return The colour matching the specific stage.
     */
    private fun getStageColor(stage: String?): Int {
        // Both null and unknown stages fall back to the survival colour.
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
     * The layout is inflated without a parent, so its size comes from the WRAP_CONTENT values
     * given to PopupWindow. The adapter gets this fragment as its PopUpInterface, which routes
     * list picks to saveAnswersCallBack.
     */
    private fun showJumpToActivity(): PopupWindow {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //Inflate the view from a predefined XML layout
        val layout: View = inflater.inflate(R.layout.popup_layout, null)
        val pop_list = layout.findViewById<RecyclerView>(R.id.pop_list)
        pop_list.layoutManager = LinearLayoutManager(requireActivity())
        pop_list.adapter = PopUpAdapter(pop_list, requireActivity(), this)
        return PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun setPoolIntoGapsView() {
        // The gap view shares this fragment's view model and reports back through the callbacks
        // below.
        binding.poolIntoGapsView.callback = this
        binding.poolIntoGapsView.viewModel = viewModel
        binding.poolIntoGapsView.fontSize = 14.toFloat()
        binding.poolIntoGapsView.setData(viewModel.questionsList,viewModel.customMediaList,"")
    }

    override fun onUserClearedOrEnteredTheWord(textViewText: String, isClearWordFromView: Boolean) {
        // Keeps the word bank in step with the gaps when a word is entered into a gap or cleared
        // from one.
        wordBankAdapter.onUserClearedOrEnteredTheWord(textViewText, isClearWordFromView)
    }

    override fun isAllAnswersCorrect(isCorrect: Boolean) {
        // Only a true result has an effect; false leaves the check button and word bank showing
        // for another attempt.
        if (isCorrect){
            viewModel.rightAttempt = isCorrect
            isNextButtonShowing = true
            binding.checkAnswerLayout.visibility = View.GONE
            binding.bottomSheetCoordinatorLayout.visibility = View.GONE
            binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
        }
    }


    /**
     * @param position The index of the interaction to jump to.
     */
    override fun saveAnswersCallBack(position: Int) {
        // While the exercise is unfinished, answers are saved before jumping; after that, the
        // activity is marked completed and the jump happens without a save.
        if (!isNextButtonShowing){
            saveUserAnswers(completion = {
                lessonViewModel.jumpToInteraction(position)
            })
        }else{
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }

    internal fun fetchUserAnswers(){
        // If dswActivity or its contentId is null, the request is sent with the text "null", since
        // toString on a null value returns that string.
        val contentId = viewModel.dswActivity?.contentId
        viewModel.getPoolIntoGapsActivityResults(contentId.toString(),
            response = {
                if (!it.has("response")) {
                    val update = viewModel.updateUserAnswers(it)
                    // Saved results marked completed bring back the finished state; otherwise the
                    // saved attempt count and the earlier duration are restored so timing goes on
                    // from where it stopped.
                    if (update?.completed == true){
                        isNextButtonShowing = true
                        binding.checkAnswerLayout.visibility = View.GONE
                        binding.bottomSheetCoordinatorLayout.visibility = View.GONE
                        binding.includeNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                    }else {
                        binding.countNumber.text = viewModel.attemptCount.toString()
                        ActivityDuration.setPreviousActivityDuration(viewModel.getPreviousDuration())
                    }
                    // The word bank is rebuilt from the restored answers, then the gaps are
                    // re-checked and redrawn to show them.
                    createWordBank()
                    // from response of fetchUserAnswers
                    binding.poolIntoGapsView.checkAllAnswersCorrect()
                    binding.poolIntoGapsView.adapter?.notifyDataSetChanged()
                }
                lessonViewModel.loadingScreen.postValue(false)
            },
            error = {
                lessonViewModel.loadingScreen.postValue(false)
                showError(it) {
                    // A failed fetch offers a retry that runs the whole fetch again.
                    fetchUserAnswers()
                }
            }
        )


    }

    private fun createWordBank() {
        val filterWordBankMap = viewModel.answersWordBank ?: arrayListOf<String>()
        // Only the second value of the pair, the word list, is used to build the bank.
        val answersWordBankList = viewModel.getFirstExampleItemAndWordList(filterWordBankMap).second
        wordCount = answersWordBankList.size
        setWorkBankAdapter(answersWordBankList)
    }


    override fun onDestroyView() {
        // Shared playback is released before the view hierarchy is torn down.
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }
}
