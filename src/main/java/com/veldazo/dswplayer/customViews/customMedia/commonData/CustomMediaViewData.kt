package com.veldazo.dswplayer.customViews.customMedia.commonData

import com.veldazo.dswplayer.lesson.model.JsonParcelable

/** A media item of the lesson content: "image", "audio", "video" or "document". */
data class CustomMediaViewData(
    var type: String? = null,
    var pathString: String? = null,
    /** The poster image of a video. */
    var imagePath: String? = null,
    /** The streams of a video, one per size. */
    var pathArray: ArrayList<VideoPath>? = null,
    var captionPath: ArrayList<Caption>? = null
) : JsonParcelable() {

    data class VideoPath(var aspectRatio: String? = null, var sourcePath: String? = null)

    data class Caption(var path: String? = null, var language: String? = null)

    companion object {
        @JvmField val CREATOR = creator<CustomMediaViewData>()
    }
}
