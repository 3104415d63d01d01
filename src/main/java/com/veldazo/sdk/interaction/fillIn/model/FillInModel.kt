/*
 * Builds the fill-in model from the JSON: each content's question text is cut into paragraph rows
 * of words, and every gap token becomes a FillInWord holding its accepted answers. Gaps are the
 * questions of the score. In remediation runs, contents whose can-do statements ActivityFlow says
 * to skip are removed before the gaps are collected into questionArray and counted. The finished
 * model registers itself with ActivityFlow.
 */
package com.veldazo.sdk.interaction.fillIn.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * Model of the paragraph fill-in: one Content per paragraph. Every gap is a FillInWord and counts
 * as one question of the score.
 */
class FillInModel(val json: FillInJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val contentList: ArrayList<Content> = ArrayList()
    /**
     * -1 until FillInViewModel.nextStep stores the final percentage.
     */
    var resultPercentage = -1

    init {
        json.contents?.forEach { item ->
            val words = ArrayList<FillInWord>()
            val content = Content(
                questionText = getQuestion(item.question ?: "", item.questionMedia, item.answers ?: emptyList(), words),
                questionMedia = item.questionMedia,
                words = words,
                commonFeedback = item.commonFeedback ?: "",
                commonFeedbackMedia = item.commonFeedbackMedia
            )
            content.canDoStatement = item.canDoStatement
            // Each gap gets its paragraph's can-do statements, which may be null.
            words.forEach { it.canDoStatement = item.canDoStatement }
            contentList.add(content)
        }
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        if (isRemediationInteraction()) {
            // A content with a non-empty list of its own is judged by it, else by the
            // interaction's list; this runs before questionArray is filled, so skipped gaps never
            // count toward totalQuestions.
            contentList.retainAll { !ActivityFlow.isSkipQuestion(it.canDoStatement?.takeIf { c -> c.isNotEmpty() } ?: canDoStatement) }
        }
        contentList.forEach { questionArray.addAll(it.words) }
        totalQuestions = questionArray.size
        ActivityFlow.addInteractionData(this)
    }

    /** Media rows, then one paragraph row per text paragraph; a gap token becomes a FillInWord. */
    private fun getQuestion(question: String, media: ArrayList<CustomMediaViewData>?, answers: List<String>, gaps: ArrayList<FillInWord>): ArrayList<BaseGenericView.CustomMediaViewAdapterData> {
        val rows = ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
        // Gap tags become square-bracket markers so the later removal of angle-bracket HTML keeps
        // them inside their tokens.
        val text = question.replace("<CIT_answer>", "[CIT_answer]").replace("</CIT_answer>", "[/CIT_answer]")
        // Media rows pass through unchanged; only text rows are split into words.
        BaseGenericView.manipulateData(text, media, false).forEach { row ->
            if (row.type != BaseGenericView.TEXT) {
                rows.add(row)
                return@forEach
            }
            // Splits on opening or closing div, p and br tags and on line breaks; blank pieces are
            // dropped, and each remaining piece becomes one paragraph row.
            row.text.split(Regex("[<]\\/?(?:div|p|br)[>]|\\r?\\n")).filter { it.isNotBlank() }.forEach { paragraph ->
                val words = ArrayList<CustomParagraphView.Word>()
                // Other tags are stripped, then the text is split into tokens on whitespace and
                // &nbsp;.
                paragraph.replace(Regex("<[^>]*>"), "").split(Regex("\\s|&nbsp;")).filter { it.isNotBlank() }.forEach { token ->
                    val gap = gaps.size
                    if (gap < answers.size && token.contains("[CIT_answer]answers[$gap][/CIT_answer]")) {
                        // The whole token is kept, so "[CIT_answer]answers[0][/CIT_answer]," still
                        // counts as a gap and keeps its comma.
                        FillInWord(FILL_IN, token, gap, answers[gap]).also {
                            gaps.add(it)
                            words.add(it)
                        }
                    } else {
                        words.add(FillInWord(CustomParagraphView.TEXT, token))
                    }
                }
                // One paragraph row holding its word list, with empty text.
                rows.add(BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, words))
            }
        }
        return rows
    }

    data class Content(
        val questionText: ArrayList<BaseGenericView.CustomMediaViewAdapterData>,
        val questionMedia: ArrayList<CustomMediaViewData>?,
        val words: ArrayList<FillInWord>,
        val commonFeedback: String,
        val commonFeedbackMedia: ArrayList<CustomMediaViewData>?
    ) : InteractionData.InteractionQuestion()

    /**
     * A word of the paragraph. A gap (view type FILL_IN) keeps its whole token in [text], its gap
     * number in [index], the accepted answers in [answerText] and what the learner typed in
     * [editTextString].
     */
    data class FillInWord(
        val viewType: Int,
        val text: String?,
        val index: Int = -1,
        val answerText: String = "",
        var editTextString: String = ""
    ) : CustomParagraphView.Word(viewType, text ?: "")

    companion object {
        /**
         * The view type of a gap word; plain words use CustomParagraphView.TEXT.
         */
        const val FILL_IN = 3
    }
}
