package com.veldazo.ls.lib.features.dashboard.viewModel

import androidx.lifecycle.ViewModel

/** First compiling form; the dashboard area replaces it. */
class ProgressViewModel : ViewModel()
