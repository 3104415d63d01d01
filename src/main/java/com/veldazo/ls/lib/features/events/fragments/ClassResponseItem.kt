package com.veldazo.ls.lib.features.events.fragments

import com.google.gson.annotations.SerializedName

/**
 * One class open for booking. isBooked tells whether the student holds a seat in it (bookMode 1 =
 * standby); availableSeats is what is left of its capacity.
 */
data class ClassResponseItem(
    val classId: String = "",
    val refClassId: String? = null,
    val classTypeName: String = "",
    val startDate: String? = null,
    val dateTime: String? = null,
    val unitNumber: Number? = null,
    @SerializedName("isOnline") private val online: Boolean? = null,
    val description: String? = null,
    val centerName: String? = null,
    val isBooked: Boolean = false,
    val bookMode: Int? = null,
    val cancelAvailable: Boolean? = null,
    val availableSeats: Int? = null
) {
    fun isOnline(): Boolean? = online
}
