package com.veldazo.ls.lib.features.myLastEncounter

import android.os.Parcel
import android.os.Parcelable

/**
 * One finished encounter: score (null when not scored), unit, display time ("hh:mm a.m.") and date
 * ("MMM d, yyyy"), teacher, feedback, result text ("Continue", "Repeat", "No Show", "Technology"),
 * completion time in ms (for ordering), level and the unit's id.
 */
data class MyLastEncounterData(
    val percentage: Int?,
    val unit: Int,
    val time: String,
    val date: String,
    val teacherName: String,
    val feedback: String,
    val statusText: String,
    val milliSecond: Long,
    val level: Int,
    val unitId: String
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(percentage)
        dest.writeInt(unit)
        dest.writeString(time)
        dest.writeString(date)
        dest.writeString(teacherName)
        dest.writeString(feedback)
        dest.writeString(statusText)
        dest.writeLong(milliSecond)
        dest.writeInt(level)
        dest.writeString(unitId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MyLastEncounterData> {
        override fun createFromParcel(source: Parcel) = MyLastEncounterData(
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readInt(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readLong(),
            source.readInt(),
            source.readString() ?: ""
        )

        override fun newArray(size: Int): Array<MyLastEncounterData?> = arrayOfNulls(size)
    }
}
