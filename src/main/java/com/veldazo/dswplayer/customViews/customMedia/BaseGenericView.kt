/*
 * Shows a mixed list of text blocks and image, video, audio and PDF items in one vertical
 * RecyclerView. setData either splits the text around numbered media markers or lists the media
 * alone, and stores the rows in dataArray, which the inner adapter reads on every call.
 * loadContent then downloads each row's file one at a time, using getDownloadUrl to pick the file.
 * Once every file is found on disk, it marks the media loaded and refreshes the image, video and
 * audio rows. Autoplay, first-media and display flags are plain fields that setData and the view
 * holders read, so they must be set before setData or before rows are bound.
 */
package com.veldazo.dswplayer.customViews.customMedia

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.apiService.DownloadTask
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.customViews.customMedia.components.CustomAudioPlayer
import com.veldazo.dswplayer.customViews.customMedia.components.CustomImageView
import com.veldazo.dswplayer.customViews.customMedia.components.CustomPdf
import com.veldazo.dswplayer.customViews.customMedia.components.CustomVideoPlayerFull
import com.veldazo.dswplayer.helpers.HelperFunctions

/**
 * A RecyclerView that builds and owns its adapter; callers give it content through setData, not by
 * setting an adapter themselves.
 */
open class BaseGenericView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    RecyclerView(context, attrs, defStyle) {
    /**
     * Read only when a player finishes or a video reports an internet error, so it can be assigned
     * any time before those events.
     */
    var callback: Callback? = null
    /**
     * Read when an audio holder is created, so changing it later only affects rows inflated
     * afterwards.
     */
    var isAudioInSecondary: Boolean = false
    var isAutoPlay: Boolean = false
    var isFullscreen: Boolean = true
    var isCompletionNeed: Boolean = false
    /**
     * Holds the media item chosen to autoplay; rows whose media equals it get autoplay turned on
     * when bound.
     */
    var isAutoPosition: CustomMediaViewData? = null
    /**
     * Must be true before setData for firstMedia to pick an item, and before binding for the
     * first-media handling to run.
     */
    var isFirstMediaEnable: Boolean = false
    private var firstMediaData: CustomMediaViewData? = null
    var isTextRemediationView: Boolean = false
    protected var media: ArrayList<CustomMediaViewData>? = null
    protected var subtype: String = ""
    protected var customAdapter: CustomMediaViewAdapter? = null
    /**
     * One download task per view; stopDownload acts on this same instance.
     */
    private val downloadTask = DownloadTask()
    /**
     * Once set, later loadContent calls complete at once without downloading; updateMediaLoaded
     * clears it.
     */
    private var isMediaLoaded: Boolean = false
    protected val inflaterDSW: LayoutInflater by lazy { LayoutInflater.from(context) }
    /**
     * Passed to every audio player when bound, except the first-media one, which gets
     * retryCountFirstMedia instead.
     */
    var retryCount: Int = -1
    /**
     * Applied in sp when a text holder is created, so it should be set before setData.
     */
    var fontSize: Float = 20F
    var isAudioTimerVisible: Boolean = true
    var retryCountFirstMedia: Int = -1
    /**
     * Points at the player bound to the first media item, so that enableFirstMedia can reach it.
     */
    private var firstMediaCallback: FirstMediaCallback? = null
    private var text: String = ""
    /**
     * Rows shown by the adapter; it is replaced, not mutated, by setData, and the inner adapter
     * always reads the current list.
     */
    protected var dataArray = arrayListOf<CustomMediaViewAdapterData>()

    /**
     * Fixed size tells RecyclerView that adapter changes do not alter the view's own size, and
     * nested scrolling is off so a parent scroller handles scrolling.
     */
    init {
        setNestedScrollingEnabled(false)
        setHasFixedSize(true)
    }

    /**
     * Replaces all content: a new adapter and layout manager are attached each call, and any
     * earlier dataArray is dropped.
     */
    fun setData(
        text: String,
        media: ArrayList<CustomMediaViewData>?,
        subtype: String,
        imageMode: ImageMode = ImageMode.None
    ) {
        customAdapter = CustomMediaViewAdapter()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = customAdapter
        this.text = text
        this.media = media
        this.subtype = subtype
        // Both pickers read this.media, so they must run after it is assigned above.
        playFirstMedia()
        firstMedia()
        // With no text, only media rows are built and markers are irrelevant; with text, HTML tags
        // are stripped and media are placed at their markers.
        dataArray = if (text.isNotEmpty()) {
            manipulateData(text, media, true, imageMode)
        } else {
            manipulateMediaData(media, imageMode)
        }
        customAdapter?.notifyDataSetChanged()
    }

