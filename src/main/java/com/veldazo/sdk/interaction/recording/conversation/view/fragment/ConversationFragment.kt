/*
 * Drives a step-by-step conversation exercise: each step gets a cached or downloaded image and
 * audio file, fades the image in, then fills a shared list that ConversationListAdapter renders
 * and plays. Type decides how a step ends: LISTEN shows a next button, RESPOND slides in the
 * RecordButton and starts recording, and COMPARE pairs the line's audio with the learner's earlier
 * recording and shows neither control. The next button, the adapter's audioPlayComplete and
 * onRecordCompleted all call loadContent again. loadContent advances stepIndex and, one past the
 * last step, tells the host activity through Completion. The lifecycle callbacks pause and resume
 * whichever of recorder or player is active.
 */
package com.veldazo.sdk.interaction.recording.conversation.view.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.sdk.customView.RecordButton
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.interaction.recording.conversation.model.ConversationModel
import com.veldazo.sdk.interaction.recording.conversation.view.adapter.ConversationListAdapter
import com.veldazo.sdk.utils.HelperFunctions

/**
 * Serves as both the adapter's callback and the record button's listener, so the end of playback
 * and the end of recording both lead back into loadContent.
 */
class ConversationFragment : Fragment(), ConversationListAdapter.Callback, RecordButton.OnRecordListener {

    // region constants

    companion object {
        const val TAG = "ConversationFragment"
        const val TYPE_KEY = "type"
        const val CONTENT_KEY = "content"

        /**
         * Stores the type by enum name and the step list in the arguments, and onCreateView reads
         * both back, so the fragment's type and steps come from here rather than from the field
         * defaults.
         */
        fun newInstance(
            type: Type,
            arrayList: ArrayList<ConversationModel.Content>,
        ) = ConversationFragment().apply {
            arguments = Bundle().apply {
                putString(TYPE_KEY, type.name)
                putParcelableArrayList(CONTENT_KEY, arrayList)
            }
        }
    }

    // endregion

    // region variables

    private var mView: View? = null

    /**
     * Read when onCreateView creates the adapter and again when COMPARE items are built, so it
     * must be set before the view is created to reach the adapter.
     */
    var autoPlay = false

    /**
     * Created in onCreateView around dataAdapterArray; the lifecycle methods below pause, resume
     * and release its media player.
     */
    internal var adapter: ConversationListAdapter? = null

    /**
     * All steps of the exercise, filled from the arguments, indexed by stepIndex and given the
     * recorded path by onRecordCompleted.
     */
    private var dataArray = arrayListOf<ConversationModel.Content>()
    /**
     * The same list instance is handed to the adapter, so every clear or add here must be followed
     * by notifyDataSetChanged.
     */
    internal val dataAdapterArray = arrayListOf<ConversationModel.Content>()

    /**
     * Local path of the current step's image, set once the image is available and used for the
     * full-screen preview in LISTEN.
     */
    private var imagePath: String? = null

    internal var type = Type.LISTEN
    /**
     * Starts one before the first step because loadContent increments before reading, so the first
     * call loads index 0.
     */
    internal var stepIndex = -1

    /**
     * True between onPause and onResume; startRecord checks it so recording does not start by
     * itself while the fragment is paused.
     */
    private var isBackground = false
    /**
     * True from showStartRecord (or onRecordStarted) until onRecordCompleted; onPause and onResume
     * use it to choose between the recorder and the media player.
     */
    private var isRecording = false

    /**
     * One instance serves both the image and the audio downloads of every step.
     */
    private val downloadTask = DownloadTask()

    // endregion

    // region type

    interface Completion {
        // Called by loadContent once stepIndex reaches the step count, and only when the activity
        // implements this interface.
        fun completed()

        fun prefetch()
    }

    /**
     * Chooses the adapter type, the instruction text, which items a step adds and how a step ends.
     */
    enum class Type {
        LISTEN, RESPOND, COMPARE
    }

    // endregion

