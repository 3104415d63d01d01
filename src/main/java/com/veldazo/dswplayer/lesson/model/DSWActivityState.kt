package com.veldazo.dswplayer.lesson.model

/** Place of one activity in the lesson as the jump popup and the end-of-lesson screens show it. */
class DSWActivityState(
    var activityNumber: String?,
    var activityIndex: Int,
    var active: Boolean,
    var completed: Boolean
)
