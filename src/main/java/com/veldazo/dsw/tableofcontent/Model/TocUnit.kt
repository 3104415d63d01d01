package com.veldazo.dsw.tableofcontent.Model

/** A unit of a level with its lessons. */
class TocUnit(
    val unitId: String? = null,
    val title: String? = null,
    val lessons: List<Lessons> = emptyList()
)
