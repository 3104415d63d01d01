/*
 * Shows a block of text with embedded media as a vertical list, one row per text segment, image,
 * audio, video or PDF. setData splits the text at numbered media markers with manipulateData,
 * builds a fresh adapter and picks which audio or video item autoplays or counts as the first
 * media. loadContent then downloads each asset one item at a time, checks that every file is on
 * disk, and only then rebinds the media rows and reports whether the content has no video. The
 * adapter reads the shared dataArray and the option fields on every bind, so options should be set
 * before setData or before rows are rebound.
 */
package com.veldazo.sdk.customView.customMedia

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.customMedia.components.CustomAudioPlayer
import com.veldazo.sdk.customView.customMedia.components.CustomImageView
import com.veldazo.sdk.customView.customMedia.components.CustomPdf
import com.veldazo.sdk.customView.customMedia.components.CustomVideoPlayerFull
import com.veldazo.sdk.https.DownloadTask
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.HelperFunctions.Companion.setHtml
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/**
 * Nested scrolling is off and the size is fixed, so the list expects to sit inside another
 * scrolling container.
 */
open class BaseGenericView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    /**
     * Holds the media entry that should autoplay. Each audio or video row compares its own media
     * with this value using ==.
     */
    var isAutoPosition: CustomMediaViewData? = null
    /**
     * The property setters get JVM names ending in "Property" so they don't clash with the
     * explicit setX(value) methods below, which have the same JVM signature.
     */
    @set:JvmName("setCompletionNeedProperty")
    var isCompletionNeed = false
    var isAutoPlay = false
    @set:JvmName("setRetryCountProperty")
    var retryCount = 0
    @set:JvmName("setFullscreenProperty")
    var isFullscreen = true
    /**
     * This is the raw media list from setData. Its positions are the numbers used in the
     * [media]N[/media] markers.
     */
    protected var media: ArrayList<CustomMediaViewData>? = null
    @set:JvmName("setTextRemediationViewProperty")
    var isTextRemediationView = false
    @set:JvmName("setCallbackProperty")
    var callback: Callback? = null
    protected var subtype = ""
    /**
     * One DownloadTask serves every loadContent pass, and stopDownload cancels through this same
     * instance.
     */
    private val downloadTask = DownloadTask()


    protected val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    init {
        isNestedScrollingEnabled = false
        setHasFixedSize(true)
    }

    /**
     * Stores the text last passed to setData.
     */
    private var text: String = ""
    @set:JvmName("setAudioTimerVisibleProperty")
    var isAudioTimerVisible = true
    @set:JvmName("setFontSizeProperty")
    var fontSize = 20f
    @set:JvmName("setImageTabFullScreenProperty")
    var isImageTabFullScreen = false
    /**
     * Set to true only after a loadContent pass finds every asset on disk. Later calls then
     * complete at once until updateMediaLoaded clears it. setData does not reset it.
     */
    private var isMediaLoaded = false
    @set:JvmName("setFirstMediaEnableProperty")
    var isFirstMediaEnable = false
    // The screens set these options in the setter-call form.
    fun setCompletionNeed(value: Boolean) {
        isCompletionNeed = value
    }

    fun setRetryCount(value: Int) {
        retryCount = value
    }

    fun setFullscreen(value: Boolean) {
        isFullscreen = value
    }

    fun setTextRemediationView(value: Boolean) {
        isTextRemediationView = value
    }

    fun setCallback(value: Callback?) {
        callback = value
    }

    fun setAudioTimerVisible(value: Boolean) {
        isAudioTimerVisible = value
    }

    fun setFontSize(value: Float) {
        fontSize = value
    }

    fun setImageTabFullScreen(value: Boolean) {
        isImageTabFullScreen = value
    }

    fun setFirstMediaEnable(value: Boolean) {
        isFirstMediaEnable = value
    }

    /**
     * Sets the value read by onBindViewHolder for the first-media audio or video row, which is
     * declared further down. The default is -1.
     */
    fun setRetryCountFirstMedia(value: Int) {
        retryCountFirstMedia = value
    }

    /**
     * Each call builds a new adapter and layout manager. isAutoPlay and isFirstMediaEnable must
     * already be set, because playFirstMedia and firstMedia read them here, before dataArray is
     * rebuilt and the adapter is notified.
     */
    fun setData(text: String, media: ArrayList<CustomMediaViewData>?, subtype: String) {
        customAdapter = CustomMediaViewAdapter()
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = customAdapter
        this.text = text
        this.media = media
        this.subtype = subtype
        playFirstMedia()
        firstMedia()
        dataArray = manipulateData(text, media)
        customAdapter?.notifyDataSetChanged()
    }

    // Public interface functions
    fun loadContent(
        completion: (Boolean) -> Unit,
        internetError: () -> Unit,
        syncError: () -> Unit,
        index: Int = 0
    ) {
        // Walks dataArray recursively, one index per step, and the next download starts only from
        // the previous one's completion callback. Items with no download URL are skipped. Example:
        // [TEXT, IMAGE, VIDEO] skips index 0, downloads the image's pathString, then the video's
        // imagePath, then reaches the else branch at index 3.
        if (!isMediaLoaded) {
            if (index < dataArray.size) {
                println("index: " + index + "  getDownloadUrl(dataArray[index] "+getDownloadUrl(dataArray[index]))
                getDownloadUrl(dataArray[index])?.let {
                    downloadTask.download(context, subtype,
                        it, object : DownloadTask.Callbacks {
                            override fun onDownloadCompleted(fileDownloadedPath: String) {
                                println("index: onDownloadCompleted "+fileDownloadedPath)
                                loadContent(completion, internetError, syncError, index + 1)
                            }

                            // Deletes the partially downloaded file for this URL before reporting,
                            // so a later retry starts clean. On downloadError, nothing is deleted
                            // and the walk stops.
                            override fun internetDisconnected() {
                                HelperFunctions.deleteFilDir(
                                    HelperFunctions.getDownloadedFilePath(
                                        it,
                                        subtype
                                    )
                                )
                                internetError()
                            }

                            override fun downloadError() {
                                syncError()
                            }
                        })
                } ?: run {
                    println("index: $index")
                    loadContent(completion, internetError, syncError, index + 1)
                }
            } else {
                // If dataArray is still empty, for example when setData was never called, this
                // check passes, the content is marked loaded and completion(true) is called.
                if (checkAllAssertDownloaded()) {
                    isMediaLoaded = true
                    notifyAllCustomMedia()
                    completion(isPrefetch())
                } else {
                    // When any file is missing, the whole pass restarts from index 0 with the
                    // default argument.
                    loadContent(completion, internetError, syncError)
                }
            }
        } else {
            // Already loaded, so nothing is downloaded again and the caller gets the same prefetch
            // flag.
            completion(isPrefetch())
        }

    }

    /**
     * Looks up each downloadable item by URL and subtype in the local store. Text and PDF items
     * have no URL and are ignored, so the check returns false only if an audio, image or video
     * file is absent.
     */
    private fun checkAllAssertDownloaded(): Boolean {
        for (item in dataArray) {
            val filePath = getDownloadUrl(item)
            filePath?.let {
                if (!HelperFunctions.isFileAvailableInDir(it, subtype)) return false
            }
        }
        return true
    }

    /**
     * Rebinds only image, video and audio rows so they pick up the downloaded files. Text and PDF
     * rows are left untouched.
     */
    private fun notifyAllCustomMedia() {
        val listMedia: ArrayList<Int> = ArrayList()
        dataArray.forEachIndexed { index, manipulateData ->
            if (manipulateData.type == IMAGE || manipulateData.type == VIDEO || manipulateData.type == AUDIO) {
                listMedia.add(index)
            }
        }
        listMedia.forEach {
            adapter?.notifyItemChanged(it)
        }

    }

    /**
     * Cancels through the shared downloadTask. It does not clear isMediaLoaded.
     */
    fun stopDownload() {
        downloadTask.onDestroy("stop Downloading")
    }


    /**
     * Returns true only when no row is a VIDEO. A list of [TEXT, AUDIO] gives true, and adding one
     * VIDEO makes it false.
     */
    private fun isPrefetch(): Boolean {
        dataArray.forEach {
            if (it.type == VIDEO) {
                return false
            }
        }
        return true
    }

    /**
     * Picks the first entry whose type string is exactly "audio" or "video". Other type strings
     * never autoplay, even though getType shows them as audio rows.
     */
    private fun playFirstMedia() {
        if (isAutoPlay) {
            media?.forEach {
                if (it.type == "audio" || it.type == "video") {
                    isAutoPosition = it
                    return
                }
            }
        }
    }

    protected var customAdapter: CustomMediaViewAdapter? = null

    /**
     * Points at the audio or video player currently bound to firstMediaData. It stays null until
     * that row is bound.
     */
    private var firstMediaCallback: FirstMediaCallback? = null

    interface FirstMediaCallback {
        fun enableMedia()
    }

    private var firstMediaData: CustomMediaViewData? = null
    @set:JvmName("setRetryCountFirstMediaProperty")
    var retryCountFirstMedia = -1
    /**
     * Does nothing if the first-media row has not been bound yet.
     */
    fun enableFirstMedia() {
        firstMediaCallback?.enableMedia()
    }

    fun updateMediaLoaded() {
        isMediaLoaded = false
    }

    /**
     * Uses the same first-audio-or-video rule as playFirstMedia, but is gated by
     * isFirstMediaEnable instead of isAutoPlay.
     */
    private fun firstMedia() {
        if (isFirstMediaEnable) {
            media?.forEach {
                if (it.type == "audio" || it.type == "video") {
                    firstMediaData = it
                    return
                }
            }
        }
    }

    open inner class CustomMediaViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                TEXT -> {
                    textViewHolder(parent)
                }

                IMAGE -> {
                    val view =
                        inflater.inflate(R.layout.item_custom_media_image, parent, false)
                    CustomViewHolderImage(view)
                }

                AUDIO -> {
                    val view =
                        inflater.inflate(R.layout.item_custom_media_audio, parent, false)
                    CustomViewHolderAudio(view)
                }

                VIDEO -> {
                    val view =
                        inflater.inflate(R.layout.item_custom_media_video, parent, false)
                    CustomViewHolderVideo(view)
                }

                PDF -> {
                    val view =
                        inflater.inflate(R.layout.item_custom_media_pdf, parent, false)
                    CustomViewHolderPdf(view)
                }

                else -> {
                    textViewHolder(parent)
                }
            }
        }

        /**
         * The remediation flag is read when the holder is created, so changing it later affects
         * only newly created text rows.
         */
        private fun textViewHolder(parent: ViewGroup): CustomViewHolderText {
            val view = inflater.inflate(
                if (!isTextRemediationView) R.layout.item_custom_media_text else R.layout.item_custom_media_remediation_text,
                parent,
                false
            )
            return CustomViewHolderText(view)
        }

        override fun getItemCount(): Int {
            return dataArray.size
        }

        /**
         * Media rows dereference media with !!, which relies on manipulateData setting media for
         * every non-TEXT item.
         */
        @Synchronized
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is CustomViewHolderText -> {
                    holder.text.text = dataArray[position].text
                }

                is CustomViewHolderAudio -> {
                    holder.audioView.setRetryCount(retryCount)
                    holder.audioView.setAutoPlay(dataArray[position].media!! == isAutoPosition)
                    holder.audioView.setVisibleTimer(isAudioTimerVisible)
                    // The first-media row's retry count replaces the general retryCount set just
                    // above.
                    if (isFirstMediaEnable && dataArray[position].media!! == firstMediaData) {
                        holder.audioView.setRetryCount(retryCountFirstMedia)
                        holder.audioView.setFirstMedia(true)
                        firstMediaCallback = holder.audioView
                    } else {
                        holder.audioView.setFirstMedia(false)
                        // A recycled player that now shows a different item gives up the
                        // first-media role, so enableFirstMedia cannot reach the wrong row.
                        if (firstMediaCallback === holder.audioView) firstMediaCallback = null
                    }
                    holder.audioView.setCustomViewData(dataArray[position].media!!, subtype)
                }

                is CustomViewHolderVideo -> {
                    holder.videoView.retryCount = retryCount
                    holder.videoView.isAutoPlay = dataArray[position].media!! == isAutoPosition
                    holder.videoView.isFullScreen = isFullscreen
                    holder.videoView.internetError = { callback?.internetError() }
                    if (isFirstMediaEnable && dataArray[position].media!! == firstMediaData) {
                        holder.videoView.retryCount = retryCountFirstMedia
                        holder.videoView.isFirstMedia = true
                        firstMediaCallback = holder.videoView
                    }
                    holder.videoView.setCustomViewData(dataArray[position].media!!, subtype)

                }

                is CustomViewHolderImage -> {
                    holder.imageView.isFullScreen = isFullscreen
                    holder.imageView.isShowTapFullScreen = isImageTabFullScreen
                    // A missing media or pathString is passed on as an empty URL instead of null.
                    holder.imageView.setImageUrl(dataArray[position].media?.pathString?:"",subtype)
                }

                is CustomViewHolderPdf -> {
                    holder.pdf.pdfUrl = dataArray[position].media?.pathString?:""
                }

            }
        }

        /**
         * Returns one of the TEXT to PDF constants stored in the item, which onCreateViewHolder
         * maps to a layout. Any unknown value falls back to a text row.
         */
        override fun getItemViewType(position: Int): Int {
            return dataArray[position].type
        }

        inner class CustomViewHolderText(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var text: TextView = itemView.findViewById(R.id.textView)
            /**
             * The font size is applied once at creation, so a later setFontSize reaches only new
             * holders.
             */
            init {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
        }

        inner class CustomViewHolderAudio(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var audioView: CustomAudioPlayer = itemView.findViewById(R.id.customAudioPlayer)
            init {
                // The completion lambda reads isCompletionNeed when playback ends, not when it is
                // registered, so changes made after binding still apply.
                audioView.setAudioCompletion {
                    if (isCompletionNeed)
                        callback?.playCompleted()
                }
            }
        }

        inner class CustomViewHolderVideo(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var videoView: CustomVideoPlayerFull = itemView.findViewById(R.id.video)
            init {
                videoView.videoCompletion = {
                    if (isCompletionNeed)
                        callback?.playCompleted()
                }
            }
        }

        inner class CustomViewHolderImage(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: CustomImageView = itemView.findViewById(R.id.customImageView)
        }

        inner class CustomViewHolderPdf(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var pdf: CustomPdf = itemView.findViewById(R.id.customPdf)
        }
    }

    interface Callback {
        fun internetError()
        fun playCompleted()
    }

    /**
     * Row type codes, used both as RecyclerView view types and as the type field in
     * CustomMediaViewAdapterData.
     */
    companion object {
        const val TEXT = 0
        const val IMAGE = 1
        const val AUDIO = 2
        const val VIDEO = 3
        const val PDF = 4

        // Splits the text at the "[media]<index>[/media]" markers into alternating text and media items
         fun manipulateData(text: String, media: ArrayList<CustomMediaViewData>?, isHtmlParse: Boolean = true): ArrayList<CustomMediaViewAdapterData> {
             var text1 = text
        val arrayData = ArrayList<CustomMediaViewAdapterData>()
        media?.also {
            if (it.size > 0) {
                for (index in it.indices) {
                    // The marker for the current index is searched only in the text left after the
                    // previous marker. Markers therefore have to appear in index order. If a
                    // marker is missing, the result becomes ["", text1], which adds the media item
                    // with no text before it. Example: "Hi [media]0[/media] bye" with one media
                    // gives TEXT "Hi", the media row, then TEXT "bye".
                    val arrString = text1.split("[media]${index}[/media]").let { parts -> if (parts.size > 1) parts else listOf("", text1) }
                    val textL = if (isHtmlParse) arrString[0].setHtml().trim() else arrString[0]
                    if (textL.isNotEmpty())
                        arrayData.add(
                            CustomMediaViewAdapterData(
                            TEXT,
                            textL,
                            null
                        )
                        )


                    val type = getType(it[index])

                    arrayData.add(
                        CustomMediaViewAdapterData(
                            type,
                            "",
                            it[index]
                        )
                    )
                    // Only the part after the first occurrence, up to any repeat of the same
                    // marker, carries on to the next index.
                    text1 = arrString[1]
                }
                val textL = if (isHtmlParse) text1.setHtml().trim() else text1
                if (textL.isNotEmpty())
                    arrayData.add(
                        CustomMediaViewAdapterData(
                        TEXT,
                        textL,
                        null
                    )
                    )
            } else {
                // With an empty or null media list the whole text becomes a single TEXT item, and
                // it is added even when empty. In the media branch above, empty segments are
                // dropped.
                text1 = if (isHtmlParse) text1.setHtml().trim() else text1

                arrayData.add(
                    CustomMediaViewAdapterData(
                    TEXT,
                    text1,
                    null
                )
                )
            }
        } ?: run {
            text1 = if (isHtmlParse) text1.setHtml().trim() else text1

            arrayData.add(
                CustomMediaViewAdapterData(
                TEXT,
                text1,
                null
            )
            )
        }
        return arrayData
    }

        /**
         * Any type string other than image, video or document is treated as AUDIO.
         */
        private fun getType(it: CustomMediaViewData): Int {
            return when (it.type) {
                "image" -> {
                    IMAGE
                }

                "video" -> {
                    VIDEO
                }

                "audio" -> {
                    AUDIO
                }

                "document"->{
                    PDF
                }

                else -> AUDIO
            }
        }

        /**
         * Forwards to whatever CurrentlyPlaying holds, and does nothing when no player is
         * registered.
         */
        fun onResume() {
            CurrentlyPlaying.getPlayingInstant()?.onResume()
        }

        fun onPause() {
            CurrentlyPlaying.getPlayingInstant()?.onPause()
        }

        /**
         * Audio and image download their pathString, while video downloads imagePath. PDF and text
         * rows return null, so loadContent never downloads them.
         */
        fun getDownloadUrl(it: CustomMediaViewAdapterData): String? {
            return when (it.type) {
                AUDIO -> it.media?.pathString
                IMAGE -> it.media?.pathString
                VIDEO -> it.media?.imagePath
                else -> null
            }
        }
        /**
         * Gives the same mapping for raw media entries, so unknown type strings resolve to
         * pathString through the AUDIO fallback.
         */
        fun getDownloadUrl(it: CustomMediaViewData): String? {
            return when (getType(it)) {
                AUDIO -> it.pathString
                IMAGE -> it.pathString
                VIDEO -> it.imagePath
                else -> null
            }
        }
    }

    /**
     * text is filled only for TEXT rows, and media only for media rows. otherData is not read
     * anywhere in this class.
     */
    data class CustomMediaViewAdapterData(
        val type: Int,
        val text: String,
        val media: CustomMediaViewData?,
        var otherData: Any? = null
    )

    /**
     * Starts empty and is replaced wholesale on each setData. The adapter, loadContent and
     * isPrefetch all read this same list.
     */
    protected var dataArray = ArrayList<CustomMediaViewAdapterData>()

}
