/*
 * Runs one categorise-words drag-and-drop interaction. It builds a CategoriseWordsViewModel from
 * the intent extras, then acts on the view model's callbacks to fill the header, the media views
 * and two RecyclerViews: categories run horizontally and choices sit in a bottom card that can be
 * expanded or collapsed. The `type` field holds the feedback flavour (instant, delayed or do-over,
 * each with a distractor variant). It decides how the score is computed, which button appears
 * after answering and what happens on return from the result screen. State is shared through
 * static lists on the CategoriesAdapter and ChoicesAdapter companions, which are read for scoring
 * and cleared in onDestroy, and through the global flags in Constants and `forceClose`, which
 * onResume checks. setTitle is the only place the adapters are created, so every callback that
 * touches them relies on setTitle having run first.
 */
package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.view

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.Session
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.NoScrollLinearLayoutManager
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter.CategoriesAdapter
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter.ChoicesAdapter
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model.CategoriseWordsModel
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.CategoriseWordsViewModel
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.CategoriseWordsViewModel.Type
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.helper.CategoriseWordsJson
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.Constants
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_categorise_words.*

import kotlin.math.roundToInt

/**
 * The activity implements callbacks for the view model, header, both adapters, clicks, the
 * feedback fragment and the media views, so most methods below are called by those collaborators
 * rather than from inside this class.
 */
