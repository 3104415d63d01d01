package com.veldazo.sdk.interaction.fillIn.viewModel

/** INSTANT: Check reveals the answers; DELAYED: answers are validated on Next without a reveal. */
enum class InteractionType {
    INSTANT,
    DELAYED
}
