/*
 * The contract between the pool-into-gaps views and their shared state: read-only content (texts,
 * media, the answer and option word lists, the question rows), mutable tap state (selected
 * question, selected option, long-pressed position) and flags for disabling input and delaying the
 * feedback icon and text. Views holding the same implementation see each other's changes to these
 * vars.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel

import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model.PoolIntoGapsModel
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.customView.PoolIntoGapsCustomViewParagraph
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

/** What the pool-into-gaps views read and change: the content, the words and the tap state. */
interface PoolIntoGapsData {
    val title: String
    val contentId: String
    val subtype: String
    val instruction: String
    val instructionMedia: ArrayList<CustomMediaViewData>?
    val description: String
    val descriptionMedia: ArrayList<CustomMediaViewData>?
    val presentation: String
    val presentationMedia: ArrayList<CustomMediaViewData>?
    val recyclerViewType: PoolIntoGapsCustomViewParagraph.Type
    val answerList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>
    val optionList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>
    val questionList: ArrayList<BaseGenericView.CustomMediaViewAdapterData>
    val questionCustomDataList: ArrayList<CustomMediaViewData>?
    var positionQuestionSelected: Int
    var positionOptionSelected: Int
    var positionLongPressed: Int
    var isDisable: Boolean
    var isLongPress: Boolean
    var isDelayShowFeedbackIcon: Boolean
    var isDelayShowFeedbackText: Boolean
    fun isAllOptionSelected(): Boolean
    /**
     * Both positions are passed in, so the caller chooses which question and option pair is
     * judged.
     */
    fun checkCorrectAnswer(positionQuestionSelected: Int, positionOptionSelected: Int): Boolean
}
