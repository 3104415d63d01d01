package com.veldazo.ls.lib.features.dashboard.fragments

/**
 * One booked class. bookMode 1 is a standby booking; classUnit is the unit number (or text) the
 * class covers, if any.
 */
data class ClassDetailsResponseItem(
    val classTypeName: String = "",
    val classId: String = "",
    val refClassId: String? = null,
    val startDate: String? = null,
    val isOnline: Boolean = false,
    val bookMode: Int? = null,
    val cancelAvailable: Boolean? = null,
    val description: String? = null,
    val classUnit: String? = null,
    val centerName: String? = null
)
