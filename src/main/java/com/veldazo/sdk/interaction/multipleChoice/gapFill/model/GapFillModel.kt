/*
 * Builds the gap-fill questions from the parsed content. Each question text is split into media
 * rows and paragraph rows of words, and the one token carrying the answer marker becomes a gap
 * word holding the dropdown options. For a remediation interaction, questions whose can-do
 * statements ActivityFlow marks to skip are dropped. The kept questions are then set as the
 * question list and counted, and the model registers itself with ActivityFlow.
 */
package com.veldazo.sdk.interaction.multipleChoice.gapFill.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.customView.mcOptions.MCOptionsView.AnswerOptions
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

/** Model of the gap fill: one Content per question, each with one dropdown gap. */
class GapFillModel(val json: GapFillJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val contentList: ArrayList<Content> = ArrayList()
    var resultPercentage = -1

    init {
        json.contents?.forEach { item ->
            val word = GapFillWord(GAP_FILL, null, ArrayList(item.answerOptions ?: emptyList()), true)
            val content = Content(
                questionText = getQuestion(item.question ?: "", item.questionMedia, word),
                questionMedia = item.questionMedia,
                referenceText = item.referenceText ?: "",
                referenceMedia = item.referenceMedia,
                answerWord = word,
                commonFeedback = item.commonFeedback ?: "",
                commonFeedbackMedia = item.commonFeedbackMedia
            )
            content.canDoStatement = item.canDoStatement
            contentList.add(content)
        }
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        if (isRemediationInteraction()) {
            // A question with its own non-empty can-do statements is checked by those; an empty or
            // missing list falls back to the interaction's.
            contentList.retainAll { !ActivityFlow.isSkipQuestion(it.canDoStatement?.takeIf { c -> c.isNotEmpty() } ?: canDoStatement) }
        }
        // Filtering comes first, so questionArray and totalQuestions count only kept questions: 5
        // questions with 2 skipped gives 3.
        questionArray.addAll(contentList)
        totalQuestions = contentList.size
        ActivityFlow.addInteractionData(this)
    }

    /** Media rows, then one paragraph row per text paragraph; the token holding the gap becomes [gap]. */
    private fun getQuestion(question: String, media: ArrayList<CustomMediaViewData>?, gap: GapFillWord): ArrayList<BaseGenericView.CustomMediaViewAdapterData> {
        val rows = ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
        // The marker is rewritten with square brackets because the tag stripping below removes
        // everything between < and >, which would otherwise erase the gap.
        val text = question.replace("<answer>0</answer>", "[answer]0[/answer]")
        BaseGenericView.manipulateData(text, media, false).forEach { row ->
            if (row.type != BaseGenericView.TEXT) {
                rows.add(row)
                return@forEach
            }
            // Paragraphs break at each opening or closing div, p or br tag and at each newline, LF
            // or CRLF; blank pieces are dropped, so "Hi<br>there" gives "Hi" and "there".
            row.text.split(Regex("[<]\\/?(?:div|p|br)[>]|\\r?\\n")).filter { it.isNotBlank() }.forEach { paragraph ->
                val words = ArrayList<CustomParagraphView.Word>()
                // Remaining tags are stripped, then the text splits on whitespace and &nbsp;, so
                // "a&nbsp;b" gives "a" and "b".
                paragraph.replace(Regex("<[^>]*>"), "").split(Regex("\\s|&nbsp;")).filter { it.isNotBlank() }.forEach { token ->
                    if (gap.text == null && token.contains("[answer]0[/answer]")) {
                        gap.text = token
                        words.add(gap)
                    } else {
                        words.add(GapFillWord(CustomParagraphView.TEXT, token))
                    }
                }
                // Each paragraph becomes one PARAGRAPH row whose words are this paragraph's plain
                // words and, if present, the gap.
                rows.add(BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, words))
            }
        }
        // If no token held the marker, the gap is in no row and its text stays null, though it is
        // still the Content's answerWord.
        return rows
    }

    data class Content(
        val questionText: ArrayList<BaseGenericView.CustomMediaViewAdapterData>,
        val questionMedia: ArrayList<CustomMediaViewData>?,
        val referenceText: String,
        val referenceMedia: ArrayList<CustomMediaViewData>?,
        val answerWord: GapFillWord?,
        val commonFeedback: String,
        val commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
        var answerCorrect: Boolean = false
    ) : InteractionData.InteractionQuestion()

    /**
     * A word of the question. The gap (view type GAP_FILL) holds the dropdown options in [list];
     * its [text] contains the [answer]0[/answer] marker until the chosen option replaces it.
     */
    data class GapFillWord(
        val viewType: Int,
        var text: String?,
        val list: ArrayList<AnswerOptions>? = null,
        val isFirst: Boolean = false
    ) : CustomParagraphView.Word(viewType, text ?: "")

    companion object {
        /**
         * View type of the gap word; plain words use CustomParagraphView.TEXT instead.
         */
        const val GAP_FILL = 4
    }
}