    // region life cycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        mView = inflater.inflate(R.layout.fragment_conversation, container, false)
        arguments?.apply {
            // A missing type key falls back to LISTEN, but a stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            type = Type.valueOf(getString(TYPE_KEY, Type.LISTEN.name))
            // The cast needs the content key whenever arguments exist. With no arguments at all,
            // the list stays empty and the first loadContent goes straight to completion.
            dataArray = getParcelableArrayList<ConversationModel.Content>(CONTENT_KEY) as ArrayList<ConversationModel.Content>
        }
        // The adapter gets the shared display list, this fragment as its callback, and the root
        // layout.
        adapter = ConversationListAdapter(
            context!!,
            dataAdapterArray,
            getAdapterType(),
            this,
            mView!!.findViewById(R.id.rootLayout)
        )
        // Copies the value once, so later changes to autoPlay only reach COMPARE items built in
        // loadImage.
        adapter?.autoPlay = autoPlay
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // "conversation" is the same directory name used for every cache lookup and download in
        // this class.
        requireView().findViewById<RecordButton>(R.id.customRecordButton).setPathType("conversation")
        requireView().findViewById<TextView>(R.id.descriptionPhase).text = getInstruction()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Starts step 0 once the layout manager and adapter are attached.
        loadContent()
        requireView().findViewById<ImageView>(R.id.imagePreview).setOnClickListener {
            // The full-screen preview works only in LISTEN and only after a step's image has
            // loaded.
            if (type == Type.LISTEN && imagePath != null) {
                HelperFunctions.showImageFullScreen(context!!, imagePath!!)
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).setOnClickListener {
            // Clears the shown items before loading, because loadImage adds new items only when
            // the display list is empty.
            hideNextButton()
            dataAdapterArray.clear()
            adapter?.notifyDataSetChanged()
            loadContent()
        }
        requireView().findViewById<RecordButton>(R.id.customRecordButton).setRecordListener(this)
    }

    override fun onDestroyView() {
        // Releases the adapter's media player together with the view.
        adapter?.media?.releasePlayer()
        super.onDestroyView()
    }

    // endregion

    // region image handling