    /**
     * Downloads files for dataArray rows recursively, one index at a time, moving on only when the
     * previous download completes. For example, with rows [text, image, audio] it skips index 0
     * (empty URL), downloads the image, then the audio, then checks the disk. The internet and
     * sync error paths stop the chain without calling completion. An empty dataArray completes at
     * once, because all() over no rows is true.
     */
    fun loadContent(
        completion: (Boolean) -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit,
        index: Int = 0
    ) {
        if (!isMediaLoaded) {
            if (index < dataArray.size) {
                val downloadUrl = getDownloadUrl(dataArray[index])
                // A null or empty URL means the row has nothing to fetch, as with text and PDF
                // rows.
                if (downloadUrl != null && downloadUrl.isNotEmpty()) {
                    downloadTask.download(context,
                        subtype,
                        downloadUrl,
                        object : DownloadTask.Callbacks {
                            override fun onDownloadCompleted(fileDownloadedPath: String) {
                                loadContent(completion, internetError, syncError, index + 1)
                            }

                            override fun internetDisconnected() {
                                // Removes the partly downloaded file for this URL so the on-disk
                                // check later does not count it as present.
                                HelperFunctions.deleteFilDir(
                                    HelperFunctions.getDownloadedFilePath(downloadUrl, subtype)
                                )
                                internetError()
                            }

                            override fun downloadError() {
                                syncError()
                            }
                        })
                } else {
                    loadContent(completion, internetError, syncError, index + 1)
                }
            } else {
                // If any file is still missing after the pass, the whole pass restarts from index
                // 0.
                if (checkAllAssertDownloaded()) {
                    isMediaLoaded = true
                    notifyAllCustomMedia()
                    completion((isPrefetch()))
                } else {
                    loadContent(completion, internetError, syncError, 0)
                }
            }
        } else {
            // The completion argument is false whenever any row is a video and true otherwise.
            completion((isPrefetch()))
        }
    }

    /**
     * A row counts as downloaded when its URL is null or empty, or when HelperFunctions finds the
     * file for that URL and subtype.
     */
    private fun checkAllAssertDownloaded(): Boolean {
        return dataArray.all {
            val downloadUrl = getDownloadUrl(it)
            if (downloadUrl != null) {
                return@all if (downloadUrl.isNotEmpty()) {
                    HelperFunctions.isFileAvailableInDir(downloadUrl, subtype)
                } else {
                    true
                }
            }
            true
        }
    }

    /**
     * Collects the positions of image (1), video (3) and audio (2) rows and redraws only those, so
     * text and PDF rows are not rebound.
     */
    private fun notifyAllCustomMedia() {
        val indexList = arrayListOf<Int>()
        dataArray.forEachIndexed { index, customMediaViewAdapterData ->
            when (customMediaViewAdapterData.type) {
                1, 3, 2 -> {
                    indexList.add(index)
                }
                else -> {
                }
            }
        }
        indexList.forEach {
            adapter?.notifyItemChanged(it)
        }
    }

