package com.veldazo.dswplayer.interactions.gapFill.model

/**
 * The options of one gap-fill gap, read from an entry of the content's answers.
 */
class AnswersItem(val answerOptions: ArrayList<AnswerOptionsItem>? = null)
