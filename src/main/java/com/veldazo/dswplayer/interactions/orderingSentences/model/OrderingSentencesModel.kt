package com.veldazo.dswplayer.interactions.orderingSentences.model

/**
 * One paragraph of an ordering activity (or an empty drop slot, DRAG_PARA) with its display state.
 */
class OrderingSentencesModel(
    var paragraph: String? = "",
    var key: String? = "",
    var paragraphState: ParagraphState = ParagraphState.NORMAL_PARA,
    var isAnchor: Boolean = false,
    var paragraphUIState: ParagraphUIState = ParagraphUIState.UNSELECTED,
    var paragraphOrderState: ParagraphOrderState = ParagraphOrderState.NO_CHANGE
)
