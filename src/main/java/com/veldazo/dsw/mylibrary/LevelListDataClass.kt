package com.veldazo.dsw.mylibrary

/** One row of the level list. */
data class LevelListDataClass(
    val levelId: Int,
    val progress: Int,
    val reviewMode: Int,
    val enabled: Boolean
)
