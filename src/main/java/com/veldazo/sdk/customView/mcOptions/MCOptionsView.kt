/*
 * Renders multiple-choice options as inflated rows and decides what a tap does from the question's
 * Type. Every change to selection, locking or revealing is followed by render, which rebuilds all
 * rows from options, so the rows hold no state of their own. updateOptions comes first.
 * loadContent then downloads the option pictures one after another before the final render. Taps
 * go through optionTapped, which marks one selection and tells Callbacks what to show next. The
 * host follows with relieveAnswer, paginatedAnswer, removeFeedback or enableOptions.
 */
package com.veldazo.sdk.customView.mcOptions

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veldazo.sdk.R
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.commonMC.view.fragment.FeedbackFragment
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * The answer options of a multiple-choice question, as texts or pictures. How a tap is answered
 * depends on the [Type]: shown right or wrong at once (with the option's feedback), kept for a
 * check or for the next page, or open again after a wrong answer.
 */
class MCOptionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    enum class Type {
        INSTANT, DO_OVER_NO_REMEDIATION, INSTANT_RETRY, INSTANT_NO_FEEDBACK, DO_OVER_REMEDIATION, DELAYED,
        PAGINATED_FEEDBACK, INSTANT_AFTER_PLAYBACK
    }

    interface Callbacks {
        fun showNextButton()
        fun wronglyAnswered(position: Int)
        fun showFeedback(text: String, mediaViewData: ArrayList<CustomMediaViewData>?, type: FeedbackFragment.Type)
        fun selectedPosition(position: Int)
        fun downloadImage(filePath: String, completion: (String) -> Unit)
        fun startPrefetch()
        fun showInternetDisconnected()
        fun showDownloadError()
        fun showCheckAnswerButton()
        fun showPaginatedNextButton()
    }

    /** One option of the content JSON: its text or picture, whether it is right, and its feedback. */
    data class AnswerOptions(
        var option: String? = null,
        var isCorrect: Boolean? = null,
        var imagePath: String? = null,
        var feedback: String? = null,
        var feedbackMedia: ArrayList<CustomMediaViewData>? = null,
        var isSelected: Boolean = false
    ) : Parcelable, java.io.Serializable {
        /**
         * Reads fields in the same order writeToParcel writes them, so changing one side means
         * changing the other.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(CustomMediaViewData.CREATOR),
            parcel.readByte() != 0.toByte()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(option)
            // writeValue keeps a null isCorrect as null rather than turning it into false.
            parcel.writeValue(isCorrect)
            parcel.writeString(imagePath)
            parcel.writeString(feedback)
            parcel.writeTypedList(feedbackMedia)
            parcel.writeByte(if (isSelected) 1 else 0)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<AnswerOptions> {
            override fun createFromParcel(parcel: Parcel) = AnswerOptions(parcel)
            override fun newArray(size: Int): Array<AnswerOptions?> = arrayOfNulls(size)
        }
    }

    /**
     * Renames the generated setter so that it does not clash on the JVM with setCallback below.
     */
    @set:JvmName("setCallbackProperty")
    var callback: Callbacks? = null
    private var options = ArrayList<AnswerOptions>()
    private var type = Type.INSTANT
    private var isFeedback = true
    private var subtype = ""
    /**
     * While locked, taps are ignored and rows are disabled. revealed makes a selected option show
     * as right or wrong whatever the type.
     */
    private var locked = false
    private var revealed = false
    private val downloadTask = DownloadTask()

    init {
        orientation = VERTICAL
    }

    fun setCallback(callback: Callbacks) {
        this.callback = callback
    }

    fun updateOptions(options: ArrayList<AnswerOptions>, type: Type, isFeedback: Boolean, subtype: String) {
        this.options = options
        this.type = type
        this.isFeedback = isFeedback
        this.subtype = subtype
        // Playback-gated questions start locked and stay so until enableOptions.
        locked = type == Type.INSTANT_AFTER_PLAYBACK
        revealed = false
        render()
    }

    /** Downloads the option pictures, then shows them. */
    fun loadContent(completion: (Boolean) -> Unit, internetError: () -> Unit, syncError: () -> Unit, index: Int = 0) {
        // Example: with pictures on options 1 and 3, a call at index 0 downloads option 1's
        // picture and resumes at 2. That call downloads option 3's picture and resumes at 4, where
        // no picture is left, so it renders and completes.
        val path = options.drop(index).firstOrNull { !it.imagePath.isNullOrEmpty() }?.imagePath
        if (path == null) {
            render()
            completion(true)
            return
        }
        // next is one past the first option at or after index that uses this path, so the
        // recursion always moves forward.
        val next = (index until options.size).first { options[it].imagePath == path } + 1
        downloadTask.download(context, subtype, path, object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) = loadContent(completion, internetError, syncError, next)
            // After either error, completion is not called and loading stops at that picture.
            override fun internetDisconnected() = internetError()
            override fun downloadError() = syncError()
        })
    }

    private fun render() {
        removeAllViews()
        val inflater = LayoutInflater.from(context)
        options.forEachIndexed { position, option ->
            val row = inflater.inflate(R.layout.item_mc_option, this, false)
            val text = row.findViewById<TextView>(R.id.optionTextView)
            val image = row.findViewById<ImageView>(R.id.optionImageView)
            text.text = HelperFunctions.setHtml(option.option ?: "")
            val imagePath = option.imagePath
            if (!imagePath.isNullOrEmpty() && HelperFunctions.isFileAvailableInDir(imagePath, subtype)) {
                image.visibility = View.VISIBLE
                HelperFunctions.loadImageView(context, image, HelperFunctions.getDownloadedFilePath(imagePath, subtype), false)
            } else {
                image.visibility = View.GONE
            }
            row.setBackgroundResource(background(option))
            // Rows carry the lock both as their enabled state and in the click check.
            row.isEnabled = !locked
            row.setOnClickListener { if (!locked) optionTapped(position) }
            addView(row)
        }
    }

    private fun background(option: AnswerOptions): Int {
        if (!option.isSelected) return R.drawable.bg_mc_option
        // Instant types show right or wrong at once, and other types do so only after
        // relieveAnswer sets revealed. Example: under DELAYED, a wrong choice looks neutrally
        // selected until the check, then shows as wrong.
        val showRight = revealed || type == Type.INSTANT || type == Type.INSTANT_RETRY || type == Type.INSTANT_AFTER_PLAYBACK
        return when {
            !showRight -> R.drawable.bg_mc_option_selected
            option.isCorrect == true -> R.drawable.bg_mc_option_right
            else -> R.drawable.bg_mc_option_wrong
        }
    }

    private fun optionTapped(position: Int) {
        val option = options[position]
        // Clearing every option first keeps exactly one selected.
        options.forEach { it.isSelected = false }
        option.isSelected = true
        callback?.selectedPosition(position)
        val correct = option.isCorrect == true
        when (type) {
            // These types lock on the first tap, right or wrong.
            Type.INSTANT, Type.INSTANT_AFTER_PLAYBACK -> {
                locked = true
                if (!correct) callback?.wronglyAnswered(position)
                showFeedback(position)
                callback?.showNextButton()
            }
            // Locks only on a right answer, so a wrong choice can be replaced after its feedback.
            Type.INSTANT_RETRY -> {
                if (correct) {
                    locked = true
                    callback?.showNextButton()
                } else {
                    callback?.wronglyAnswered(position)
                }
                showFeedback(position)
            }
            Type.INSTANT_NO_FEEDBACK -> {
                locked = true
                callback?.showNextButton()
            }
            // Never locks, so the choice can still be changed after Next appears.
            Type.DO_OVER_NO_REMEDIATION, Type.DO_OVER_REMEDIATION -> {
                if (!correct) callback?.wronglyAnswered(position)
                callback?.showNextButton()
            }
            Type.DELAYED -> callback?.showCheckAnswerButton()
            Type.PAGINATED_FEEDBACK -> callback?.showPaginatedNextButton()
        }
        // Re-renders so the new selection and its colour appear.
        render()
    }

    /** Shows the feedback of the option at [position] (right or wrong colour and its text). */
    fun showFeedback(position: Int) {
        val option = options.getOrNull(position) ?: return
        // Marks the option selected itself, so the host can show feedback for an option the user
        // did not tap now.
        option.isSelected = true
        render()
        val text = option.feedback
        // Feedback is sent only when enabled, the type allows it and the option has text.
        if (isFeedback && type != Type.INSTANT_NO_FEEDBACK && !text.isNullOrEmpty()) {
            callback?.showFeedback(text, option.feedbackMedia, if (option.isCorrect == true) FeedbackFragment.Type.CORRECT else FeedbackFragment.Type.WRONG)
        }
    }

    /** The check button: the chosen option is shown right or wrong with its feedback. */
    fun relieveAnswer() {
        revealed = true
        locked = true
        // With nothing selected, only the next button is shown.
        val position = options.indexOfFirst { it.isSelected }
        if (position >= 0) {
            if (options[position].isCorrect != true) callback?.wronglyAnswered(position)
            showFeedback(position)
        }
        callback?.showNextButton()
    }

    /** The next page of a paginated question: the choice is kept as it is. */
    fun paginatedAnswer() {
        locked = true
        render()
    }

    /** After the feedback closes, a wrong choice of a retry question can be changed. */
    fun removeFeedback() {
        // For INSTANT_RETRY the view is locked only after a right answer, so this clears only a
        // wrong choice.
        if (type == Type.INSTANT_RETRY && !locked) {
            options.forEach { it.isSelected = false }
            render()
        }
    }

    fun enableOptions() {
        locked = false
        render()
    }

    fun networkDisconnected() {
        // Disables rows without changing locked, so retryInternet can restore the earlier state.
        for (i in 0 until childCount) getChildAt(i).isEnabled = false
    }

    fun retryInternet() {
        for (i in 0 until childCount) getChildAt(i).isEnabled = !locked
    }
}
