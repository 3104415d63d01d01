package com.veldazo.ls.lib.features.dashboard.viewModel

/**
 * Unit circles of the current level: unit numbers, their status, whether the level's checkpoint is
 * the current step, and the lesson percentages of the current unit.
 */
data class UnitsProgressBar(
    val units: List<Int>,
    val completedUnits: List<UnitProgressStatus>,
    val isCheckpoint: Boolean,
    val lessons: List<Int>
)
