/*
 * Runs one drag-and-drop categorise interaction: it builds a CategoriseViewModel from the fragment
 * arguments, fills the header, instruction and media views, then loads any saved result for the
 * activity before creating the category and word bank adapters. The two adapters share the
 * selected word through the fragment's selectedWordText field, which they reach via the Wordbank
 * and WordBankAdapterCallback objects. Each check-answer press validates the placed words, uses up
 * one remaining attempt and saves the answer. Once the answer is right or no attempts are left,
 * the word bank and check bar give way to the solution and next buttons. Closing, going back or
 * jumping elsewhere saves unfinished progress first, and ActivityDuration timing is closed around
 * each save.
 */
package com.veldazo.dswplayer.interactions.dnd.categorise.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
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
import com.veldazo.dswplayer.databinding.CheckAnswerButtonLayoutBinding
import com.veldazo.dswplayer.databinding.FragmentDndCategoriseBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.dnd.categorise.WordBankAdapterCallback
import com.veldazo.dswplayer.interactions.dnd.categorise.Wordbank
import com.veldazo.dswplayer.interactions.dnd.categorise.adapter.CategoriseAdapter
import com.veldazo.dswplayer.interactions.dnd.categorise.adapter.WordBankAdapter
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerReference
import com.veldazo.dswplayer.interactions.dnd.categorise.viewmodel.CategoriseViewModel
import com.veldazo.dswplayer.lesson.model.DSWInteraction
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer

