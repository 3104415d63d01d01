package com.veldazo.dsw.tableofcontent.Model

/** A lesson of the table of contents; [status] is 0 not started, 1 in progress, 2 completed. */
class Lessons(
    val lessonId: String? = null,
    val title: String? = null,
    val status: Int? = null,
    val url: String? = null,
    val activityCount: Int = 0,
    val activities: List<Activities> = emptyList()
)
