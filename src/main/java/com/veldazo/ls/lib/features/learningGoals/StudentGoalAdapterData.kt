package com.veldazo.ls.lib.features.learningGoals

/**
 * What the goals list shows: the student's level range, the levels picked in the filter, the
 * key-goal switch, and the goals left after filtering.
 */
class StudentGoalAdapterData {
    var startLevel: Int = 1
    var endLevel: Int = 1
    var selectedLevels: ArrayList<Int> = arrayListOf()
    var isKeyGoal: Boolean = false
    var studentGoals: ArrayList<StudentGoal> = arrayListOf()
}
