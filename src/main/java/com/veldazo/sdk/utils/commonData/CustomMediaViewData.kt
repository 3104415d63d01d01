/*
 * A medium that can travel both as a Parcelable and as a Serializable. writeToParcel writes type,
 * pathString and imagePath, then the two lists, and the parcel constructor must read them back in
 * that same order. A null list survives the round trip: writeTypedList writes a marker for null,
 * and createTypedArrayList turns it back into null. VideoPath and Caption follow the same pattern
 * with two strings each.
 */
package com.veldazo.sdk.utils.commonData

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * One medium of a content text: an image, audio or document ([pathString]) or a video (its
 * renditions in [pathArray], the preview [imagePath] and the captions in [captionPath]).
 * Read from the content JSON by CustomMediaTypeAdapter.
 */
data class CustomMediaViewData(
    var type: String? = null,
    var pathString: String? = null,
    var imagePath: String? = null,
    var pathArray: List<VideoPath>? = null,
    var captionPath: List<Caption>? = null
) : Parcelable, Serializable {

    /**
     * Parcelled as aspectRatio then sourcePath.
     */
    data class VideoPath(var aspectRatio: String? = null, var sourcePath: String? = null) : Parcelable, Serializable {
        constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(aspectRatio)
            parcel.writeString(sourcePath)
        }

        override fun describeContents() = 0

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Parcel looks
         * up.
         */
        companion object CREATOR : Parcelable.Creator<VideoPath> {
            override fun createFromParcel(parcel: Parcel) = VideoPath(parcel)
            override fun newArray(size: Int): Array<VideoPath?> = arrayOfNulls(size)
        }
    }

    /**
     * Parcelled as path then language.
     */
    data class Caption(var path: String? = null, var language: String? = null) : Parcelable, Serializable {
        constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeString(language)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Caption> {
            override fun createFromParcel(parcel: Parcel) = Caption(parcel)
            override fun newArray(size: Int): Array<Caption?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other mixes up the fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(VideoPath.CREATOR),
        parcel.createTypedArrayList(Caption.CREATOR)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(pathString)
        parcel.writeString(imagePath)
        parcel.writeTypedList(pathArray)
        parcel.writeTypedList(captionPath)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CustomMediaViewData> {
        override fun createFromParcel(parcel: Parcel) = CustomMediaViewData(parcel)
        override fun newArray(size: Int): Array<CustomMediaViewData?> = arrayOfNulls(size)
    }
}
