/*
 * Holds one short-answer entry (typed text, id, position, question and a state string) so it can
 * be passed between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.veldazo.dswplayer.interactions.shortAnswers.model

import android.os.Parcel
import android.os.Parcelable

data class ShortAnswerDataModel(
    var editTextValue: String? = null,
    var id: Int? = 0,
    var position: Int? = 0,
    var question: String? = null,
    var state: String = ""
) : Parcelable {
    /**
     * Reads must match the write order. The forced read of state is sound because state is a
     * non-null String when written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(editTextValue)
        // writeValue is used for the nullable Ints so a null id or position survives the round
        // trip.
        parcel.writeValue(id)
        parcel.writeValue(position)
        parcel.writeString(question)
        parcel.writeString(state)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShortAnswerDataModel> {
        override fun createFromParcel(parcel: Parcel): ShortAnswerDataModel {
            return ShortAnswerDataModel(parcel)
        }

        override fun newArray(size: Int): Array<ShortAnswerDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
