package com.veldazo.ls.lib.features.dashboard.viewModel

/** State of the next-step widget on the home tab. */
enum class WidgetView {
    /** No next step to open (membership students, nothing left, course or trial ended). */
    DISABLED,
    /** A next step exists but may not be started yet. */
    ENABLED_LOCK,
    ENABLED
}
