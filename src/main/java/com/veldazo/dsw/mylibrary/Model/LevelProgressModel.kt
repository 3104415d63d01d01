package com.veldazo.dsw.mylibrary.Model

/** The student's progress per level, as the server returns it. */
class LevelProgressModel(val levels: List<Level>) {
    class Level(val id: Int, val progress: Int, val reviewMode: Int)
}
