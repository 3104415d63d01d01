package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.helper.CategoriseWordsJson
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

/** Model of "categorise words": the categories and the words (choices) to sort into them. */
class CategoriseWordsModel(val json: CategoriseWordsJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val commonFeedback: String = json.commonFeedback ?: ""
    val commonFeedbackMedia: ArrayList<CustomMediaViewData>? = json.commonFeedbackMedia
    val categories: ArrayList<Category> = ArrayList()
    val choices: ArrayList<Answers> = ArrayList()
    val distractorCount: Int
    var resultPercentage = -1

    init {
        val content = json.contents?.getOrNull(0)
        content?.categories?.forEach { category ->
            val title = category.title ?: ""
            categories.add(Category(title, ArrayList(category.answers ?: emptyList())))
            category.answers?.forEach { choices.add(Answers(it, title)) }
        }
        choices.forEach { questionArray.add(WordQuestion(it.answer)) }
        content?.distractors?.forEach { choices.add(Answers(it, null)) }
        distractorCount = content?.distractors?.size ?: 0
        choices.shuffle()
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        totalQuestions = choices.size - distractorCount
        ActivityFlow.addInteractionData(this)
    }

    /** A column: its title and the words that belong in it. */
    data class Category(val title: String, val answers: ArrayList<String>)

    /**
     * A choice to place. [category] is where it belongs (null for a distractor); [score] drops to 0
     * after a wrong instant placement, so a later right placement no longer counts.
     */
    data class Answers(
        val answer: String,
        val category: String?,
        var isSelected: Boolean = false,
        var isDisabled: Boolean = false,
        var score: Int = 1
    )

    /** One scored question per word that belongs to a category. */
    class WordQuestion(val word: String) : InteractionData.InteractionQuestion()

    /** A placed choice: the [category] it was put in and the [rightCategory] it belongs to. */
    data class Answer(
        val answer: String,
        var category: String,
        val rightCategory: String?,
        var score: Int
    ) {
        fun isRight(): Boolean = category == rightCategory
    }
}