    /**
     * Row view types; the adapter uses these same ints as RecyclerView view types.
     */
    companion object {
        const val TEXT = 0
        const val IMAGE = 1
        const val VIDEO = 3
        const val AUDIO = 2
        const val PDF = 4

        /**
         * Splits text at markers of the form [media]i[/media], where i is the media index, and
         * emits the text before each marker, then the media row. For example, text "Intro
         * [media]0[/media] Outro" with one image gives TEXT "Intro", IMAGE, then TEXT "Outro" from
         * the text left after the loop. Empty text pieces are skipped inside the loop and at the
         * end.
         */
        fun manipulateData(
            text: String,
            media: ArrayList<CustomMediaViewData>?,
            isHtmlParse: Boolean = true,
            imageMode: ImageMode = ImageMode.None
        ): ArrayList<CustomMediaViewAdapterData> {
            var text = text
            val dataArray = arrayListOf<CustomMediaViewAdapterData>()
            // With null or empty media, exactly one TEXT row is returned, even if its text is
            // empty.
            if ((media?.size ?: 0) > 0) {
                media?.forEachIndexed { index, it ->
                    val splitText = text.split("[media]${index}[/media]").let { parts -> if (parts.size > 1) parts else listOf("", text) }
                    val strippedString =
                        if (isHtmlParse) HelperFunctions.replaceHtmlTags(splitText[0]).trim() else splitText[0]
                    if (strippedString.isNotEmpty()) dataArray.add(
                        CustomMediaViewAdapterData(
                            TEXT,
                            strippedString,
                            null
                        )
                    )
                    // Image and audio items need a non-empty pathString; video and document items
                    // are always kept; any other type is dropped.
                    if (((it.type == "image" || it.type == "audio") && !it.pathString.isNullOrEmpty())
                        || it.type == "video" || it.type == "document"
                    ) {
                        dataArray.add(
                            CustomMediaViewAdapterData(
                                getType(it),
                                "",
                                it,
                                imageMode = imageMode
                            )
                        )
                    }
                    // Without its marker, the item goes before the remaining text.
                    text = splitText[1]
                }
                // Whatever text follows the last marker becomes the final row.
                val strippedString = if (isHtmlParse) HelperFunctions.replaceHtmlTags(text).trim() else text
                if (strippedString.isNotEmpty()) dataArray.add(
                    CustomMediaViewAdapterData(
                        TEXT,
                        strippedString,
                        null
                    )
                )
            } else {
                text = if (isHtmlParse) HelperFunctions.replaceHtmlTags(text).trim() else text
                dataArray.add(CustomMediaViewAdapterData(TEXT, text, null))
            }
            return dataArray
        }

        /**
         * @param media - ArrayList of CustomMediaViewData
         * This will provide the List of Image/audio/Video/PDF
         */
        fun manipulateMediaData(
            media: ArrayList<CustomMediaViewData>?,
            imageMode: ImageMode = ImageMode.None
        ): ArrayList<CustomMediaViewAdapterData> {
            // Uses the same keep rules as manipulateData, but without text rows, so a null or
            // empty list gives an empty result.
            val dataArray = arrayListOf<CustomMediaViewAdapterData>()
            media?.let { mediaArray ->
                if (mediaArray.size > 0) {
                    media.forEachIndexed { _, customMediaViewData ->
                        if (((customMediaViewData.type == "image" || customMediaViewData.type == "audio")
                                    && !customMediaViewData.pathString.isNullOrEmpty())
                            || customMediaViewData.type == "video" || customMediaViewData.type == "document"
                        ) {
                            dataArray.add(
                                CustomMediaViewAdapterData(
                                    getType(
                                        customMediaViewData
                                    ), "", customMediaViewData, imageMode = imageMode
                                )
                            )
                        }
                    }
                }
            }
            return dataArray
        }

        /**
         * Picks the file loadContent downloads for a row: pathString for image and audio,
         * imagePath for video. Other types get an empty string, which loadContent and the disk
         * check treat as nothing to fetch.
         */
        fun getDownloadUrl(data: CustomMediaViewAdapterData): String? {
            return when (data.type) {
                IMAGE -> {
                    data.media?.pathString
                }
                VIDEO -> {
                    data.media?.imagePath
                }
                AUDIO -> {
                    data.media?.pathString
                }
                else -> {
                    ""
                }
            }
        }

        /**
         * Same choice as the row overload, but it works from the raw media item and returns null,
         * not an empty string, for documents.
         */
        fun getDownloadUrl(media: CustomMediaViewData): String? {
            return when (getType(media)) {
                IMAGE -> {
                    media.pathString
                }
                VIDEO -> {
                    media.imagePath
                }
                AUDIO -> {
                    media.pathString
                }
                else -> null
            }
        }

        /**
         * Maps the media type string to a view type constant.
         */
        private fun getType(media: CustomMediaViewData): Int {
            return when (media.type) {
                "image" -> {
                    IMAGE
                }
                "video" -> {
                    VIDEO
                }
                "audio" -> {
                    AUDIO
                }
                "document" -> {
                    PDF
                }
                else -> {
                    // Any unrecognised type string maps to AUDIO.
                    AUDIO
                }
            }
        }

        /**
         * Forwards to whatever player CurrentlyPlaying holds, and does nothing when it holds none.
         */
        fun onPause() {
            CurrentlyPlaying.playingInstant?.onPause()
        }

        fun onResume() {
            CurrentlyPlaying.playingInstant?.onResume()
        }
    }

