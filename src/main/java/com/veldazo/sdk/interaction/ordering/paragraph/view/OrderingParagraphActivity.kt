/*
 * Runs an ordering-paragraph exercise: the intent extras carry a Gson-parsed exercise JSON and a
 * configuration, and both go into a view model. The view model and adapter report back through
 * callbacks on this activity, which fill the header, instruction, description and list, animate
 * the Submit and Next buttons in, and forward scores and feedback requests. Next opens
 * ResultActivity with the score. For a do-over, the activity stays open, stores that score and
 * resets the adapter in onResume. Pressing Next again sends the stored score and sets the static
 * forceClose flag, so the next onResume finishes the activity.
 */
package com.veldazo.sdk.interaction.ordering.paragraph.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.ResultActivity
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.ordering.paragraph.model.OrderingParagraphJson
import com.veldazo.sdk.interaction.ordering.paragraph.model.OrderingParagraphModel
import com.veldazo.sdk.interaction.ordering.paragraph.view.adapter.OrderParagraphAdapter
import com.veldazo.sdk.interaction.ordering.paragraph.viewModel.OrderingParagraphViewModel
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_paragraph.*
import java.util.ArrayList

class OrderingParagraphActivity : AppCompatActivity()
    , OrderingParagraphViewModel.Callback
        , HeaderView.Callbacks
        , OrderParagraphAdapter.Callback
        , BaseGenericView.Callback
        , FeedbackFragment.Callback {

    companion object {
        private const val TAG = "ParagraphActivity"
        /**
         * Shared by every instance because it lives in the companion object. The Next handler sets
         * it when it reuses doOverScore, and onResume finishes the activity when it returns from
         * results.
         */
        var forceClose = false
    }


    var viewModel: OrderingParagraphViewModel? = null
    var adapter: OrderParagraphAdapter? = null
    // These flags keep each slide-up animation from running more than once. The do-over reset in
    // onResume clears isNextButtonShowing so Next can animate in again.
    var isNextButtonShowing = false
    var isSubmitButtonShowing = false
    // Set after results open for a do-over. onResume reads it and clears it once the adapter is
    // reset.
    var doOverFlow = false
    // Holds the finalScore from the attempt that led to the do-over. Once it is non-empty, the
    // next Next press sends it instead of validating again.
    var doOverScore:String?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paragraph)
        // Cleared because a previous instance may have left this static flag set to true.
        forceClose = false
        HelperFunctions.setOrientation(this)

        headerView.setCallback(this)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // With no extras, viewModel stays null and every later safe call on it does nothing. The
        // config extra is cast to a non-null type, so a missing value throws here.
        intent?.extras?.let {
            val json = HelperFunctions.gson.fromJson(it.getString("jsonKey"), OrderingParagraphJson::class.java)
            val iapConfigurationJson = it.get("iapConfigKey") as ConfigurationJson
            this.viewModel = OrderingParagraphViewModel(json,iapConfigurationJson,this)
        }

        viewModel?.onCreated()


        setCustomMedia()
        val activity = this
        nextButton.setOnClickListener{
            val intent = Intent(activity, ResultActivity::class.java)
            // If no do-over score is stored, this is a normal attempt and the answers are
            // validated. Otherwise the stored score is replayed with doOver forced to false.
            if(activity.doOverScore.isNullOrEmpty()){
                // validateAnswers runs before finalScore is read. calculatedScore is the only
                // shown code that writes finalScore.
                adapter?.validateAnswers()
                // Non-scorable exercises send an empty string as the score rather than the view
                // model's value.
                intent.putExtra("score", if (viewModel?.scorable == true) viewModel?.finalScore else "")
                intent.putExtra("doOver", viewModel?.doOver)

            }else{
                forceClose = true
                intent.putExtra("score", activity.doOverScore)
                intent.putExtra("doOver", false )
            }


            val hotspot = viewModel?.model
            // Only a non-null view model and model with isResult true open results. Both false and
            // null fall to the else branch, which opens the empty loader and finishes.
            val notificationLoad = if ( viewModel!=null && hotspot !=null) hotspot.isResult else null

            when (notificationLoad) {
                true -> {
                    startActivity(intent)
                    // When doOver is true, the activity stays under ResultActivity so the user can
                    // retry. The score is kept, and the reset is deferred to onResume.
                    if (viewModel?.doOver == false) {
                        activity.finish()
                    } else {
                        this.doOverScore = viewModel?.finalScore
                        this.doOverFlow = true
                    }
                }
                else -> {
                    HelperFunctions.openEmptyLoaderActivity(this)
                    finish()
                }
            }
        }
        submitButton.setOnClickListener{
            adapter?.revealAnswers()
            submitButton.visibility = View.GONE
        }
        // An empty listener, so taps on the bar around the buttons are handled here and not passed
        // further.
        nextButtonLayout.setOnClickListener {
            // Consumes clicks on the button area
        }
    }

    // Both media views report playback end and connection errors back through this activity's
    // BaseGenericView.Callback methods.
    private fun setCustomMedia() {
        customMediaInstruction.setFontSize(14.0f)
        customMediaDescription.setFontSize(14.0f)

        customMediaInstruction.setCallback(this@OrderingParagraphActivity)
        customMediaDescription.setCallback(this@OrderingParagraphActivity)

        customMediaInstruction.setRetryCount(-1)
        customMediaDescription.setRetryCount(-1)
    }

    override fun setHeader(title: String, contentId: String) {
        headerView.setTitle(title)
        headerView.findViewById<TextView>(R.id.contentId).text = contentId
    }

    override fun setDescription(description: String, descriptionMedia: ArrayList<CustomMediaViewData>?) {
        // An empty description hides the view, but setData is still called with the same
        // arguments.
        if (description.isEmpty()) {
            customMediaDescription.visibility = View.GONE
        }
        customMediaDescription.setData(description, descriptionMedia, viewModel?.subtype ?: "")
    }

    override fun setInstruction(instruction: String, instructionMedia: ArrayList<CustomMediaViewData>?) {
        // The header's own instruction text is hidden because the instruction is shown in
        // customMediaInstruction instead.
        headerView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        if (instruction.isEmpty()) {
            customMediaInstruction.visibility = View.GONE
        }

        customMediaInstruction.setData(instruction, instructionMedia, viewModel?.subtype ?: "")
    }

    // Loads in order: the description starts only after the instruction loads successfully. A
    // failure at either step shows a snackbar whose action runs loadData again from the
    // instruction.
    override fun loadData() {

        customMediaInstruction.loadContent({

            customMediaDescription.loadContent(
                    {},
                    {
                        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { loadData() }.show()
                    },
                    {
                        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { loadData() }.show()
                    }
            )
        }, {
            CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { loadData() }.show()
        }, {
            CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { loadData() }.show()
        })
    }

    // Each call builds a new adapter from the paragraphs and the view model's paginatedFeedback
    // setting.
    override fun setContent(data: Array<OrderingParagraphModel.Paragraph>, accessibilityArray: SparseArray<Int>) {
        adapter = OrderParagraphAdapter(this, data, accessibilityArray, viewModel?.paginatedFeedback)
        adapter?.setCallback(this)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()

        // Writes the indices of answer paragraphs into optionIndex, separated by commas. For
        // example, answers with indices 2 and 4 give "2,4". The text is appended, so any text
        // already there is kept.
        for(paragraph in data){
            if(paragraph.isAnswer){
                if(findViewById<TextView>(R.id.optionIndex).text.toString()=="") {
                    findViewById<TextView>(R.id.optionIndex).append(paragraph.index.toString())
                }else{
                    findViewById<TextView>(R.id.optionIndex).append(","+paragraph.index.toString())
                }
            }
        }


    }

    override fun playCompleted() {
        Log.i(TAG, "play completed")
    }

    override fun internetError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) {}.show()
    }

    // Back does not close the activity directly. It asks for confirmation, and only the positive
    // choice calls closeInteractions.
    override fun onBackPressed() {
        HelperFunctions.showMaterialAlert(
            this,
            resources.getString(R.string.exit_dialog_title),
            resources.getString(R.string.exit_dialog_desc),
            resources.getString(R.string.exit_dialog_positive),
            resources.getString(R.string.exit_dialog_negative)
        ) {
            closeInteractions()
        }
    }
    private fun deleteFilDir(){
    }

    // The layout is set invisible until the animation starts, then visible when it begins. Clicks
    // are enabled and the bottom scroll view is shown only once the animation ends.
    private fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true

            nextButtonLayout.visibility = View.INVISIBLE
            val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation) {
                    nextButtonLayout.visibility = View.VISIBLE
                    nextButton.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) { }

                override fun onAnimationEnd(animation: Animation) {
                    nextButton?.isClickable = true
                    nextButtonLayout?.isEnabled = true
                    bottomViewScroll?.visibility = View.VISIBLE
                }
            })
            nextButtonLayout.startAnimation(animation)
        }
    }

    // Uses the same slide-up sequence as showNextButton, but reveals the submit button. It still
    // enables nextButton when the animation ends.
    override fun showSubmitButton() {
        if (!isSubmitButtonShowing) {
            isSubmitButtonShowing = true

            nextButtonLayout.visibility = View.INVISIBLE
            val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in)
            animation.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation) {
                    nextButtonLayout.visibility = View.VISIBLE
                    submitButton.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) { }

                override fun onAnimationEnd(animation: Animation) {
                    nextButton?.isClickable = true
                    nextButtonLayout?.isEnabled = true
                    bottomViewScroll?.visibility = View.VISIBLE
                }
            })
            nextButtonLayout.startAnimation(animation)
        }
    }
    // Passes the adapter's count of correct answers to the view model's score model.
    override fun updateInstantScore(totalCorrectAnswer: Int) {
        viewModel?.updateScoreModel(totalCorrectAnswer)
    }

    override fun closeInteractions() {
        finish()
    }

    override fun selectedCompleted() {
        showNextButton()
    }

    override fun calculatedScore(finalScore: String) {
        viewModel?.finalScore=finalScore
    }

    override fun wronglyAnswered() {
        viewModel?.showFeedback()
    }

    // The feedback status is changed before feedback is shown, so showFeedback runs with the
    // updated status.
    override fun showDelayedFeedback() {
        viewModel?.changeFeedbackStatus()
        viewModel?.showFeedback()
    }

    override fun showCommonFeedback(commonFeedback: String?, commonFeedbackMedia: ArrayList<CustomMediaViewData>?) {
        // Null or blank common feedback shows no dialog. Otherwise the dialog reports back through
        // this activity's FeedbackFragment.Callback.
        if (!commonFeedback.isNullOrBlank()) {
            val f = FeedbackFragment.newInstance(commonFeedback, commonFeedbackMedia, FeedbackFragment.Type.COMMON)
            f.dialog
            f.callback = this
            f.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
        }

    }

    // For any type other than DELAYED, the snackbar's action shows feedback through
    // showFeedbackNoCondition.
    override fun showInternetDisconnected() {
        if(viewModel?.type == OrderingParagraphModel.Type.DELAYED) {
            // Delayed feedback hides internet/server errors from the user
            return
        }
        CustomSnackbar.make(rootLayout,
            CustomSnackbar.Type.INTERNET, {
                viewModel?.showFeedbackNoCondition()
            }).show()

    }

    // Same rule as showInternetDisconnected, but with the API error snackbar.
    override fun showDownloadError() {
        if(viewModel?.type == OrderingParagraphModel.Type.DELAYED) {
            // Delayed feedback hides internet/server errors from the user
            return
        }
        CustomSnackbar.make(rootLayout,
            CustomSnackbar.Type.API, {
                viewModel?.showFeedbackNoCondition()
            }).show()

    }


    // Playback resumes and analytics are sent before the forceClose check, so they still run on
    // the pass that finishes the activity.
    override fun onResume() {
        CurrentlyPlaying.onResume()
        super.onResume()
        Analytics.sendScreenViews(this, "iap_ordering_paragraph", "OrderingParagraphActivity")
        Analytics.sendFireBaseEvent(this, "iap_ordering_paragraph", "OrderingParagraphActivity")

        if(forceClose){
            finish()
            return
        }
        // Hides the bottom area and the button bar and clears the Next guard so showNextButton can
        // animate again. The adapter then restores the list for another attempt.
        if(doOverFlow){
            bottomViewScroll.visibility = View.GONE
            nextButtonLayout.visibility = View.INVISIBLE

            isNextButtonShowing = false
            adapter?.performDoOverFlow()
            doOverFlow = false
        }
    }

    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    // CurrentlyPlaying is told about destruction before super.onDestroy runs.
    override fun onDestroy() {

        CurrentlyPlaying.onDestroy()
        this.deleteFilDir()
        super.onDestroy()
    }

    override fun closeFeedback() {

    }

}
