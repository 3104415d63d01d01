package com.veldazo.dswplayer.endOfLesson.model

/** The lesson's scores out of 10, as the lesson progress call returns them. */
class EndOfLessonScoreModel(
    val vocabularyScore: Double? = null,
    val grammarScore: Double? = null,
    val communicationScore: Double? = null
)