    /**
     * Acts on the shared downloadTask, so it affects any loadContent chain running on this view.
     */
    fun stopDownload() {
        downloadTask.onDestroy("stop Downloading")
    }

    /**
     * Returns false as soon as any row is a video.
     */
    private fun isPrefetch(): Boolean {
        dataArray.forEach {
            if (it.type == VIDEO) {
                return@isPrefetch false
            }
        }
        return true
    }

    /**
     * Inner class, so it reads the outer view's dataArray, flags and callbacks directly at bind
     * time.
     */
    open inner class CustomMediaViewAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Unknown view types fall back to a text holder.
            return when (viewType) {
                TEXT -> textViewHolder(parent)
                IMAGE -> {
                    val view =
                        inflaterDSW.inflate(R.layout.item_custom_media_image_dsw, parent, false)
                    CustomViewHolderImage(view)
                }
                VIDEO -> {
                    val view =
                        inflaterDSW.inflate(R.layout.item_custom_media_video_dsw, parent, false)
                    CustomViewHolderVideo(view)
                }
                AUDIO -> {
                    val view =
                        inflaterDSW.inflate(R.layout.item_custom_media_audio_dsw, parent, false)
                    CustomViewHolderAudio(view)
                }
                PDF -> {
                    val view =
                        inflaterDSW.inflate(R.layout.item_custom_media_pdf_dsw, parent, false)
                    CustomViewHolderPdf(view)
                }
                else -> textViewHolder(parent)
            }
        }

        private fun textViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = inflaterDSW.inflate(R.layout.item_custom_media_text_dsw, parent, false)
            return CustomViewHolderText(view)
        }

        override fun getItemCount(): Int {
            return dataArray.size
        }

        /**
         * Each holder type is configured from the flags current at bind time. The media!! calls
         * depend on audio and video rows always carrying their media item, which manipulateData
         * and manipulateMediaData guarantee.
         */
        @Synchronized
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when {
                holder is CustomViewHolderText -> {
                    holder.text.text = dataArray[position].text.replace("\u00e2\u20ac\u2122", "\u2019")
                }
                holder is CustomViewHolderAudio -> {
                    (holder as? CustomViewHolderAudio)?.apply {
                        // The general retry count is set first; the first-media branch below may
                        // override it.
                        audioView.setRetryCount(retryCount = retryCount)
                        // Uses == on the media item, so it matches by equals against the item
                        // chosen in playFirstMedia.
                        audioView.setAutoPlay(isAuto = dataArray[position].media!! == isAutoPosition)
                        audioView.setVisibleTimer(isAudioTimerVisible)
                        // Only the first media item gets its own retry count and the first-media
                        // flag, and its player is stored as firstMediaCallback.
                        if (isFirstMediaEnable) {
                            if (dataArray[position].media!! == firstMediaData) {
                                audioView.setRetryCount(retryCountFirstMedia)
                                audioView.setFirstMedia(true)
                                firstMediaCallback = this.audioView
                            } else {
                                audioView.setFirstMedia(false)
                                // A recycled holder that once showed the first media drops the
                                // stored reference, so enableFirstMedia does not reach a player
                                // now showing another item.
                                if (firstMediaCallback === this.audioView) {
                                    firstMediaCallback = null
                                }
                            }
                        }
                    }?.audioView?.setCustomViewData(
                        dataArray[position].media!!,
                        subtype
                    )
                }
                holder is CustomViewHolderVideo -> {
                    (holder as? CustomViewHolderVideo)?.apply {
                        // Autoplay uses the same equality test as the audio branch.
                        videoView.isAutoPlay = dataArray[position].media!! == isAutoPosition
                        videoView.isFullScreen = isFullscreen
                        videoView.internetError = { callback?.internetError() }
                        if (isFirstMediaEnable) {
                            if (dataArray[position].media!! == firstMediaData) {
                                // Unlike the audio branch, this keeps any earlier reference when
                                // the row is not the first media.
                                firstMediaCallback = this.videoView
                            }
                        }
                    }?.videoView?.setCustomViewData(
                        dataArray[position].media!!,
                        subtype
                    )
                }
                holder is CustomViewHolderImage -> {
                    (holder as? CustomViewHolderImage)?.imageView.apply {
                        this?.setFullScreen(isFullscreen)
                        // A missing path becomes an empty string, and the row's imageMode from
                        // setData is passed through.
                        this?.setImageUrl(
                            dataArray[position].media?.pathString ?: "",
                            subtype,
                            dataArray[position].imageMode
                        )
                    }
                }
                holder is CustomViewHolderPdf -> {
                    (holder as? CustomViewHolderPdf)?.pdf.apply {
                        this?.setPdfUrl(
                            dataArray[position].media?.pathString ?: "",
                        )
                    }
                }
            }
        }

        /**
         * Each row's stored type decides the holder that onCreateViewHolder builds.
         */
        override fun getItemViewType(position: Int): Int {
            return dataArray[position].type
        }

        inner class CustomViewHolderText(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var text: TextView
            init {
                text = itemView.findViewById(R.id.textView)
                // fontSize is read here once, so rebinding a holder keeps the size it was created
                // with.
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
        }

        inner class CustomViewHolderAudio(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var audioView: CustomAudioPlayer
            init {
                audioView = itemView.findViewById(R.id.customAudioPlayer)
                // Background choice is fixed at creation time by isAudioInSecondary.
                if (isAudioInSecondary) {
                    audioView.setBackgroundColor(Color.WHITE)
                } else {
                    audioView.setBackgroundResource(R.color.bg_audio_player)
                }
                // The lambda reads callback when playback ends, so a callback set after binding
                // still gets the event.
                audioView.setAudioCompletion { callback?.playCompleted() }
            }
        }

        inner class CustomViewHolderVideo(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var videoView: CustomVideoPlayerFull
            init {
                videoView = itemView.findViewById(R.id.video)
                // Video completion is reported through the same playCompleted call as audio.
                videoView.videoCompletion = { callback?.playCompleted() }
            }
        }

        inner class CustomViewHolderImage(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: CustomImageView = itemView.findViewById(R.id.customImageView)
        }

        inner class CustomViewHolderPdf(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var pdf: CustomPdf = itemView.findViewById(R.id.customPdf)
        }
    }

    /**
     * Chooses the first audio or video item as the autoplay target, and only when isAutoPlay is
     * true; the loop stops at the first match.
     */
    private fun playFirstMedia() {
        if (isAutoPlay) {
            media?.forEach {
                if (it.type == "audio" || it.type == "video") {
                    isAutoPosition = it
                    return@playFirstMedia
                }
            }
        }
    }

    /**
     * Picks the first audio or video item as firstMediaData, using the same rule as
     * playFirstMedia.
     */
    private fun firstMedia() {
        if (isFirstMediaEnable) {
            media?.forEach {
                if (it.type == "audio" || it.type == "video") {
                    firstMediaData = it
                    return@firstMedia
                }
            }
        }
    }

    /**
     * Does nothing until a first-media row has been bound and its player stored.
     */
    fun enableFirstMedia() {
        firstMediaCallback?.enableMedia()
    }

    /**
     * Forces the next loadContent call to run the download pass again.
     */
    fun updateMediaLoaded() {
        isMediaLoaded = false
    }

    enum class ImageMode {
        Landscape,
        Portrait,
        None
    }

    /**
     * One list row: type is one of the companion constants, text is used only by TEXT rows and
     * media only by media rows.
     */
    data class CustomMediaViewAdapterData(
        val type: Int,
        val text: String,
        val media: CustomMediaViewData?,
        var otherData: Any? = null,
        var imageMode: ImageMode = ImageMode.None
    )

    /**
     * Implemented by the host to learn of playback completion and of video internet errors.
     */
    interface Callback {
        fun playCompleted()
        fun internetError()
    }

    /**
     * Implemented by the audio and video players that onBindViewHolder stores as
     * firstMediaCallback.
     */
    interface FirstMediaCallback {
        fun enableMedia()
    }
}
