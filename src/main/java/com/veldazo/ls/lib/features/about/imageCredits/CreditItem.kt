package com.veldazo.ls.lib.features.about.imageCredits

import android.os.Parcel
import android.os.Parcelable

/** The image credits of one part of a level ("Core", "Assessment", "Workbook"), one line each. */
data class CreditItem(
    val name: String?,
    val credits: List<String>?
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.createStringArrayList())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeStringList(credits)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CreditItem> {
        override fun createFromParcel(parcel: Parcel): CreditItem = CreditItem(parcel)

        override fun newArray(size: Int): Array<CreditItem?> = arrayOfNulls(size)
    }
}
