package com.veldazo.dsw.tableofcontent.Model

import com.google.gson.annotations.SerializedName

/** An activity of a lesson: its place in the lesson and the student's state of it. */
class Activities(
    val activitySequence: Int = 0,
    @SerializedName("isLastActivityInLevel") private val lastActivityInLevel: Boolean = false,
    @SerializedName("isLastActivityInLesson") private val lastActivityInLesson: Boolean = false,
    @SerializedName("isCompleted") private val completed: Boolean = false
) {
    /** The activity the student goes on with in this level. */
    fun isLastActivityInLevel(): Boolean = lastActivityInLevel

    fun isLastActivityInLesson(): Boolean = lastActivityInLesson

    fun isCompleted(): Boolean = completed
}
