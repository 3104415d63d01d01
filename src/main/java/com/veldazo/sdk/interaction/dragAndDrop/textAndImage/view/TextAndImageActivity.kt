/*
 * Runs the matching screen: it builds a TextAndImageViewModel from the intent's JSON and
 * configuration, shows the header, instruction and description, and lists one row per prompt.
 * Tapping a row's answer slot stores that row in viewModel.selectedItem and opens a bottom sheet,
 * which reads options through getData and answers with positionClick or canceled. positionClick
 * places the option, gives sound feedback in instant mode and sets the Check and Next buttons.
 * Check and Next score through the viewModel, and Next leaves for the result or loader screen.
 */
package com.veldazo.sdk.interaction.dragAndDrop.textAndImage.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomMediaPlayer
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.CurrentlyPlaying
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model.TextAndImageJson
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.model.TextAndImageModel
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.viewModel.TextAndImageViewModel
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.viewModel.TextAndImageViewModelDataCallback
import com.veldazo.sdk.utils.Analytics
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.config.ConfigurationJson
import kotlinx.android.synthetic.main.activity_text_and_image.*

/**
 * "Match text to images": the learner taps a prompt's answer slot and picks its text from the
 * sheet. Also the host of "match responses", whose prompts are texts.
 */
open class TextAndImageActivity : AppCompatActivity(), TextImageBottomSheetFragment.Callback,
    HeaderView.Callbacks, BaseGenericView.Callback, FeedbackFragment.Callback {

    // Assigned in onCreate from the intent extras, which must be present, and read straight after.
    lateinit var viewModel: TextAndImageViewModel
    // Main-looper handler for the delayed take-back; onDestroy clears its queue so the callback
    // never runs on a finished activity.
    private val handler = Handler(Looper.getMainLooper())
    private val customMediaPlayer = CustomMediaPlayer()
    // The open sheet, or null; while it is set, taps on other answer slots are ignored, so only
    // one sheet shows at a time. Both positionClick and canceled reset it.
    private var sheet: TextImageBottomSheetFragment? = null
    // True during the 1.5 s before a wrong instant pick is taken back; answer taps are ignored
    // meanwhile.
    private var isBusy = false
    // Open so a subclass can report its own screen name to analytics in onResume.
    protected open val screenName = "iap_match_text_images"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_and_image)
        HelperFunctions.setOrientation(this)
        intent.extras?.let {
            viewModel = TextAndImageViewModel(
                HelperFunctions.gson.fromJson(it.getString("jsonKey"), TextAndImageJson::class.java),
                it.get("iapConfigKey") as ConfigurationJson
            )
        }
        val model = viewModel.model
        headerView.setCallback(this)
        headerView.setTitle(model.title)
        headerView.findViewById<TextView>(R.id.contentId).text = model.contentId
        headerView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        // The instruction and description views get the same setup; a view whose text is empty is
        // hidden, though its media is still set.
        listOf(customMediaInstruction to (model.instruction to model.instructionMedia),
            customMediaDescription to (model.description to model.descriptionMedia)).forEach { (view, data) ->
            view.setFontSize(14f)
            view.setCallback(this)
            view.setRetryCount(-1)
            view.setData(data.first, data.second, model.subType)
            if (data.first.isEmpty()) view.visibility = View.GONE
        }
        loadData()
        itemList.layoutManager = LinearLayoutManager(this)
        itemList.adapter = ItemAdapter()
        // Check hides itself, scores, then redraws so that, in delayed mode where check sets
        // isRevealed, every row shows its right or wrong colour; common feedback appears only
        // below 100.
        checkButton.setOnClickListener {
            checkButtonLayout.visibility = View.GONE
            val percentage = viewModel.check()
            itemList.adapter?.notifyDataSetChanged()
            if (percentage < 100) showCommonFeedback()
            nextButtonLayout.visibility = View.VISIBLE
        }
        nextButton.setOnClickListener {
            // Disabled at once so a second tap cannot open the next screen twice.
            nextButton.isEnabled = false
            // Scores again unless Check already revealed the answers; in instant and no-feedback
            // modes this is where totalQuestionCorrect is counted before the percentage is read.
            if (!viewModel.isRevealed) viewModel.check()
            if (viewModel.model.isResult) {
                // Only scorable interactions pass a percentage; others pass null.
                HelperFunctions.openResultWithData(this, if (viewModel.model.isScorable) viewModel.percentage().toString() else null)
            } else {
                HelperFunctions.openEmptyLoaderActivity(this)
            }
            finish()
        }
    }

    // Loads the description only after the instruction succeeds; any failure shows a snackbar
    // whose action restarts the whole chain from the instruction.
    private fun loadData() {
        customMediaInstruction.loadContent({
            customMediaDescription.loadContent({},
                { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { loadData() }.show() },
                { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { loadData() }.show() })
        }, { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { loadData() }.show() },
            { CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { loadData() }.show() })
    }

    override fun getData(): TextAndImageViewModelDataCallback? = viewModel

    // Called by the sheet with the picked option; the sheet is dismissed and cleared first so a
    // new slot can be tapped once this finishes.
    override fun positionClick(position: Int) {
        sheet?.dismiss()
        sheet = null
        // Saved because selectedItem is reset to -1 below, before the delayed take-back runs.
        val index = viewModel.selectedItem
        val isRight = viewModel.place(position)
        itemList.adapter?.notifyDataSetChanged()
        if (viewModel.type == TextAndImageViewModel.Type.INSTANT) {
            customMediaPlayer.playAudioInRawFolder(this, if (isRight) R.raw.correct_feedback else R.raw.incorrect_feedback,
                object : CustomMediaPlayer.OnPlayerListener {})
            // A wrong instant pick stays visible for 1500 ms, then is taken off its prompt, the
            // list is redrawn and the common feedback shown.
            if (!isRight) {
                isBusy = true
                handler.postDelayed({
                    viewModel.takeBack(index)
                    isBusy = false
                    itemList.adapter?.notifyDataSetChanged()
                    showCommonFeedback()
                }, 1500L)
            }
        }
        viewModel.selectedItem = -1
        // In instant mode isAllPlaced also needs every prompt locked, so Next appears only once
        // all are right; delayed mode shows Check, no-feedback mode shows Next.
        if (viewModel.isAllPlaced()) {
            if (viewModel.type == TextAndImageViewModel.Type.DELAYED) checkButtonLayout.visibility = View.VISIBLE
            else nextButtonLayout.visibility = View.VISIBLE
        } else {
            checkButtonLayout.visibility = View.GONE
            // Instant mode leaves Next as it is; otherwise Next hides again while any slot is
            // empty.
            if (viewModel.type != TextAndImageViewModel.Type.INSTANT) nextButtonLayout.visibility = View.GONE
        }
    }

    // The sheet closed without a pick: clearing both lets the learner tap a slot again.
    override fun canceled() {
        sheet = null
        viewModel.selectedItem = -1
    }

    private fun showCommonFeedback() {
        val model = viewModel.model
        // A blank common feedback shows nothing.
        if (model.commonFeedback.isNotBlank()) {
            val feedback = FeedbackFragment.newInstance(model.commonFeedback, model.commonFeedbackMedia, FeedbackFragment.Type.COMMON)
            feedback.callback = this
            feedback.show(supportFragmentManager, "AnswerSpecificFeedbackFragment")
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemHolder(layoutInflater.inflate(R.layout.item_text_and_image, parent, false))

        override fun getItemCount() = viewModel.model.items.size

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = viewModel.model.items[position]
            holder.prompt.text = HelperFunctions.setHtml(item.prompt)
            holder.prompt.visibility = if (item.prompt.isEmpty()) View.GONE else View.VISIBLE
            holder.image.visibility = if (item.image.isNullOrEmpty()) View.GONE else View.VISIBLE
            // The ImageView remembers the URL it should show, so a download finishing after the
            // holder was rebound to another row is ignored.
            holder.image.setTag(R.id.itemImage, item.image)
            item.image?.takeIf { it.isNotEmpty() }?.let { loadImage(it, holder.image) }
            holder.answer.contentDescription = "answer$position"
            // The row position the click listener reads back.
            holder.answer.tag = position
            // Options are found by their position field; an empty slot has -1, which matches none,
            // so its text is empty.
            val option = viewModel.model.options.find { it.position == item.selectedOption }
            holder.answer.text = option?.let { HelperFunctions.setHtml(HelperFunctions.decodeBase64(it.answerText)) } ?: ""
            // && binds tighter than ||: a row is checked when answers are revealed, or in instant
            // mode once it holds an option.
            val checked = viewModel.isRevealed || viewModel.type == TextAndImageViewModel.Type.INSTANT && item.selectedOption != -1
            when {
                option == null -> holder.answer.setBackgroundResource(R.drawable.bg_pool_into_gaps_unselected)
                checked -> holder.answer.setBackgroundResource(if (viewModel.isRight(item)) R.drawable.bg_paragraph_correct else R.drawable.bg_paragraph_wrong)
                else -> holder.answer.setBackgroundResource(R.drawable.bg_paragraph_normal)
            }
            holder.answer.setTextColor(getColor(if (option != null && checked) R.color.white_iap else R.color.content_iap))
        }

        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.itemImage)
            val prompt: TextView = itemView.findViewById(R.id.itemPrompt)
            val answer: TextView = itemView.findViewById(R.id.itemAnswer)

            init {
                // Taps are ignored while a take-back is pending, after reveal, on a locked prompt
                // or while a sheet is open.
                answer.setOnClickListener {
                    val index = it.tag as? Int ?: return@setOnClickListener
                    val item = viewModel.model.items[index]
                    if (isBusy || viewModel.isRevealed || item.isLocked || sheet != null) return@setOnClickListener
                    viewModel.selectedItem = index
                    sheet = TextImageBottomSheetFragment.newInstance().also { s ->
                        s.show(supportFragmentManager, "TextImageBottomSheetFragment")
                    }
                }
            }
        }
    }

    private fun loadImage(url: String, imageView: ImageView) {
        DownloadTask().download(this, viewModel.model.subType, url, object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) {
                // The holder now shows another row, so this image is dropped.
                if (imageView.getTag(R.id.itemImage) != url) return
                HelperFunctions.loadImageView(this@TextAndImageActivity, imageView, fileDownloadedPath)
            }

            // Retry redraws the list, which rebinds rows and starts their downloads again.
            override fun internetDisconnected() {
                CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { itemList.adapter?.notifyDataSetChanged() }.show()
            }

            override fun downloadError() {
                CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { itemList.adapter?.notifyDataSetChanged() }.show()
            }
        })
    }

    override fun closeInteractions() {
        finish()
    }

    override fun playCompleted() {}

    override fun internetError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) {}.show()
    }

    override fun closeFeedback() {}

    // Failures inside the feedback dialog retry by opening the common feedback again.
    override fun showInternetDisconnected() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.INTERNET) { showCommonFeedback() }.show()
    }

    override fun showDownloadError() {
        CustomSnackbar.make(rootLayout, CustomSnackbar.Type.API) { showCommonFeedback() }.show()
    }

    override fun onResume() {
        super.onResume()
        CurrentlyPlaying.onResume()
        Analytics.sendScreenViews(this, screenName, javaClass.simpleName)
        Analytics.sendFireBaseEvent(this, screenName, javaClass.simpleName)
    }

    override fun onPause() {
        CurrentlyPlaying.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops a pending take-back so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        CurrentlyPlaying.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Leaves only when the learner confirms in the dialog.
        HelperFunctions.showMaterialAlert(
            this,
            getString(R.string.exit_dialog_title),
            getString(R.string.exit_dialog_desc),
            getString(R.string.exit_dialog_positive),
            getString(R.string.exit_dialog_negative)
        ) { finish() }
    }
}
