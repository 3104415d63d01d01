/*
 * Turns the parsed ordering-word JSON into questions the drag-and-drop views can show. For each
 * JSON content it numbers the answer words and splits the question text into media rows and
 * paragraph rows of words, with the answers placed in their gaps. It also keeps a shuffled list of
 * the same words as the draggable options. Each question goes into both questionArray of the base
 * configuration and contentList; the interaction then registers itself with ActivityFlow, and on a
 * remediation page contentList is narrowed afterwards.
 */
package com.veldazo.sdk.interaction.ordering.orderingWord.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.ExtendableGenericViewParagraph
import com.veldazo.sdk.customView.customMedia.components.CustomParagraphView
import com.veldazo.sdk.interaction.ordering.orderingWord.view.OrderingWordCustomView
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

/**
 * Model of the "order words in a sentence" interaction: one Content per question, whose gaps are
 * the answer words in sentence order. The options are the same word objects, shuffled.
 */
class OrderingWordModel(val json: OrderingWordJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    val title: String = json.title ?: ""
    val contentId: String = json.contentId ?: ""
    val subType: String = json.subType ?: ""
    val instruction: String = json.instruction ?: ""
    val instructionMedia: ArrayList<CustomMediaViewData>? = json.instructionMedia
    val description: String = json.description ?: ""
    val descriptionMedia: ArrayList<CustomMediaViewData>? = json.descriptionMedia
    val contentList: ArrayList<Content> = ArrayList()
    /**
     * Stays -1 until something sets a result.
     */
    var resultPercentage = -1

    init {
        json.contents?.forEach { item ->
            val answers = ArrayList<OrderingWordCustomWords>()
            // Each answer's index is its position in answers, which is what getQuestion matches
            // against the gap number.
            item.answers?.forEachIndexed { index, text ->
                answers.add(OrderingWordCustomWords(OrderingWordCustomView.ORDERING_WORD, text, index))
            }
            // options copies the list but not the words, so a flag set on an option is also seen
            // on the matching gap word.
            val content = Content(
                question = getQuestion(item.question ?: "", item.questionMedia, answers),
                questionMedia = item.questionMedia,
                answers = answers,
                options = ArrayList(answers).also { it.shuffle() },
                commonFeedback = item.commonFeedback ?: "",
                commonFeedbackMedia = item.commonFeedbackMedia
            )
            // Set after construction because it is not a constructor parameter of Content.
            content.canDoStatement = item.canDoStatement
            questionArray.add(content)
            contentList.add(content)
        }
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(contentId)
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        // Counted before the remediation filter below, so it covers every question in the JSON.
        totalQuestions = contentList.size
        ActivityFlow.addInteractionData(this)
        // In a remediation page only the questions of the unmastered can-do statements are asked.
        if (isRemediationInteraction()) {
            // A question's own can-do statements are used when non-empty, otherwise the
            // interaction's.
            contentList.retainAll { !ActivityFlow.isSkipQuestion(it.canDoStatement?.takeIf { c -> c.isNotEmpty() } ?: canDoStatement) }
        }
    }

    /** Media rows first, then one paragraph row per text paragraph; a gap marker becomes its answer word. */
    private fun getQuestion(question: String, media: ArrayList<CustomMediaViewData>?, answers: List<OrderingWordCustomWords>): ArrayList<BaseGenericView.CustomMediaViewAdapterData> {
        val rows = ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
        var gap = 0
        // The square-bracket markers survive the HTML-tag stripping below, and the added spaces
        // make each gap a token of its own: "I <CIT_answer>answers[0]</CIT_answer>." becomes "I
        // [CIT_answer]answers[0][/CIT_answer] ." and splits into "I", the marker and ".".
        val text = question.replace("<CIT_answer>", " [CIT_answer]").replace("</CIT_answer>", "[/CIT_answer] ")
        BaseGenericView.manipulateData(text, media, false).forEach { row ->
            if (row.type != BaseGenericView.TEXT) {
                rows.add(row)
                return@forEach
            }
            // Paragraphs are split on div, p and br tags and on line breaks, and blank pieces are
            // dropped.
            row.text.split(Regex("[<]\\/?(?:div|p|br)[>]|\\r?\\n")).filter { it.isNotBlank() }.forEach { paragraph ->
                val words = ArrayList<OrderingWordCustomWords>()
                // Remaining HTML tags are stripped, then words are split on whitespace or &nbsp;.
                paragraph.replace(Regex("<[^>]*>"), "").split(Regex("\\s|&nbsp;")).filter { it.isNotBlank() }.forEach { token ->
                    val marker = "[CIT_answer]answers[$gap][/CIT_answer]"
                    if (gap < answers.size && token.contains(marker)) {
                        // Any text left attached to the marker is kept as plain words on either
                        // side of the answer word.
                        val parts = token.split(marker)
                        if (parts[0].isNotEmpty()) words.add(OrderingWordCustomWords(CustomParagraphView.TEXT, parts[0]))
                        words.add(answers[gap++])
                        if (parts[1].isNotEmpty()) words.add(OrderingWordCustomWords(CustomParagraphView.TEXT, parts[1]))
                    } else {
                        words.add(OrderingWordCustomWords(CustomParagraphView.TEXT, token))
                    }
                }
                // Each paragraph becomes one PARAGRAPH row carrying its word list.
                rows.add(BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, words))
            }
        }
        return rows
    }

    data class Content(
        val question: ArrayList<BaseGenericView.CustomMediaViewAdapterData>,
        val questionMedia: ArrayList<CustomMediaViewData>?,
        val answers: List<OrderingWordCustomWords>,
        val options: List<OrderingWordCustomWords>,
        val commonFeedback: String,
        val commonFeedbackMedia: ArrayList<CustomMediaViewData>?
    ) : InteractionData.InteractionQuestion()

    /**
     * A sentence word. For a gap, [index] is its position in the answers, [selectedPosition] the
     * index of the option placed in it (-1 when empty), [isSelected] marks the option as used.
     */
    data class OrderingWordCustomWords(
        val viewType: Int,
        val text: String,
        val index: Int = -1,
        var selectedPosition: Int = -1,
        var isSelected: Boolean = false,
        var isAnswered: Boolean = false
    ) : CustomParagraphView.Word(viewType, text)
}
