package com.veldazo.ls.lib.features.dashboard.fragments.entities

/**
 * How many Complementary and Social Club classes the student can still book in the current level.
 */
data class CountResponseModel(val availableCCorSCPerLevel: Int = 0)
