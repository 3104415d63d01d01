package com.veldazo.ls.lib.features.dashboard.viewModel

import androidx.lifecycle.ViewModel

/**
 * View model slot of the booked-class screen (BookedClassFragment declares it; the screen keeps its
 * state in the fragment itself).
 */
class BookingViewModel : ViewModel()