class DnDCategoriseFragment : Fragment(), HeaderView.Callbacks,
    SecondaryView.Callbacks,
    TopHeaderView.Callbacks,
    BaseGenericView.Callback, PopUpInterface {
    /**
     * Resolved lazily on first use, which needs the fragment to be attached to a
     * MainActivityPlayer; the cast throws under any other host activity.
     */
    private val lessonViewModel by lazy { (requireActivity() as MainActivityPlayer).lessonViewModel }

    private lateinit var binding: FragmentDndCategoriseBinding
    private lateinit var categoriseViewModel: CategoriseViewModel
    private lateinit var categoriseAdapter: CategoriseAdapter
    /**
     * Holds the grouped word bank list that loadActivityContent builds once saved results have
     * arrived.
     */
    private var wordBankListMaster: ArrayList<AnswerReference>? = null
    private lateinit var wordBankAdapter: WordBankAdapter
    /**
     * Word currently picked in the word bank; set by the word bank callback or saveSelectedWord,
     * and cleared when a word is placed or the selection is dropped.
     */
    private var selectedWordText: String? = null
    private lateinit var checkAnswerBinding: CheckAnswerButtonLayoutBinding
    private var solutionClickToggle = false
    /**
     * Becomes true once the interaction is finished here or was already completed on the server;
     * it decides whether saves count as a submission and which button bar hideBaseView brings
     * back.
     */
    private var isNextButtonShowing = false
    var secondary: SecondaryView.Callbacks? = null
    private var wordCount: Int = 0
    private var wordTotalCount: Int = 0
    private val TAG: String = DnDCategoriseFragment::class.java.simpleName
    /**
     * Starts at 3 but is replaced by the server's remaining-attempt count in loadActivityContent;
     * check presses only act while it is 1, 2 or 3.
     */
    private var checkAnswerAttemptCounter = 3
    /**
     * Reset to false by every showError call and set back to true only when the auxiliary media
     * finishes loading.
     */
    var isCustomMediaLoaded = true


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentDndCategoriseBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.topHeaderView.callback = this
        binding.topHeaderView.setJumpToActivityText(lessonViewModel.getActivityPageText())
        binding.headerView.setCallback(this)
        binding.seeMore.callback = this

        categoriseViewModel = CategoriseViewModel()
        // Both models come from the arguments under "activityKey" and "lessonKey"; the setup calls
        // below read them, so they must be set before any of those calls.
        categoriseViewModel.dswActivityModel = requireArguments().getParcelable("activityKey")
        categoriseViewModel.lessonModel = requireArguments().getParcelable("lessonKey")

        // Binds the check-answer layout included in the fragment's root view, so its button and
        // count label can be used directly.
        checkAnswerBinding = CheckAnswerButtonLayoutBinding.bind(view)


        // Secondary screens hide the see-more panel; otherwise its secondary text and media are
        // filled in.
        if (categoriseViewModel.isSecondaryScreens()) {
            binding.seeMore.visibility = View.GONE
        } else {
            binding.seeMore.showContent()
            setSecondaryContent()
        }

        setInstruction()
        setAuxiliaryMedia()
        setAuxiliaryImageMedia()

        // Media loading starts here, and network or API failures show a snackbar whose retry
        // reloads the media.
        loadCustomView()
        setHeaderContent()
        setActivityHeader()

        // The word bank, categories and attempt count only exist after this asynchronous load, so
        // the adapters used by the button listeners below are not ready until it succeeds.
        loadActivityContent()

        //Interaction button listener
        checkAnswerBinding.checkButtonTextView.setOnClickListener {
            checkAnswerButtonBinding(it)
        }

        //solution button listener
        binding.solutionNextButtonLayout.solutionButton.setOnClickListener {
            showSolution()
        }

        binding.solutionNextButtonLayout.nextButton.setOnClickListener {
            moveNextInteraction()
        }
    }

    /**
     * Registers a touch listener on the horizontal word bank list that, on every move event, asks
     * the list's parent not to intercept touches; returning false still lets the RecyclerView
     * handle the gesture itself.
     */
    private fun scrollWordBank() {
        // keeps horizontal drags on the word bank from being taken by the parent views
        val mScrollChangeListener = object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_MOVE) {
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        }
        binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).findViewById<RecyclerView>(R.id.wordbankRecyclerView).addOnItemTouchListener(mScrollChangeListener)
    }

    /**
     * Fetches the saved result for the activity's contentId, then builds both adapters from the
     * view model's category and answer lists and sets the buttons from the server's completion
     * state; nothing happens when contentId is null.
     */
    private fun loadActivityContent() {

        scrollWordBank()
        categoriseViewModel.dswActivityModel?.contentId?.let {
            LessonFlow.getActivityResultByActivityReferenceId(it,
                { result ->
                    if (!result.has("response")) // Response for No saved data
                        categoriseViewModel.createDnDCategoriseActivityResults(result.toString())
                    else
                        categoriseViewModel.createDnDCategoriseActivityResults(null)

                    categoriseViewModel.onCreate()
                    // Restores time already spent on this activity so the timing continues from
                    // the earlier total.
                    ActivityDuration.setPreviousActivityDuration(categoriseViewModel.getActivityDuration())
                    val categoryList = categoriseViewModel.categoryList ?: arrayListOf()
                    val answersWordBank = categoriseViewModel.answersWordBank ?: arrayListOf()

                    // The view model splits the answer bank into a first example item and the
                    // words the user must place; the example is passed to the category list that
                    // is shown to the user.
                    val pair = categoriseViewModel.getFirstExampleItemAndWordList(answersWordBank)
                    val firstExampleItem = pair.first
                    val wordList = pair.second

                    val answerRefList = categoriseViewModel.getAnswerRefList(answersWordBank)

                    wordCount = wordList.size
                    val exampleItemListForUser = categoriseViewModel.getCategoryListForUser(firstExampleItem, categoryList)

                    // Bridge the CategoriseAdapter uses to read and change the selection held by
                    // this fragment and to drive the word bank and the check button.
                    val wordbank = object : Wordbank {
                        override fun onWordPlaced(word: String?) {
                            // Placing a word clears the selection and redraws the whole word bank
                            // so the placed word's state refreshes.
                            selectedWordText = null
                            wordBankAdapter.notifyDataSetChanged()
                        }

                        override val checkAnswerAttemptCounter: Int
                            get() = this@DnDCategoriseFragment.checkAnswerAttemptCounter
                        override val selectedWord: String?
                            get() = selectedWordText

                        override fun saveSelectedWord(text: String) {
                            selectedWordText = text
                        }

                        override fun clearSelectedWord() {
                            selectedWordText = null
                        }

                        override fun clearSelectedWordFromContainer() {
                            wordBankAdapter.removeThePressedStateFromWordBank()
                        }

                        override fun showOrHideWordsInWordBank(word: String, show: Boolean) {
                            wordBankAdapter.onUserClearedOrEnteredTheWord(word, show)
                        }

                        override fun enableCheckAnswerButton(enable: Boolean) {
                            enableCheckAnswer(enable)
                        }
                    }

                    categoriseAdapter = CategoriseAdapter(categoryList, exampleItemListForUser, wordbank)
                    binding.dndCategoriseRCView.adapter = categoriseAdapter

                    // Words are grouped by how often they occur, and wordTotalCount is taken from
                    // these groups; it is the total later used for scoring.
                    val groupWordsByOccurrence: ArrayList<AnswerReference> = categoriseViewModel.getWordBankGroupByOccurrence(wordList)

                    wordTotalCount = categoriseViewModel.getWordTotalCount(groupWordsByOccurrence)
                    wordBankListMaster = groupWordsByOccurrence

                    val wordBankCallback = object : WordBankAdapterCallback {
                        override fun onWordSelected(word: String?) {
                            selectedWordText = word
                        }
                    }

                    binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).findViewById<RecyclerView>(R.id.wordbankRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    // The word bank adapter gets the categorise adapter and the answer references,
                    // so it can show or hide words to match what the containers already hold.
                    wordBankAdapter = WordBankAdapter(groupWordsByOccurrence, categoriseAdapter, wordBankCallback, false, answerRefList)
                    binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).findViewById<RecyclerView>(R.id.wordbankRecyclerView).adapter = wordBankAdapter

                    // The attempt count from the server overrides the default of 3 and is shown on
                    // the check button.
                    checkAnswerAttemptCounter = categoriseViewModel.getCheckAnswerCountFromAPI()
                    setCheckAttemptCount()

                    val isComplete = categoriseViewModel.isActivityCompletedFromAPI()
                    // An activity already completed on the server opens in its finished state: the
                    // check bar and word bank are hidden, the next and solution buttons are shown,
                    // and the attempt counter is set to 0 so check presses do nothing.
                    if (!isComplete) {
                        checkAnswerBinding.checkButtonTextView.visibility = View.VISIBLE
                    } else {
                        binding.solutionNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                        binding.solutionNextButtonLayout.solutionButton.visibility = View.VISIBLE
                        binding.checkAnswerButtonLayout.checkButtonLayout.visibility = View.GONE
                        binding.bottomSheetCoordinatorLayout.visibility = View.GONE
                        binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).visibility = View.GONE
                        isNextButtonShowing = true
                        checkAnswerAttemptCounter = 0
                    }
                    lessonViewModel.loadingScreen.postValue(false)
                },
                { errorMsg ->
                    lessonViewModel.loadingScreen.postValue(false)
                    // On failure the loading screen is dropped and the snackbar's retry runs the
                    // whole load again.
                    showError(errorMsg) { loadActivityContent() }
                })

        }
    }

    override fun onResume() {
        super.onResume()
        // Interaction time runs only while the fragment is resumed; onPause closes the interval.
        ActivityDuration.startInteractionTime()
    }

    override fun onPause() {
        super.onPause()
        ActivityDuration.closeInteractionTime()
    }

    //setup button on click listener
    private fun checkAnswerButtonBinding(it: View) {
        // Acts only for 1 to 3 remaining attempts. For example, with 1 left a press validates,
        // drops the counter to 0 and shows the finished state even if the answer is wrong; the
        // count label keeps showing its old value because the check bar is hidden at the same
        // time.
        if (checkAnswerAttemptCounter == 1 || checkAnswerAttemptCounter == 2 || checkAnswerAttemptCounter == 3) {
            categoriseAdapter.validateTheWordsInsideContainers()
            decrementCheckAnswerAttempt()
            if (checkAnswerAttemptCounter != 0) {
                setCheckAttemptCount()
            }

            // The finished state is shown when no attempts remain or when every placed word is
            // correct.
            if (checkAnswerAttemptCounter == 0 || categoriseAdapter.validateTheWordsPlacedInsideContainerAreCorrect()) {
                //When answer is correct or check answer count is 0
                binding.solutionNextButtonLayout.nextButtonLayout.visibility = View.VISIBLE
                binding.solutionNextButtonLayout.solutionButton.visibility = View.VISIBLE
                binding.checkAnswerButtonLayout.checkButtonLayout.visibility = View.GONE
                binding.bottomSheetCoordinatorLayout.visibility = View.GONE
                binding.bottomSheetCoordinatorLayout.findViewById<ConstraintLayout>(R.id.bottomSheetLayout).visibility = View.GONE
                isNextButtonShowing = true
            }
            // After each check, drag mode is turned off and any pressed word in the bank is
            // released.
            wordBankAdapter.removeThePressedStateFromWordBank()
            categoriseAdapter.setDragMode(false)
            // Saves only while the server does not list the activity as completed.
            if (!categoriseViewModel.isActivityCompletedFromAPI()) {
                saveInteractionAnswer {
                    // If the server reports the activity as already completed, an alert is shown
                    // and the interaction is closed from it.
                    if (it.toString().contains("The given activity index is already completed.")) {
                        HelperFunctions.showActionAlertDialog(requireContext()) { lessonViewModel.closeInteractions() }
                    }
                    // The save closed the interaction timer, so it is restarted when the user can
                    // still try again.
                    if (!isNextButtonShowing)
                        ActivityDuration.startInteractionTime()
                }
            }
        }
    }

    /**
     * Stops the timer, shows the loading screen and sends the user's placements plus the word
     * bank's answer references. The save is a submission only when the finished state is showing.
     * For example, a correct answer on the first try sends isSubmit true, tryCount 2 and a score
     * from the adapter's score and wordTotalCount; an unfinished save sends score 0.
     */
    private fun saveInteractionAnswer(completion: (String) -> Unit) {
        ActivityDuration.closeInteractionTime()
        lessonViewModel.loadingScreen.postValue(true)
        val userAnswer = categoriseAdapter.saveUserAnswerToGlobalUserAnswer()
        userAnswer.answerRef = wordBankAdapter.getAnswerRefFromWordBank()

        val isSubmit = isNextButtonShowing
        val tryCount = checkAnswerAttemptCounter
        val score = if (isNextButtonShowing) {
            HelperFunctions.calculateScore(categoriseAdapter.score, wordTotalCount)
        } else {
            0
        }

        categoriseViewModel.saveDnDCategoriseActivityResults(
            userAnswer,
            isSubmit,
            tryCount,
            score,
            ActivityDuration.getDuration(),
            {
                lessonViewModel.loadingScreen.postValue(false)
                completion(it)
            },
            { errorMsg, message ->
                lessonViewModel.loadingScreen.postValue(false)

                // The already-completed reply is passed to the completion handler as if the save
                // had succeeded, so callers can react to it; any other failure shows an error
                // whose retry repeats the same save.
                if (message.toString().contains("The given activity index is already completed.")) {
                    completion(message.toString())
                } else {
                    showError(errorMsg) { saveInteractionAnswer(completion) }
                }
            }
        )
    }

    private fun setCheckAttemptCount() {
        checkAnswerBinding.checkButtonCountTextView.setText("$checkAnswerAttemptCounter")
    }

    private fun decrementCheckAnswerAttempt() {
        --checkAnswerAttemptCounter
    }

    //show solution
    private fun showSolution() {
        // Each press flips between showing and hiding the solution, switching the bulb icon
        // between its filled and outline drawables to match.
        if (!solutionClickToggle) {
            solutionClickToggle = true
            binding.solutionNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lightbulb_flash_fill, 0, 0, 0)
        } else {
            solutionClickToggle = false
            binding.solutionNextButtonLayout.solutionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lightbulb_flash_line, 0, 0, 0)
        }
        categoriseAdapter.showSolution(solutionClickToggle)
    }

    private fun moveNextInteraction() {
        lessonViewModel.loadNextInteractions()
    }

    //set header content
    private fun setHeaderContent() {
        // Lesson fields are placed into the title through string templates, so a missing value
        // appears as the text null.
        binding.topHeaderView.setTitle("Unit ${categoriseViewModel.lessonModel?.unit} | Lesson ${categoriseViewModel.lessonModel?.lessonSequence}")
    }

    private fun setActivityHeader() {
        // Only the first interaction of the activity supplies the activity number for the header.
        val interactions: DSWInteraction? = categoriseViewModel.dswActivityModel?.interactions?.get(0)

        if (interactions != null) {
            interactions.activityNumber?.let {
                binding.headerView.setActivityTitle(
                    it
                )
            }
        }

        // When the lesson model or its stage is missing, toString gives "null", which
        // getStageColor maps to the survival color.
        val stage = categoriseViewModel.lessonModel?.stage.toString()
        val color = getStageColor(stage)

        binding.headerView.setStageHeader(color)
        binding.headerView.setStageIcon(stage)
        binding.primaryView.setStageHeader(color)
    }

    /**
     * Enabling sets the check button and its count to full opacity and hides the bottom sheet;
     * disabling fades both to 0.5 and shows the sheet. The button stays clickable in both cases,
     * and the content description changes to match the state.
     */
    fun enableCheckAnswer(isEnable: Boolean) {

        checkAnswerBinding.checkButtonCountTextView.alpha = if (isEnable) 1F else 0.5F
        checkAnswerBinding.checkButtonTextView.apply {
            alpha = if (isEnable) 1F else 0.5F
            contentDescription = if (isEnable) "checkAnswer" else "checkAnswerFaded"
            isClickable = true
        }


        binding.bottomSheetCoordinatorLayout.visibility = if (isEnable) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        // Shared media playback is torn down before the view goes away.
        CurrentlyPlaying.onDestroy()
        super.onDestroyView()
    }

    /**
     * Progress is saved as a non-submission before closing only when the activity is unfinished
     * both on the server and here; otherwise it closes at once.
     */
    override fun closeInteractions() {
        if (!categoriseViewModel.isActivityCompletedFromAPI() && !isNextButtonShowing) {
            saveInteractionAnswer { lessonViewModel.closeInteractions() }
        } else {
            lessonViewModel.closeInteractions()
        }
    }

    /**
     * The popup closes on an outside touch, takes focus, and opens 90 pixels above the position
     * showAsDropDown would use by default.
     */
    override fun showPopup(page: TextView) {

        val popUpWindow = showJumpToActivity()
        popUpWindow.isOutsideTouchable = true
        popUpWindow.isFocusable = true
        popUpWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popUpWindow.showAsDropDown(page, 0, -90)
    }

    private fun showJumpToActivity(): PopupWindow {
        // The cast fails if the fragment has no activity.
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_layout, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.pop_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        val popUpAdapter = PopUpAdapter(recyclerView, requireActivity(), this)
        recyclerView.adapter = popUpAdapter
        return PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Pauses playback either way. Showing restores the interaction area, scrolls the header to the
     * top, resumes playback and brings back either the next bar or the check bar plus word bank.
     * Hiding removes them all and stops playback.
     */
    override fun hideBaseView(show: Boolean) {
        CurrentlyPlaying.pausePlaying()
        if (show) {
            binding.interactionScrollView.visibility = VISIBLE
            binding.HeaderScrollView.scrollTo(0,0)
            CurrentlyPlaying.onResume()
            if (isNextButtonShowing) {
                binding.solutionNextButtonLayout.nextButtonLayout.visibility = VISIBLE
            } else {
                binding.checkAnswerButtonLayout.checkButtonLayout.visibility = VISIBLE
                binding.bottomSheetCoordinatorLayout.visibility = VISIBLE
            }

        } else {
            binding.interactionScrollView.visibility = GONE
            binding.checkAnswerButtonLayout.checkButtonLayout.visibility = GONE
            CurrentlyPlaying.stopPlaying()
            binding.bottomSheetCoordinatorLayout.visibility = GONE
            if (isNextButtonShowing) {
                binding.solutionNextButtonLayout.nextButtonLayout.visibility = GONE
            }
        }
    }

    override fun titleClicked(isExpanded: Boolean) {
        binding.primaryView.titleClicked(isExpanded)
    }

    fun onBackPressed() {
        closeInteractions()
    }

    /**
     * Loads the secondary media first and starts the auxiliary media only after it succeeds; any
     * failure shows an error whose retry restarts the whole chain.
     */
    private fun loadCustomView() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).loadContent(
            {
                binding.auxiliaryMedia.loadContent(
                    { isCustomMediaLoaded = true },
                    { showError(CustomSnackbar.Type.INTERNET) { loadCustomView() } },
                    { showError(CustomSnackbar.Type.API) { loadCustomView() } }
                )
            }, {
                showError(CustomSnackbar.Type.INTERNET) { loadCustomView() }
            }, {
                showError(CustomSnackbar.Type.API) { loadCustomView() }
            })
    }

    /**
     * Raises the error overlay and shows a snackbar in the activity's container; its action clears
     * the overlay and runs the given retry.
     */
    private fun showError(type: CustomSnackbar.Type, callback: () -> Unit) {
        isCustomMediaLoaded = false
        lessonViewModel.showErrorOverlay.postValue(true)
        CustomSnackbar.make(
            (activity as MainActivityPlayer).findViewById(R.id.activityContainer),
            type
        ) {
            lessonViewModel.showErrorOverlay.postValue(false)
            callback()
        }.show()
    }

    /**
     * Same font size, callback and retry setting as the two auxiliary media views, filled with the
     * secondary text, media and subtype.
     */
    private fun setSecondaryContent() {
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).fontSize = 14F
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).callback = this
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).retryCount = -1
        binding.seeMore.findViewById<BaseGenericView>(R.id.secondaryMedia).setData(
            categoriseViewModel.getSecondaryText(),
            categoriseViewModel.getSecondaryMedia(), categoriseViewModel.getSubType()
        )
    }

    private fun setAuxiliaryMedia() {
        binding.auxiliaryMedia.fontSize = 14F
        binding.auxiliaryMedia.callback = this
        binding.auxiliaryMedia.retryCount = -1
        binding.auxiliaryMedia.setData(
            "", categoriseViewModel.getAuxiliaryMedia(), categoriseViewModel.getSubType()
        )
    }

    private fun setAuxiliaryImageMedia() {
        binding.auxiliaryImageMedia.fontSize = 14F
        binding.auxiliaryImageMedia.callback = this
        binding.auxiliaryImageMedia.retryCount = -1
        binding.auxiliaryImageMedia.setData(
            "", categoriseViewModel.getAuxiliaryImageMedia(), categoriseViewModel.getSubType()
        )
    }

    /**
     * Title and instruction are converted from HTML; each empty one is hidden. When both are empty
     * the primary view is hidden and the header is told there are no instructions.
     */
    private fun setInstruction() {
        val title = HelperFunctions.setHtml(categoriseViewModel.getInteractionTitle())
        val instruction = HelperFunctions.setHtml(categoriseViewModel.getInstruction())

        val isDataAvailable = instruction.isNotEmpty() || title.isNotEmpty()
        if (instruction.isNotEmpty()) binding.primaryView.setInstruction(instruction)
        else binding.primaryView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        if (title.isNotEmpty()) binding.primaryView.setInteractionTitle(title)
        else {
            binding.primaryView.findViewById<TextView>(R.id.interactionTitle).visibility = View.GONE
        }

        binding.headerView.isInstructionsEmpty(!isDataAvailable)
        binding.primaryView.visibility = if (isDataAvailable) View.VISIBLE else View.GONE
    }


    /**
     * Only logs; finishing playback changes no interaction state.
     */
    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        // The snackbar's retry does nothing beyond clearing the error overlay.
        showError(CustomSnackbar.Type.INTERNET) {}
    }

    /**
     * Maps a stage name to its color resource; for example "upperWaystage" gives upperWayStage,
     * and any unknown name falls back to the survival color.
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
     * Jumping to another interaction first saves unfinished progress. A finished or
     * server-completed activity is marked as completed in the lesson before jumping.
     */
    override fun saveAnswersCallBack(position: Int) {
        if (!categoriseViewModel.isActivityCompletedFromAPI() && !isNextButtonShowing) {
            saveInteractionAnswer {  lessonViewModel.jumpToInteraction(position)}
        } else {
            lessonViewModel.setCurrentActivityCompleted()
            lessonViewModel.jumpToInteraction(position)
        }
    }
}
