/*
 * Three states of a unit's progress.
 */
package com.veldazo.ls.lib.features.dashboard.viewModel

enum class UnitProgressStatus {
    COMPLETED, IN_PROGRESS, NOT_STARTED
}
