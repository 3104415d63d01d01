package com.veldazo.ls.lib.features.dashboard.viewModel

/**
 * What the home tab's next-step widget shows. [type] is the server's step type ("Activity",
 * "Quiz", "Workbook", "Checkpoint", "Remediation", "Encounter"); [lesson], [unit] and [level] are
 * display values.
 */
data class NextStepWidget(
    val widget: WidgetView,
    val nextInfo: String,
    val type: String,
    val lesson: String,
    val unit: String,
    val level: String,
    private val membershipStudent: Boolean = false,
    private val digital: Boolean = false
) {
    fun isMembershipStudent(): Boolean = membershipStudent

    fun isDigital(): Boolean = digital
}
