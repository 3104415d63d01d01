/*
 * Runs one conversation speech-practice screen for a host activity that implements Callback. The
 * fragment takes its data from the host and reports progress back to it. For stages other than
 * PRACTICE and CONVERSATION, loadData downloads a character image, an image and an audio file in
 * turn, fades the image in, and only then attaches the list adapter; the other two stages go
 * straight to the list. The host moves the screen along through showNext, showRecording and
 * showPlayAll. It hears back through nextStep, recordCompleted and asrWebServiceCompleted. A
 * finished recording is sent to the speech service against the current item's answer text, and
 * adapter.asrLoading blocks Next while that request runs.
 */
package com.veldazo.sdk.interaction.recordingASR.conversationASR.view

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRData
import com.veldazo.sdk.interaction.recordingASR.conversationASR.viewModel.ConversationASRViewModel
import com.veldazo.sdk.interaction.recordingASR.readNRepeatASR.viewModel.helper.SpeechResponse
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.SpeechacheRequest
import java.io.File
import kotlin.math.roundToInt

class ConversationASRFragment : Fragment(), RecordButton.OnRecordListener {

    /**
     * Contract the host activity must implement; without it, data and callback are null and most
     * actions do nothing.
     */
    interface Callback {
        val data: ConversationASRData?
        val descriptionPhase: String?
        fun recordCompleted(recordedAudioPath: String)
        fun asrWebServiceCompleted(speechResponse: SpeechResponse)
        fun isPrefetch(isStart: Boolean)
        fun nextStep()
        fun showBottom()
    }

    /**
     * lazy keeps the first value read, so if this is first read before the fragment is attached,
     * null is kept for the fragment's whole life.
     */
    val data: ConversationASRData? by lazy { (activity as? Callback)?.data }
    val callback: Callback? by lazy { (activity as? Callback) }

