package com.veldazo.dswplayer.lesson.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The lesson content types are read from the lesson JSON with Gson and handed to the interaction
 * fragments in a Bundle. They travel through a Parcel in the same JSON form they were read from,
 * so nested lists and the untyped answers keep their shape.
 */
abstract class JsonParcelable : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(parcelGson.toJson(this))
    }

    companion object {
        private val parcelGson = Gson()

        inline fun <reified T> creator(): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T = fromJson(source.readString(), T::class.java)
            override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(T::class.java, size) as Array<T?>
        }

        fun <T> fromJson(json: String?, type: Class<T>): T = parcelGson.fromJson(json, type)
    }
}