    private fun hideImage() {
        // INVISIBLE keeps the image area's layout space while the next image loads.
        requireView().findViewById<View>(R.id.topImageBorder).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.bottomImageBorder).visibility = View.INVISIBLE
    }

    private fun showImage() {
        requireView().findViewById<View>(R.id.topImageBorder).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.bottomImageBorder).visibility = View.VISIBLE
    }

    // endregion

    // region content handling

    internal fun showNextButton() {
        // The button starts hidden and disabled so it cannot be tapped mid-slide. The listener
        // makes it visible when the slide starts and enables it only when the slide-up ends.
        requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.INVISIBLE
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable = false
        requireView().findViewById<FloatingActionButton>(R.id.nextButton).isEnabled = false
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
                requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(arg0: Animation) {
            }

            override fun onAnimationEnd(arg0: Animation) {
                requireView().findViewById<FloatingActionButton>(R.id.nextButton).isClickable = true
                requireView().findViewById<FloatingActionButton>(R.id.nextButton).isEnabled = true
                // bottomViewScroll appears with the button and is hidden again by hideNextButton.
                requireView().findViewById<View>(R.id.bottomViewScroll).visibility = View.VISIBLE
            }
        })
        requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).startAnimation(animation)
    }

    private fun loadContent() {
        stepIndex += 1
        // With three steps, calls load indices 0, 1 and 2. The fourth call sees 3 == size and
        // reports completion, and any later call does nothing.
        if (stepIndex < dataArray.size) {
            Log.d(TAG, "loadContent $stepIndex ${dataArray.size}")
            val content = dataArray[stepIndex]

            hideImage()
            // COMPARE shows one step's pair at a time, so the previous pair is removed here; the
            // other types clear the list where they advance.
            if (type == Type.COMPARE && dataAdapterArray.isNotEmpty()) {
                dataAdapterArray.clear()
                adapter?.notifyDataSetChanged()
            }

            // When both files are already cached the shimmer is skipped; otherwise it runs until a
            // download callback or animateImage stops it.
            if (HelperFunctions.isFileAvailableInDir(content.imagePath, "conversation") && HelperFunctions.isFileAvailableInDir(content.audioPath, "conversation")) {
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
            }

            // The rest of the step runs through callbacks: image, then audio, then the fade-in,
            // then the list items.
            loadImage(content)
        } else {
            // Only the first call past the end notifies the activity, so further calls from the
            // adapter or recorder cannot report completion twice.
            if (stepIndex == dataArray.size) {
                // Every type sends the same completed signal.
                when (type) {
                    Type.LISTEN -> {
                        (activity as? Completion)?.completed()
                    }

                    Type.RESPOND -> {
                        (activity as? Completion)?.completed()
                    }

                    Type.COMPARE -> {
                        (activity as? Completion)?.completed()
                    }
                }
            }
        }
    }

    private fun loadImage(content: ConversationModel.Content) {
        // The overload below returns the cached path at once, or after a download, and that path
        // becomes the preview path before the audio is fetched.
        loadImage(content.imagePath, context!!) { path ->
            imagePath = path
            // Audio is fetched only after the image is ready, and items are added only after both
            // files and the fade-in have finished.
            loadAudio(context!!, content.audioPath) {
                // once image and audio are ready, show the image and queue the step's items
                animateImage(path, requireContext()) {
                    // In COMPARE the recorded item is flagged listen-only, and the same flag skips
                    // both the next button and the recorder at the end of the step.
                    val listenOnly = type == Type.COMPARE
                    // COMPARE plays the learner's earlier recording: a recordedPath containing
                    // "https" goes through TestMedia.hosted, and any other path goes through
                    // TestMedia.local with its stored content type.
                    val audio = when (type) {
                        Type.LISTEN -> content.getMedia
                        Type.RESPOND -> content.getMedia
                        Type.COMPARE ->
                            if (content.recordedPath.contains("https")) TestMedia.hosted(content.recordedPath)
                            else TestMedia.local(content.recordedContentType, content.recordedPath)
                    }
                    // Items are added only to an empty list; if the list still holds items,
                    // nothing is added, but the end-of-step control below is still shown.
                    if (dataAdapterArray.isEmpty()) {
                        var contentType: ConversationListAdapter.ContentType = when (type) {
                            Type.LISTEN -> {
                                ConversationListAdapter.ContentType.LISTEN
                            }

                            Type.RESPOND -> {
                                ConversationListAdapter.ContentType.RESPOND
                            }

                            Type.COMPARE -> {
                                ConversationListAdapter.ContentType.COMPARE_LISTEN
                            }
                        }
                        // Only RESPOND items allow recording.
                        val isRecordEnabled = when (type) {
                            Type.LISTEN, Type.COMPARE -> {
                                false
                            }

                            Type.RESPOND -> {
                                true
                            }
                        }
                        // For COMPARE the first item uses the step's own media rather than the
                        // recording chosen above.
                        dataAdapterArray.add(ConversationModel.Content(contentType, if (type == Type.COMPARE) content.getMedia else audio, isRecordEnabled))

                        if (type == Type.COMPARE) {
                            contentType = ConversationListAdapter.ContentType.COMPARE_RECORD
                            // The first COMPARE item plays the line, the second the recorded
                            // answer and carries the autoPlay value read at load time.
                            dataAdapterArray.add(ConversationModel.Content(contentType, audio, listenOnly, autoPlay))
                        }

                        // One notify after all adds covers both COMPARE items.
                        adapter?.notifyDataSetChanged()
                    }
                    if (listenOnly.not()) {
                        // LISTEN waits for the next button; RESPOND brings in the recorder, which
                        // ends the step through onRecordCompleted.
                        if (type != Type.RESPOND) showNextButton()
                        else showStartRecord()
                    }
                }
            }
        }
    }

    private fun loadAudio(
        context: Context,
        audioPath: String,
        completion: (String) -> Unit,
    ) {
        // Audio always goes through downloadTask, with none of the cache check the image overload
        // does first.
        downloadTask.download(context, "conversation", audioPath, object : DownloadTask.Callbacks {
            override fun onDownloadCompleted(fileDownloadedPath: String) {
                // requireView throws IllegalStateException once the view is destroyed, so the try
                // keeps a callback that arrives after that from crashing.
                try {
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                    requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
                    // The completion runs only when the returned path is neither of these two
                    // strings and the file is present in the conversation directory; otherwise the
                    // chain stops with the shimmer already hidden.
                    if (fileDownloadedPath != "nullnull" && fileDownloadedPath != "" && HelperFunctions.isFileAvailableInDir(audioPath, "conversation")) {
                        completion(
                            fileDownloadedPath
                        )
                    }
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }

            override fun downloadError() {
                try {
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                    requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
                    Log.d(TAG, "downloadError $audioPath")
                    // The snackbar action shows the shimmer again and retries with the same path
                    // and completion, so a successful retry picks the step up where it stopped.
                    CustomSnackbar.make(requireView().findViewById(R.id.rootLayout), type = CustomSnackbar.Type.API) {
                        requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                        loadImage(audioPath, context, completion)
                    }.show()
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }

            override fun internetDisconnected() {
                try {
                    Log.d(TAG, "internetDisconnected $audioPath")
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                    requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
                    // Same recovery as downloadError, but with the INTERNET snackbar type.
                    CustomSnackbar.make(requireView().findViewById(R.id.rootLayout), type = CustomSnackbar.Type.INTERNET) {
                        requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                        loadImage(audioPath, context, completion)
                    }.show()
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }
        })
    }

    private fun loadImage(
        imagePath: String,
        context: Context,
        completion: (String) -> Unit,
    ) {
        if (HelperFunctions.isFileAvailableInDir(imagePath, "conversation")) {
            // A cached image completes at once with its stored path, so the rest of the chain
            // starts inside this call.
            completion(HelperFunctions.getDownloadedFilePath(imagePath, "conversation"))
        } else {
            // The shimmer stands in for the image while it downloads; the success branch leaves it
            // running and animateImage stops it.
            requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()

            downloadTask.download(
                context,
                "conversation",
                imagePath,
                object : DownloadTask.Callbacks {
                    override fun onDownloadCompleted(fileDownloadedPath: String) {
                        try {
                            // Same acceptance check as the audio download; a rejected result
                            // leaves the shimmer running with no retry offered.
                            if (fileDownloadedPath != "nullnull" && fileDownloadedPath != "" && HelperFunctions.isFileAvailableInDir(imagePath, "conversation")) {
                                completion(fileDownloadedPath)
                            }
                        } catch (error: Exception) {
                            error.printStackTrace()
                        }
                    }

                    override fun downloadError() {
                        try {
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                            requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
                            Log.d(TAG, "downloadError $imagePath")
                            CustomSnackbar.make(requireView().findViewById(R.id.rootLayout), type = CustomSnackbar.Type.API) {
                                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                                // A retry calls this method again, which checks the cache once
                                // more before downloading.
                                loadImage(imagePath, context, completion)
                            }.show()
                        } catch (error: Exception) {
                            error.printStackTrace()
                        }
                    }

                    override fun internetDisconnected() {
                        try {
                            Log.d(TAG, "internetDisconnected $imagePath")
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                            requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
                            CustomSnackbar.make(requireView().findViewById(R.id.rootLayout), type = CustomSnackbar.Type.INTERNET) {
                                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.INVISIBLE
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                                loadImage(imagePath, context, completion)
                            }.show()
                        } catch (error: Exception) {
                            error.printStackTrace()
                        }
                    }
                })
        }
    }

    private fun animateImage(
        downloadedPath: String,
        context: Context,
        completion: () -> Unit,
    ) {
        // Loads the file into the preview and hides the shimmer before the fade, so the image is
        // already in place when the animation starts.
        HelperFunctions.loadImageView(context, requireView().findViewById(R.id.imagePreview), downloadedPath)
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
        requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
        // One Animation instance is started on the image and both borders. Its start listener
        // makes all three visible, and its end listener runs the completion.
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_time)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
                showImage()
                requireView().findViewById<ImageView>(R.id.imagePreview).contentDescription = resources.getString(R.string.image)
            }

            override fun onAnimationRepeat(arg0: Animation) {
            }

            override fun onAnimationEnd(arg0: Animation) {
                completion()
            }
        })
        requireView().findViewById<ImageView>(R.id.imagePreview).startAnimation(animation)
        requireView().findViewById<View>(R.id.topImageBorder).startAnimation(animation)
        requireView().findViewById<View>(R.id.bottomImageBorder).startAnimation(animation)
    }

    private fun hideNextButton() {
        // GONE rather than INVISIBLE, so the button and bottomViewScroll give back their layout
        // space until showNextButton runs again.
        requireView().findViewById<FrameLayout>(R.id.nextButtonLayout).visibility = View.GONE
        requireView().findViewById<View>(R.id.bottomViewScroll).visibility = View.GONE
    }

    internal fun showStartRecord() {
        // Set before the animation, so a pause during the slide-in goes to the recorder and
        // onResume restarts recording.
        isRecording = true

        requireView().findViewById<RecordButton>(R.id.customRecordButton).resetButton()
        requireView().findViewById<RecordButton>(R.id.customRecordButton).isEnabled = false
        requireView().findViewById<RecordButton>(R.id.customRecordButton).isClickable = false
        // The duration comes from the current step, so stepIndex must point at a loaded step when
        // this runs.
        requireView().findViewById<RecordButton>(R.id.customRecordButton).setDuration(dataArray[stepIndex].recordDuration)
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
                requireView().findViewById<RecordButton>(R.id.customRecordButton).visibility = View.VISIBLE
                requireView().findViewById<RecordButton>(R.id.customRecordButton).showRecordButton()
            }

            override fun onAnimationRepeat(arg0: Animation) {
            }

            override fun onAnimationEnd(arg0: Animation) {
                // Recording starts by itself when the slide-up ends, unless the fragment is in the
                // background.
                startRecord()
            }
        })
        requireView().findViewById<RecordButton>(R.id.customRecordButton).startAnimation(animation)
    }

    private fun startRecord() {
        // Skipped while paused; onResume calls startRecord again because isRecording is still
        // true.
        if (isBackground == false) {
            requireView().findViewById<RecordButton>(R.id.customRecordButton).recordButtonClicked()
        }
    }

    // endregion

    private fun getAdapterType() = when (type) {
        Type.LISTEN -> ConversationListAdapter.Type.LISTEN
        Type.RESPOND -> ConversationListAdapter.Type.RESPOND
        Type.COMPARE -> ConversationListAdapter.Type.COMPARE
    }

    private fun getInstruction() = when (type) {
        Type.LISTEN -> "Listen and Think What to Say"
        Type.RESPOND -> "Listen and Respond"
        Type.COMPARE -> "Compare"
    }

    override fun onResume() {
        super.onResume()
        // The background flag is cleared before startRecord so the resumed recording is allowed to
        // start.
        isBackground = false
        adapter?.setBackground(false)
        if (isRecording) {
            startRecord()
        } else adapter?.media?.resume()
    }

    override fun onPause() {
        super.onPause()
        // Set before pausing so an animation that ends while paused does not start recording.
        isBackground = true
        adapter?.setBackground(true)
        if (isRecording) {
            requireView().findViewById<RecordButton>(R.id.customRecordButton).onPause()
        } else adapter?.media?.pause()
    }

    override fun audioPlayComplete() {
        // When the shown items finish playing, the fragment moves to the next step, just as the
        // next button and a finished recording do.
        loadContent()
    }

    override fun onRecordStarted() {
        // Keeps isRecording true when recording is started from the button itself.
        isRecording = true
    }

    override fun onRecordCompleted(recordedAudioPath: String) {
        Log.d(TAG, "onRecordCompleted $recordedAudioPath")
        val recordButton = view?.findViewById<RecordButton>(R.id.customRecordButton)
        recordButton?.visibility = View.GONE
        // Stores the recording on its step in dataArray.
        dataArray[stepIndex].recordedPath = recordedAudioPath
        // Except after the last step, the shown items are cleared so the next step can add its
        // own. With 3 steps, finishing index 2 (size - 1) keeps the list, and the following
        // loadContent reaches 3 and calls completed.
        if (stepIndex != dataArray.size - 1) {
            dataAdapterArray.clear()
            adapter?.notifyDataSetChanged()
        }
        // Cleared before loading the next step, so lifecycle calls go back to the media player
        // until showStartRecord sets it again.
        isRecording = false
        loadContent()
    }

    override fun onRecordClicked() {
    }
}
