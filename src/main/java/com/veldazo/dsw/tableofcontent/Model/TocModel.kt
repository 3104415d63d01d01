package com.veldazo.dsw.tableofcontent.Model

/** A level's table of contents as the server returns it. */
class TocModel(
    val levelCompletionPercentage: Int = 0,
    val isReviewMode: Boolean = false,
    val showContinueButton: Boolean = false,
    val units: List<TocUnit> = emptyList()
)
