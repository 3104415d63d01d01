package com.veldazo.ls.lib.features.learningGoals

/**
 * A skill of the learning goals (key sent to the server, name shown): goals completed and in total,
 * the number left after the level filter, whether it is the skill shown, and whether key goals are
 * configured for it.
 */
class StudentSkill(
    val key: String,
    val name: String,
    var completed: Int = 0,
    var total: Int = 0,
    var totalGoalsFiltered: Int = 0,
    var selected: Boolean = false,
    val isKeyGoalConfigure: Boolean = false
)