    /**
     * Built on first use and needs both context and data non-null at that moment; otherwise the !!
     * throws.
     */
    val adapter: ConversationASRAdapter by lazy { ConversationASRAdapter(context!!, data!!) }
    /**
     * One download helper is reused for every file this screen fetches.
     */
    var downloadTask = DownloadTask()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_conversation_a_s_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both record buttons get the same subType, which is also the download directory passed to
        // DownloadTask and HelperFunctions.
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton)
            .setPathType(data?.subType)
        requireView().findViewById<RecordButton>(R.id.customRecordButton)
            .setPathType(data?.subType)
        // Only the optional button is flagged with setOption(true); customRecordButton keeps its
        // default.
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).setOption(true)
        // PRACTICE and CONVERSATION collapse the whole image area with GONE. loadData also skips
        // the image download for these two stages.
        if (data?.interactionStage == ConversationASRViewModel.Stage.PRACTICE) {
            goneImage()
        } else if (data?.interactionStage == ConversationASRViewModel.Stage.CONVERSATION) {
            goneImage()
        }
        // The hint row is made visible only in PRACTICE; other stages leave it as inflated.
        if (data?.interactionStage == ConversationASRViewModel.Stage.PRACTICE)
            requireView().findViewById<LinearLayout>(R.id.hintLayout)
                .visibility = VISIBLE

        requireView().findViewById<TextView>(R.id.descriptionPhase)
            .text = callback?.descriptionPhase
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener {
            // A tap does nothing while the optional button is recording or an ASR request is
            // pending, so the flow cannot skip past an unscored answer.
            if (!requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton)
                    .isRecording() && !adapter.getAsrLoading()
            ) {
                // Cancels a pending auto-advance first; otherwise nextStep could fire a second
                // time five seconds later.
                removeAutoNext()
                requireView().findViewById<FloatingActionButton>(R.id.nextButton)
                    .visibility = GONE
                requireView().findViewById<RecordButton>(R.id.customRecordButton).visibility = GONE
                requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton)
                    .visibility = GONE
                requireView().findViewById<FloatingActionButton>(R.id.playAllButton).visibility =
                    GONE
                callback?.nextStep()
            }
        }
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton)
            .setRecordListener(this)
        requireView().findViewById<RecordButton>(R.id.customRecordButton).setRecordListener(this)
        // Does nothing until animateImage has stored imagePath.
        requireView().findViewById<ImageView>(R.id.imagePreview).setOnClickListener {
            imagePath?.let { path ->
                HelperFunctions.showImageFullScreen(
                    context!!,
                    path
                )
            }
        }
        // The first step is requested as soon as the view exists, so the host starts driving the
        // screen before any download has run.
        callback?.nextStep()

        // When the adapter reports that a playback has finished, the screen advances a step.
        adapter.setPlayCompleted {
            callback?.nextStep()
        }


        // While the whole conversation plays, playAll and Next are hidden and the disabled button
        // is shown. On success Next comes back but playAll stays hidden, compare position is
        // cleared with -1, and the list is redrawn. On failure playAll is shown again so the user
        // can retry.
        requireView().findViewById<FloatingActionButton>(R.id.playAllButton)
            .setOnClickListener {
                requireView().findViewById<FloatingActionButton>(R.id.playAllButton).visibility =
                    GONE
                requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility =
                    GONE
                requireView().findViewById<FloatingActionButton>(R.id.playAllDisableButton).visibility =
                    VISIBLE
                data?.let {
                    adapter.mediaPlayer.playAllAudio(
                        audioUrl = it.playUrl,
                        completion = {
                            requireView().findViewById<FloatingActionButton>(R.id.playAllDisableButton).visibility =
                                GONE
                            requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility =
                                VISIBLE
                            adapter.setComparePosition(-1)
                            adapter.notifyDataSetChanged()

                        },
                        failed = {
                            requireView().findViewById<FloatingActionButton>(R.id.playAllDisableButton).visibility =
                                GONE
                            requireView().findViewById<FloatingActionButton>(R.id.playAllButton).visibility =
                                VISIBLE
                            requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility =
                                VISIBLE
                        }
                    )
                }
            }

    }


    override fun onRecordClicked() {
    }

    override fun onResume() {
        super.onResume()
        // The adapter's player follows the fragment's lifecycle, so audio stops while the screen
        // is not in the foreground.
        adapter.mediaPlayer.resume()
    }

    override fun onPause() {
        super.onPause()
        adapter.mediaPlayer.pause()
        // Both record buttons are told to pause as well, not only the one currently visible.
        requireView().findViewById<RecordButton>(R.id.customRecordButton).onPause()
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).onPause()
    }

    /**
     * Kept in a field so scrollToBottom can detach the same listener instance after it has fired.
     */
    private var layoutChange: View.OnLayoutChangeListener? = null

    /**
     * Scrolls the outer NestedScrollView to the item's y offset within its parent. It does nothing
     * when the position has no view holder laid out, because findViewHolderForAdapterPosition then
     * returns null.
     */
    fun moveToPosition(position: Int) {
        val viewHolder =
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .findViewHolderForAdapterPosition(position)
        if (viewHolder != null) {
            val view = viewHolder.itemView
            if (view != null) {
                val scrollY = view.y
                requireView().findViewById<NestedScrollView>(R.id.scrollView)
                    .smoothScrollTo(0, scrollY.roundToInt())
            }
        }
    }

    /**
     * Example: for LISTEN with all three files already stored under subType, the image is hidden,
     * the shimmer shows, and the chain runs with no isPrefetch(false). For PRACTICE or
     * CONVERSATION nothing is downloaded and the list is filled at once.
     */
    fun loadData(charImage: String, image: String, audio: String) {
        if (data?.interactionStage != ConversationASRViewModel.Stage.PRACTICE && data?.interactionStage != ConversationASRViewModel.Stage.CONVERSATION
        ) {
            hideImage()
            showShimmer()
            // Both branches download; isPrefetch(false) is signalled only when any of the three
            // files is not already in the directory.
            if (HelperFunctions.isFileAvailableInDir(charImage, data?.subType ?: "")
                && HelperFunctions.isFileAvailableInDir(image, data?.subType ?: "")
                && HelperFunctions.isFileAvailableInDir(audio, data?.subType ?: "")
            ) {
                downloadAssert(charImage, image, audio)
            } else {
                callback?.isPrefetch(false)
                downloadAssert(charImage, image, audio)
            }
        } else {
            updateViewAfterDownloading()
        }
    }

    // Downloads the character image, the image and the audio one after another
    private fun downloadAssert(
        charImage: String,
        image: String,
        audio: String
    ) {
        // A failure at any link shows a snackbar whose retry downloads only that URL with the same
        // completion, so the chain resumes from the failed file instead of restarting.
        loadData(charImage) {
            loadData(image) {
                // The audio comes last; its completion receives the image name so it can load that
                // file from disk after the download.
                loadData(audio, ImagePrefetchCompletion(this, image))
            }
        }
    }

    /**
     * Each call registers a fresh layout listener. Outside CONVERSATION the first layout scrolls
     * to the bottom, and scrollToBottom then removes the listener. In CONVERSATION the listener
     * neither scrolls nor removes itself.
     */
    fun updateViewAfterDownloading() {
        setRecyclerViewAdapter()
        layoutChange = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (data?.interactionStage != ConversationASRViewModel.Stage.CONVERSATION) {
                scrollToBottom()
            }
        }
            .also {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnLayoutChangeListener(it)
            }
        adapter.notifyDataSetChanged()
    }


    private fun setRecyclerViewAdapter() {
        // The adapter is attached only once, so repeated calls just trigger notifyDataSetChanged.
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }
    }

    /**
     * customRecordButton is always hidden here; only the optional button can stay visible. In
     * LISTEN and RESPOND a visible Next also starts the five-second auto-advance.
     */
    fun showNext(isNextShow: Boolean, isOptionalRecord: Boolean) {
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility =
            if (isNextShow) VISIBLE else GONE
        requireView().findViewById<RecordButton>(R.id.customRecordButton).visibility = GONE
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).visibility =
            if (isOptionalRecord) VISIBLE else GONE
        when (data?.interactionStage) {
            ConversationASRViewModel.Stage.LISTEN -> {
                if (isNextShow) autoNext()
            }
            ConversationASRViewModel.Stage.RESPOND -> {
                if (isNextShow) autoNext()
            }
            else -> {
            }
        }
    }

    /**
     * playAllDisableButton is made inert here but its visibility is untouched; the playAll click
     * handler shows it.
     */
    fun showPlayAll() {
        requireView().findViewById<RecordButton>(R.id.customRecordButton).visibility = GONE
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).visibility =
            GONE
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility = VISIBLE
        requireView().findViewById<FloatingActionButton>(R.id.playAllButton).visibility = VISIBLE
        requireView().findViewById<FloatingActionButton>(R.id.playAllDisableButton)
            .isClickable = false
        requireView().findViewById<FloatingActionButton>(R.id.playAllDisableButton)
            .isEnabled = false
    }

    /**
     * By default the optional button is chosen only in PRACTICE. resetButton runs before
     * setDuration so the new duration starts from a clean state.
     */
    fun showRecording(
        duration: Int,
        isOptional: Boolean = data?.interactionStage == ConversationASRViewModel.Stage.PRACTICE
    ) {
        val recordView = if (isOptional) {
            requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton)

        } else {
            requireView().findViewById<RecordButton>(R.id.customRecordButton)
        }
        recordView.resetButton()
        recordView.visibility = VISIBLE
        recordView.setDuration(duration)
        recordView.showRecordButton()

    }

    /**
     * Scrolls to the RecyclerView's height, which is at or past the end of its content. It then
     * unregisters layoutChange so later layouts do not pull the view down again.
     */
    private fun scrollToBottom() {
        requireView().findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0,
            requireView().findViewById<RecyclerView>(R.id.recyclerView).height)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .removeOnLayoutChangeListener(layoutChange)
    }

    /**
     * The snackbar's retry re-runs the same URL and completion. The shimmer is hidden first so the
     * error is not shown over a loading effect.
     */
    private fun showLoadError(url: String, completion: () -> Unit, type: CustomSnackbar.Type) {
        hideShimmer()
        CustomSnackbar.make(requireView().findViewById(R.id.rootLayout),
            type,
            { loadData(url, completion) }
        ).show()
    }

    /**
     * If the fragment has no context, nothing is downloaded and completion never runs. On success
     * the downloaded path is not passed on; callers find the file again by name and subType.
     */
    fun loadData(url: String, completion: () -> Unit) {
        context?.let {
            downloadTask.download(it, data?.subType ?: "", url, object : DownloadTask.Callbacks {
                override fun downloadError() {
                    showLoadError(url, completion, CustomSnackbar.Type.API)
                }

                override fun internetDisconnected() {
                    showLoadError(url, completion, CustomSnackbar.Type.INTERNET)
                }

                override fun onDownloadCompleted(fileDownloadedPath: String) {
                    completion.invoke()
                }

            })
        }


    }

    /**
     * Uses view? so it does nothing once the view has been destroyed.
     */
    fun showShimmer() {
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)?.visibility =
            VISIBLE
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)?.startShimmer()
    }

    /**
     * Stores the path for the full-screen tap, then shows the views and hides the shimmer before
     * fading. The same animation instance is started on the image and both borders. completion
     * runs from onAnimationEnd, so the list appears only after the fade.
     */
    fun animateImage(downloadedPath: String, context: Context, completion: () -> Unit) {
        HelperFunctions.loadImageView(
            context = context,
            imageView = requireView().findViewById(R.id.imagePreview),
            localUrl = downloadedPath
        )
        imagePath = downloadedPath
        showImage()
        hideShimmer()
        val fadeInAnimation =
            AnimationUtils.loadAnimation(context, R.anim.fade_in_time)
        fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                showImage()
                requireView().findViewById<ImageView>(R.id.imagePreview).contentDescription = resources.getString(com.veldazo.sdk.R.string.image)
            }

            override fun onAnimationEnd(animation: Animation) {
                completion.invoke()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        requireView().findViewById<ImageView>(R.id.imagePreview).startAnimation(
            fadeInAnimation)
        requireView().findViewById<View>(R.id.topImageBorder).startAnimation(
            fadeInAnimation)
        requireView().findViewById<View>(R.id.bottomImageBorder).startAnimation(
            fadeInAnimation)
    }

    /**
     * INVISIBLE keeps the shimmer's space in the layout, unlike goneImage, which collapses it.
     */
    private fun hideShimmer() {
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)?.stopShimmer()
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)?.visibility = INVISIBLE
    }

    /**
     * Also INVISIBLE, so the image area keeps its size while the shimmer loads in its place.
     */
    fun hideImage() {
        view?.findViewById<View>(R.id.topImageBorder)?.visibility = INVISIBLE
        view?.findViewById<ImageView>(R.id.imagePreview)?.visibility = INVISIBLE
        view?.findViewById<View>(R.id.bottomImageBorder)?.visibility = INVISIBLE
    }

    private fun showImage() {
        view?.findViewById<View>(R.id.topImageBorder)?.visibility = VISIBLE
        view?.findViewById<ImageView>(R.id.imagePreview)?.visibility = VISIBLE
        view?.findViewById<View>(R.id.bottomImageBorder)?.visibility = VISIBLE
    }

    /**
     * GONE removes the whole image area and the shimmer from the layout; it is used for stages
     * that never show an image.
     */
    private fun goneImage() {
        view?.findViewById<LinearLayout>(R.id.imageFullLayout)?.visibility = GONE
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)?.visibility = GONE
        view?.findViewById<View>(R.id.topImageBorder)?.visibility = GONE
        view?.findViewById<ImageView>(R.id.imagePreview)?.visibility = GONE
        view?.findViewById<View>(R.id.bottomImageBorder)?.visibility = GONE
    }

    override fun onRecordStarted() {
        // Tells the adapter a recording is under way; onRecordCompleted clears the flag.
        adapter.setRecording(true)
    }

    /**
     * Null until animateImage runs; it gates the full-screen preview.
     */
    var imagePath: String? = null
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so the runnable runs
     * on that thread.
     */
    var handler = Handler()
    /**
     * Does what a Next tap does but skips the recording and ASR checks, then asks the host for the
     * next step.
     */
    var nextAutoRunnable = Runnable {
        removeAutoNext()
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility = GONE
        requireView().findViewById<RecordButton>(R.id.customRecordButton).visibility = GONE
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).visibility =
            GONE
        callback?.nextStep()
    }

    // Moves on to the next step by itself after five seconds
    private fun autoNext() {
            handler.postDelayed(nextAutoRunnable, 5000L)
    }

    private fun removeAutoNext() {
            // removeCallbacks drops every pending post of this runnable, even if showNext posted
            // it more than once.
            handler.removeCallbacks(nextAutoRunnable)
    }

    override fun onDestroyView() {
        // Without this, a pending auto-advance could call requireView after the view is gone,
        // which throws IllegalStateException.
        removeAutoNext()
        super.onDestroyView()
    }

    /**
     * A null path means nothing was recorded. Then no callback, progress bar or ASR request
     * follows, but both buttons are still hidden and reset. Next is shown only in PRACTICE.
     */
    override fun onRecordCompleted(recordedAudioPath: String?) {
        recordedAudioPath?.let {
            callback?.recordCompleted(it)
        }
        requireView().findViewById<RecordButton>(R.id.customRecordButton).visibility = GONE
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).visibility =
            GONE
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).visibility =
            if ((data?.interactionStage == ConversationASRViewModel.Stage.PRACTICE)) VISIBLE else GONE
        if (recordedAudioPath != null) requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
        requireView().findViewById<RecordButton>(R.id.customRecordButton).resetButton()
        requireView().findViewById<RecordButton>(R.id.customOptionalRecordButton).resetButton()
        recordedAudioPath?.let {
            asrWebService(recordedAudioPath)
        }
        adapter.setRecording(false)
    }

    /**
     * The item is chosen from count. For example, count 3 reads content[2], the third item; a null
     * count falls back to content[0]. The same answer text is sent both as targetText and in the
     * request. The question index is sent as the string "2" for count 3.
     */
    fun asrWebService(
        recordedAudioPath: String
    ) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
        // Stays true on the null-response and failure paths until a retry succeeds, so the Next
        // button keeps ignoring taps while the snackbar is up.
        adapter.setAsrLoading(true)
        val file = File(recordedAudioPath)
        HelperFunctions.asrWebService(
            targetText = HelperFunctions.setHtml(data!!.content[(data?.count ?: 1) - 1].answerFullText),
            param = SpeechacheRequest(
                HelperFunctions.setHtml(
                    data!!.content[(data?.count ?: 1) - 1].answerFullText
                ),
                "${(data?.count ?: 1) - 1}",
                data?.contentId ?: "",
                data?.subType ?: "",
                "${data?.contentId}123",
                file.name,
                "",
                "Student",
                "",
                "",
                file.toString()
            ),
            file = file,
            completion = { speechResponse ->
                speechResponse?.let {
                    // The host receives the result before the list is refreshed or the step
                    // advances.
                    callback?.asrWebServiceCompleted(it)
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        GONE
                    // PRACTICE refreshes the last item and waits for a Next tap; other stages
                    // advance immediately, unless the screen has been left.
                    if (data?.interactionStage == ConversationASRViewModel.Stage.PRACTICE) {
                        // Only the last list item is redrawn, which assumes the answered item is
                        // the last one currently shown.
                        adapter.notifyItemChanged(adapter.itemCount - 1)
                        view?.findViewById<FloatingActionButton>(R.id.nextButton)
                            ?.visibility = VISIBLE
                    } else if (view != null) {
                        // The view != null check keeps a response that arrives after the screen is
                        // left from advancing the flow.
                        callback?.nextStep()
                    }
                    // Cleared only after the host has handled the response, so Next cannot be
                    // pressed in between.
                    adapter.setAsrLoading(false)
                } ?: kotlin.run {
                    view?.let { v -> CustomSnackbar.make(v.findViewById(R.id.rootLayout),
                        CustomSnackbar.Type.API,
                        { asrWebService(recordedAudioPath) }
                    ).show() }
                }
            },
            internetFail = {
                view?.let { v -> CustomSnackbar.make(v.findViewById(R.id.rootLayout),
                    CustomSnackbar.Type.INTERNET,
                    { asrWebService(recordedAudioPath) }
                ).show() }
            },
            failed = {
                view?.let { v -> CustomSnackbar.make(v.findViewById(R.id.rootLayout),
                    CustomSnackbar.Type.API,
                    { asrWebService(recordedAudioPath) }
                ).show() }
            },
        )
    }
}