@Suppress("NAME_SHADOWING")
class CategoryWordsActivity : AppCompatActivity(), CategoriseWordsViewModel.Callback, HeaderView.Callbacks, CategoriesAdapter.Callback,
        View.OnClickListener, ChoicesAdapter.Callback, FeedbackFragment.Callback, BaseGenericView.Callback {
    private lateinit var viewModel: CategoriseWordsViewModel
    private lateinit var categoryAdapter: CategoriesAdapter
    private lateinit var bChoicesAdapter: ChoicesAdapter
    /**
     * True while the choices card fills the screen; only stateExpanded writes it, and
     * checkBottomSheetState, onBackPressed and onConfigurationChanged read it.
     */
    private var isStateExpanded: Boolean = false
    /**
     * Set by disableChoice so that taps on dummyView stop toggling the card; the other choice
     * views still toggle it through onClick.
     */
    private var disableDummyView: Boolean = false
    /**
     * Reused twice in getCalculatedScore: first as the raw count of correct answers, then as the
     * percentage it returns. It also keeps the last result for the do-over flow in
     * nextButtonClicked.
     */
    private var finalScore = 0
    /**
     * Only meaningful for INSTANT_DISTRACTOR. It is seeded with the view model's totalAnswerSize
     * and lowered by one per wrong answer, never below zero, and then used as the score numerator.
     */
    private var instantDistractorScore = 0
    /**
     * Stays INSTANT until setFlavourTypes runs from setTitle; later moves happen in
     * submitButtonClicked, nextButtonClicked and validateDoOverFlow.
     */
    private var type = Type.INSTANT
    /**
     * Together with isSubmitButtonVisible, records which button should be shown so that collapsing
     * the card can show it again after expanding hid it.
     */
    private var isNextButtonVisible: Boolean = false
    private var isSubmitButtonVisible: Boolean = false
    /**
     * A pending request set by showNextButton(true) in paginated delayed flows; the private
     * showNextButton consumes it and shows the submit button instead of next.
     */
    private var showSubmitButton: Boolean = false
    /**
     * Becomes true once validateDoOverFlow has turned a finished do-over into a retry.
     * nextButtonClicked then sends the stored finalScore to the result screen.
     */
    private var isDoOverFlow: Boolean = false
    private val TAG: String = CategoryWordsActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categorise_words)
        // Both global flags are reset here so that values left over from an earlier interaction
        // cannot make onResume finish this one straight away.
        Constants.finishInteraction = false
        forceClose = false
        HelperFunctions.setOrientation(this)
        // The extras must carry the JSON string under "jsonKey" and a ConfigurationJson under
        // "iapConfigKey"; without extras viewModel is never assigned and the next call cannot run.
        intent.extras?.apply {
            viewModel = CategoriseWordsViewModel(HelperFunctions.gson.fromJson(getString("jsonKey"),
                    CategoriseWordsJson::class.java),
                    get("iapConfigKey") as ConfigurationJson,
                    this@CategoryWordsActivity)
        }
        viewModel.onCreate()
        // stateExpanded sets bChoicesAdapter.clickable, so this line needs setTitle, which creates
        // the adapters, to have been called back during viewModel.onCreate.
        stateExpanded(false)
        headerView.setCallback(this)
        setCustomMedia()
        registerOnClickListeners()
    }

    private fun setCustomMedia() {
        customMediaInstruction.setFontSize(14f)
        customMediaDescription.setFontSize(14f)
        customMediaInstruction.setCallback(this)
        customMediaDescription.setCallback(this)
        customMediaInstruction.setRetryCount(-1)
        customMediaDescription.setRetryCount(-1)
    }

    private fun registerOnClickListeners() {
        dummyView.setOnClickListener(this)
        nextButton.setOnClickListener(this)
        choiceTitle.setOnClickListener(this)
        submitButton.setOnClickListener(this)
        choiceContainer.setOnClickListener(this)
    }

    /**
     * Card heights are derived from the window height, so the current expanded or collapsed state
     * is applied again after rotation; on tablets the category list is rebound as well.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Session.isTablet() && ::categoryAdapter.isInitialized) {
            this.categoryAdapter.notifyDataSetChanged()
        }
        this.stateExpanded(isStateExpanded)
    }

    /**
     * categoryWiseAnswerList must be non-null here. Both adapters receive the current `type`,
     * which is why setTitle runs setFlavourTypes before this.
     */
    private fun initializeAdapters() {
        categoryAdapter = CategoriesAdapter(this, this,
                viewModel.categoryWiseAnswerList!!, type)
        categoriesList.layoutManager = LinearLayoutManager(
                this, RecyclerView.HORIZONTAL, false)
        categoriesList.adapter = categoryAdapter

        bChoicesAdapter = ChoicesAdapter(this, this, type)
        // Scrolling on this manager is enabled only when the card is expanded and is disabled
        // again after an answer is placed.
        choiceList.layoutManager = NoScrollLinearLayoutManager(this, true)
        choiceList.adapter = bChoicesAdapter
    }

    @Synchronized
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.submitButton -> {
                viewModel.submitButtonClicked()
            }
            // Only dummyView honours disableDummyView; the image, container and title taps always
            // toggle the card.
            R.id.dummyView -> {
                if (!disableDummyView) checkBottomSheetState()
            }
            R.id.choiceImage,
            R.id.choiceContainer,
            R.id.choiceTitle -> checkBottomSheetState()
            R.id.nextButton -> viewModel.nextButtonClicked()
        }
    }

    /**
     * Moves the flavour to a do-over type before anything else, so that the score below is
     * computed through the do-over branch of getCalculatedScore.
     */
    override fun submitButtonClicked() {
        isSubmitButtonVisible = false
        type = if (viewModel.isDistractor()) Type.DO_OVER_DISTRACTOR else Type.DO_OVER
        categoryAdapter.revealAnswer()
        submitButton.hide()
        // getCalculatedScore also reports the raw score to the view model as a side effect.
        // Feedback is requested only for results under 100, so a perfect score goes straight to
        // the next button.
        if (getCalculatedScore() < 100) {
            viewModel.changeFeedbackStatus()
            viewModel.showFeedback()
        }
        choicesCard.visibility = View.GONE
        // Resolves to the private no-argument showNextButton, which shows submit instead if a
        // submit request is pending.
        showNextButton()
    }

    override fun nextButtonClicked() {
        // finish() does not return, so the loader or result branch below still runs after it.
        // Because of short-circuiting, the score is computed here only when doOver is set.
        if (!viewModel.doOver || getCalculatedScore().toString() == Constants.FULL_SCORE) {
            finish()
        }

        if (!viewModel.isResult) {
            getCalculatedScore()
            HelperFunctions.openEmptyLoaderActivity(this)
        } else {
            val resultIntent = Intent(this, ResultActivity::class.java)
            // On the first pass, the percentage and the doOver flag are sent and `type` becomes
            // DO_OVER_ACTION if it was DO_OVER, or DO_OVER_ACTION_DISTRACTOR for any other
            // flavour. On return, validateDoOverFlow in onResume picks up that value.
            if (viewModel.scorable || viewModel.doOver || isDoOverFlow) {
                if (!isDoOverFlow) {
                    resultIntent.putExtra("score", getCalculatedScore().toString())
                    resultIntent.putExtra("doOver", viewModel.doOver)
                    type = if (type == Type.DO_OVER) Type.DO_OVER_ACTION else Type.DO_OVER_ACTION_DISTRACTOR
                } else {
                    resultIntent.putExtra("score", finalScore.toString())
                }
                startActivity(resultIntent)
            } else {
                HelperFunctions.openResult(this)
            }
        }
    }

    /**
     * This callback is where the flavour is fixed and the adapters are built, in that order.
     */
    override fun setTitle(title: String) {
        headerView.setTitle(title)
        setFlavourTypes()
        initializeAdapters()
    }

    /**
     * Checks go in priority order: do-over, then delayed, then instant, each split by distractor.
     * For example, doOver and delayedFeedback both true without a distractor gives DO_OVER. Only
     * the instant distractor case seeds instantDistractorScore.
     */
    private fun setFlavourTypes() {
        type = if (viewModel.doOver && viewModel.isDistractor()) {
            Type.DO_OVER_DISTRACTOR
        } else if (viewModel.doOver) {
            Type.DO_OVER
        } else if (viewModel.delayedFeedback && viewModel.isDistractor()) {
            Type.DELAYED_DISTRACTOR
        } else if (viewModel.delayedFeedback) {
            Type.DELAYED
        } else if (viewModel.isDistractor()) {
            instantDistractorScore = viewModel.totalAnswerSize
            Type.INSTANT_DISTRACTOR
        } else {
            Type.INSTANT
        }
    }

    override fun setDescription(description: String, descriptionMedia: ArrayList<CustomMediaViewData>?) {
        // An empty description hides the view, but setData still runs so the view keeps consistent
        // data.
        if (description.isEmpty())
            customMediaDescription.visibility = View.GONE

        customMediaDescription.setData(description, descriptionMedia, viewModel.subtype ?: "")
    }

    override fun setInstruction(instruction: String, instructionMedia: ArrayList<CustomMediaViewData>?) {
        // The header's own instruction text is hidden because customMediaInstruction shows the
        // instruction instead.
        headerView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        if (instruction.isEmpty())
            customMediaInstruction.visibility = View.GONE

        customMediaInstruction.setData(instruction, instructionMedia, viewModel.subtype ?: "")
    }

    /**
     * The description loads only after the instruction has loaded. Every failure shows a snackbar
     * whose action runs loadData again from the start, so a description failure reloads the
     * instruction too.
     */
    override fun loadData() {
        customMediaInstruction.loadContent(
            {
                customMediaDescription.loadContent(
                    {},
                    { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET, { loadData() }).show() },
                    { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API, { loadData() }).show() }
                )
            },
            { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET, { loadData() }).show() },
            { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API, { loadData() }).show() }
        )
    }

    override fun setChoiceList(choicesList: ArrayList<CategoriseWordsModel.Answers>) {
        bChoicesAdapter.updateChoices(choicesList)
    }

    override fun showCommonFeedback(commonFeedback: String, commonFeedbackMedia: ArrayList<CustomMediaViewData>?) {
        // Common feedback is never shown in the delayed flavours, nor when its text is blank.
        if (type != Type.DELAYED && type != Type.DELAYED_DISTRACTOR) {
            if (!commonFeedback.isBlank()) {
                FeedbackFragment.newInstance(commonFeedback, commonFeedbackMedia, FeedbackFragment.Type.COMMON).also {
                    it.dialog
                    it.callback = this
                    it.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
                }
            }
        }
    }

    /**
     * Counts entries in the shared dAnswerList whose score is 1. For INSTANT, DO_OVER,
     * DO_OVER_DISTRACTOR, DELAYED and DELAYED_DISTRACTOR, the raw count goes to the view model and
     * the percentage is returned; for example, 3 of 4 gives 75. INSTANT_DISTRACTOR uses
     * instantDistractorScore as the numerator instead. Any other type returns the raw count, and
     * dAnswerList must be non-empty for the percentage branches.
     */
    private fun getCalculatedScore(): Int {
        finalScore = 0
        for (answer in CategoriesAdapter.dAnswerList) {
            if (answer.score == 1) finalScore += 1
        }
        if (type == Type.INSTANT || type == Type.DO_OVER
                || type == Type.DO_OVER_DISTRACTOR || type == Type.DELAYED || type == Type.DELAYED_DISTRACTOR) {
            viewModel.setScore(finalScore, type)
            finalScore = ((finalScore.toFloat() * 100) / CategoriesAdapter.dAnswerList.size).roundToInt()
        } else if (type == Type.INSTANT_DISTRACTOR) {
            viewModel.setScore(instantDistractorScore, type)
            finalScore = ((instantDistractorScore.toFloat() * 100) / CategoriesAdapter.dAnswerList.size).roundToInt()
        }
        return finalScore
    }

    /**
     * Toggles between the two card heights.
     */
    private fun checkBottomSheetState() = if (isStateExpanded) stateExpanded(false) else stateExpanded(true)

    // Expands the choices card to full screen height or collapses it to 30% of it.
    private fun stateExpanded(isExpand: Boolean) {
        // Heights are derived from the full window size; on a 2000 px tall display, the collapsed
        // card and dummyView are each 600 px.
        val display = HelperFunctions.getWindowManager(this)
        val size = Point()
        display.getSize(size)

        val layoutParams: LinearLayout.LayoutParams = choicesCard.layoutParams as LinearLayout.LayoutParams
        // dummyView's height is set only on collapse; when expanded it is hidden, so its old
        // height does not matter.
        val params: FrameLayout.LayoutParams = dummyView.layoutParams as FrameLayout.LayoutParams

        // Expanding hides submit and next without clearing their visibility flags, so the collapse
        // branch can show them again.
        if (isExpand) {
            (choiceList.layoutManager as NoScrollLinearLayoutManager).enableScrolling()
            if (isSubmitButtonVisible)
                submitButton.hide()
            if (isNextButtonVisible)
                nextButton.hide()

            choiceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_collapse_black_24dp))
            isStateExpanded = isExpand
            layoutParams.height = size.y
            choiceList.isNestedScrollingEnabled = true
            dummyView.visibility = View.GONE
            bChoicesAdapter.clickable = true
        } else {
            if (isSubmitButtonVisible)
                submitButton.show()
            if (isNextButtonVisible)
                nextButton.show()

            choiceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_black_24dp))
            isStateExpanded = isExpand
            layoutParams.height = (size.y * 0.3).toInt()
            params.height = (size.y * 0.3).toInt()
            choiceList.isNestedScrollingEnabled = false
            dummyView.visibility = View.VISIBLE
            bChoicesAdapter.clickable = false
        }
        // Each state change scrolls the choice list back to its first item.
        choiceList.scrollToPosition(0)
        this.choicesCard.layoutParams = layoutParams
        this.dummyView.layoutParams = params
    }

    override fun disableChoice() {
        disableDummyView = true
        this.choiceList.isClickable = false
        this.choiceImage.isClickable = false
        this.choiceContainer.isClickable = false
        this.choiceTitle.isClickable = false
        this.choicesCard.isClickable = false
    }

    override fun enableChoice() {
        disableDummyView = false
        this.choiceList.isClickable = true
        this.choiceImage.isClickable = true
        this.choiceContainer.isClickable = true
        this.choiceTitle.isClickable = true
        this.choicesCard.isClickable = true
    }

    override fun answeredChoices() {
        bChoicesAdapter.disabledSelected()
    }

    /**
     * The instant distractor score loses one point per wrong placement and stops at zero before
     * feedback is requested.
     */
    override fun wronglyAnswered() {
        if (type == Type.INSTANT_DISTRACTOR) {
            if (instantDistractorScore > 0) {
                instantDistractorScore--
            }
        }
        viewModel.showFeedback()
    }

    override fun showBottomChoiceList() {
        choicesCard.visibility = View.VISIBLE
        nextButton.hide()
    }

    /**
     * The category is marked at once, and the card collapses after 500 ms so the placement can be
     * seen first.
     */
    override fun updateCategoryAfterAnswered(selectedAnswer: CategoriseWordsModel.Answers) {
        (choiceList.layoutManager as NoScrollLinearLayoutManager).disableScrolling()
        categoryAdapter.setSelected(true, selectedAnswer)
        Handler().postDelayed({ stateExpanded(false) }, 500)
    }

    override fun showNextButton(show: Boolean) {
        if (show) {
            // Delayed and DO_OVER flavours go here. Paginated feedback computes the score and
            // queues the submit button rather than showing next, and keeps the card visible only
            // for distractor content.
            if (type != Type.INSTANT && type != Type.INSTANT_DISTRACTOR && type != Type.DO_OVER_DISTRACTOR) {
                if (viewModel.paginatedFeedback) {
                    finalScore = getCalculatedScore()
                    choicesCard.visibility = if (viewModel.isDistractor()) View.VISIBLE else View.GONE
                    isNextButtonVisible = false
                    showSubmitButton = true
                } else {
                    isNextButtonVisible = true
                    nextButton.show()
                }
            } else {
                // Instant flavours and DO_OVER_DISTRACTOR hide the card and show next after a 200
                // ms delay.
                choicesCard.visibility = View.GONE
                Handler().postDelayed({
                    isNextButtonVisible = true
                    nextButton.show()
                }, 200)
            }
        } else {
            isNextButtonVisible = false
            nextButton.hide()
        }
    }

    override fun deselectCategory() {
        categoryAdapter.deselectCategory()
    }

    override fun addBackToChoices(answer: CategoriseWordsModel.Answer) {
        bChoicesAdapter.addBackSelectedItem(answer)
    }

    override fun deselectWrongAnswer() {
        bChoicesAdapter.deselectWrongAnswer()
    }

    /**
     * With distractors the card stays visible for the remaining words. Otherwise it is hidden, and
     * the private showNextButton runs 1500 ms later.
     */
    override fun hideBottomChoices() {
        if (viewModel.isDistractor()) {
            choicesCard.visibility = View.VISIBLE
        } else {
            choicesCard.visibility = View.GONE
            Handler().postDelayed({ showNextButton() }, 1500)
        }
    }

    /**
     * In non-delayed flavours, the snackbar's retry asks the view model to show feedback without
     * its usual condition check; showDownloadError below does the same for API errors.
     */
    override fun showInternetDisconnected() {
        if (type != Type.DELAYED && type != Type.DELAYED_DISTRACTOR) {
            CustomSnackbar.make(this.rootLayout, CustomSnackbar.Type.INTERNET, { viewModel.showFeedbackNoCondition() }).show()
        }
    }

    override fun showDownloadError() {
        if (type != Type.DELAYED && type != Type.DELAYED_DISTRACTOR) {
            CustomSnackbar.make(this.rootLayout, CustomSnackbar.Type.API, { viewModel.showFeedbackNoCondition() }).show()
        }
    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        if (type != Type.DELAYED && type != Type.DELAYED_DISTRACTOR) {
            // This snackbar has an empty retry action.
            CustomSnackbar.make(this.rootLayout, CustomSnackbar.Type.INTERNET, {}
            ).show()
        }
    }

    override fun closeInteractions() {
        finish()
    }

    override fun closeFeedback() {

    }

    override fun onPause() {
        // Playback is paused before the activity's own pause runs.
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A global request to end the interaction wins over everything else and clears both flags
        // before finishing.
        if (Constants.finishInteraction) {
            Constants.finishInteraction = false
            Constants.fromDoOver = false
            finish()
            return
        }

        // Returning from a do-over clears the flags and removes the next button before the rest of
        // onResume runs.
        if (Constants.fromDoOver) {
            Constants.fromDoOver = false
            Constants.finishInteraction = false
            hideNextButton()
        }
        Analytics.sendScreenViews(this, "iap_categorize_words", "CategoryWordsActivity")
        Analytics.sendFireBaseEvent(this, "iap_categorize_words", "CategoryWordsActivity")
        // forceClose is static, so another part of the program can set it to close this screen the
        // next time it resumes.
        if (forceClose) {
            finish()
        } else {
            CurrentlyPlaying.onResume()

            if (::categoryAdapter.isInitialized) {
                // The category adapter is refreshed only when answers have already been placed.
                if (CategoriesAdapter.dAnswerList.size > 0) {
                    categoryAdapter.updateData()
                }
            }
            if (type == Type.DELAYED_DISTRACTOR) {
                if (::categoryAdapter.isInitialized && ::bChoicesAdapter.isInitialized) {
                    categoryAdapter.notifyDataSetChanged()
                    categoryAdapter.showNextButton()
                    bChoicesAdapter.notifyDataSetChanged()
                }
            }
            validateDoOverFlow()
        }
    }

    // On return from a do-over, wrongly placed answers are moved back to the choices.
    private fun validateDoOverFlow() {
        if ((type == Type.DO_OVER_ACTION || type == Type.DO_OVER_ACTION_DISTRACTOR) && CategoriesAdapter.dAnswerList.size > 0) {
            type = if (type == Type.DO_OVER_ACTION) {
                Type.INSTANT
            } else {
                instantDistractorScore = viewModel.totalAnswerSize
                Type.INSTANT_DISTRACTOR
            }
            isDoOverFlow = true
            isNextButtonVisible = false
            viewModel.doOver = false
            viewModel.delayedFeedback = false
            // Wrong answers are collected first and removed afterwards, because removing from
            // dAnswerList while iterating over it would throw ConcurrentModificationException.
            val wrongAnsweredList = ArrayList<CategoriseWordsModel.Answer>()
            for (item in CategoriesAdapter.dAnswerList) {
                if (!item.isRight()) {
                    wrongAnsweredList.add(item)
                }
            }
            CategoriesAdapter.dAnswerList.removeAll(wrongAnsweredList)
            categoryAdapter.updateType(type)
            categoryAdapter.notifyDataSetChanged()
            nextButton.hide()
            choicesCard.visibility = View.VISIBLE
            for (item in wrongAnsweredList) {
                bChoicesAdapter.addBackSelectedItem(item)
            }
        } else if (type == Type.DELAYED || type == Type.DELAYED_DISTRACTOR) {
            validateDelayedFlow()
        }
    }

    /**
     * The interaction counts as complete when dAnswerList holds as many answers as
     * totalAnswerSize. Paginated feedback then shows submit and other feedback shows next; the
     * card stays visible for distractors and is shown again while answers remain.
     */
    private fun validateDelayedFlow() {
        if (viewModel.paginatedFeedback) {
            if (viewModel.totalAnswerSize == CategoriesAdapter.dAnswerList.size) {
                isSubmitButtonVisible = true
                submitButton.show()
                if (!viewModel.isDistractor()) {
                    choicesCard.visibility = View.GONE
                }
            } else {
                isSubmitButtonVisible = false
                submitButton.hide()
                choicesCard.visibility = View.VISIBLE
            }
        } else {
            if (viewModel.totalAnswerSize == CategoriesAdapter.dAnswerList.size) {
                isNextButtonVisible = true
                nextButton.show()
                if (!viewModel.isDistractor()) {
                    choicesCard.visibility = View.GONE
                }
            } else {
                isNextButtonVisible = false
                nextButton.hide()
                choicesCard.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        // The companion lists outlive the activity, so they are cleared here to let the next
        // interaction start with empty lists.
        ChoicesAdapter.choicesList.clear()
        CategoriesAdapter.categoriesWiseAnswerList.clear()
        CategoriesAdapter.dAnswerList.clear()
        CurrentlyPlaying.onDestroy()
        if (customMediaDescription != null) {
            customMediaDescription.stopDownload()
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first collapses an expanded card. Only from the collapsed state does it ask for
        // confirmation, and the positive action finishes the activity.
        if (isStateExpanded) {
            this.stateExpanded(false)
        } else {
            HelperFunctions.showMaterialAlert(this, resources.getString(R.string.exit_dialog_title),
                    resources.getString(R.string.exit_dialog_desc),
                    resources.getString(R.string.exit_dialog_positive),
                    resources.getString(R.string.exit_dialog_negative),
                    { closeInteractions() }
            )
        }
    }

    /**
     * A pending submit request replaces the next button. Otherwise the layout stays invisible
     * until the slide-up animation starts, so it does not flash in place first.
     */
    private fun showNextButton() {
        if (showSubmitButton) {
            hideNextButton()
            showSubmitButton()
        } else {
            this.isNextButtonVisible = true
            this.nextButton.show()
            this.nextButtonLayout.visibility = FrameLayout.INVISIBLE
            val animationNextLayout = AnimationUtils.loadAnimation(this, R.anim.slide_up_in)
            animationNextLayout.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    nextButtonLayout.visibility = FrameLayout.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    nextButton?.isClickable = true
                    nextButtonLayout?.isEnabled = true
                    // The request is checked again when the animation ends, in case
                    // showNextButton(true) queued submit while the next button was sliding in.
                    if (showSubmitButton) {
                        hideNextButton()
                        showSubmitButton()
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            this.nextButtonLayout.startAnimation(animationNextLayout)
        }
    }

    private fun hideNextButton() {
        nextButtonLayout?.isEnabled = true
        nextButtonLayout?.visibility = LinearLayout.GONE
        nextButton.hide()
    }

    private fun showSubmitButton() {
        // The flag is cleared first so that each request shows the submit button only once.
        this.showSubmitButton = false
        this.submitButton.show()
        this.submitButtonLayout.visibility = FrameLayout.INVISIBLE
        val animationSubmitLayout = AnimationUtils.loadAnimation(this, R.anim.slide_up_in)
        animationSubmitLayout.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                submitButtonLayout.visibility = FrameLayout.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {
                submitButton?.isClickable = true
                submitButtonLayout?.isEnabled = true
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        this.submitButtonLayout.startAnimation(animationSubmitLayout)
    }

    override fun navigateToCategoryAnswerActivity(category: String, categoryList: ArrayList<String>) {
        val intent = Intent(this, CategoryAnswerActivity::class.java)
        intent.putExtra("category", category)
        intent.putStringArrayListExtra("categories", categoryList)
        // The current flavour is passed on so that the answer screen can render the category for
        // the same mode.
        intent.putExtra("type", type)
        startActivity(intent)
    }

    companion object {
        /**
         * Reset in onCreate and checked in onResume; when it is true the activity finishes instead
         * of resuming.
         */
        var forceClose: Boolean = false
    }
}
