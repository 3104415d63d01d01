package com.veldazo.ls.lib.features.learningGoals

import com.google.gson.annotations.SerializedName

/**
 * One learning goal as the server sends it in studentGoals[]: its name, whether the student has
 * reached it, and the levels it belongs to ("L3"), each flagged when it is a key goal there.
 */
class StudentGoal(
    val goalName: String = "",
    val completed: Boolean = false,
    @SerializedName("levels") private val goalLevels: List<GoalLevel> = emptyList()
) {
    class GoalLevel(val level: String = "", val isKeyGoal: Boolean = false)

    /** (level number, is key goal) for each level of the goal. */
    val levels: List<Pair<Int, Boolean>>
        get() = goalLevels.map { it.level.replace("L", "").toInt() to it.isKeyGoal }
}
