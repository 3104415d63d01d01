/*
 * Builds the data for a pool-into-gaps drag-and-drop interaction from its JSON. The first content
 * entry's answers and distractors become word objects, and its question text is cut into rows of
 * words in which each answer marker is replaced by the matching answer word. The init block reads
 * the JSON fields, builds answerList and takes a shuffled copy as optionList before it parses the
 * question, because parsing looks up answers by position in answerList. Answer words are shared by
 * reference between answerList, optionList, questionArray and the question rows, so a change made
 * through one list shows in all of them.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model

import com.veldazo.sdk.activity.ActivityFlow
import com.veldazo.sdk.activity.InteractionData
import com.veldazo.sdk.config.DragAndDropConfiguration
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.customView.customMedia.BaseGenericView.CustomMediaViewAdapterData
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData
import com.veldazo.sdk.utils.config.ConfigurationJson

class PoolIntoGapsModel(val json: PoolIntoGapsJson, val config: ConfigurationJson) :
    DragAndDropConfiguration(json, config) {

    companion object {
        /**
         * Type given to each row built from a text paragraph; non-text entries keep the type they
         * arrived with.
         */
        const val POOL_INTO_GAPS = 5
    }

    var isAfterRetryDoOver = false
    var contentId: String = ""
    var type: String = ""
    var subType: String = ""
    var title: String = ""
    var instruction: String = ""
    var instructionMedia: ArrayList<CustomMediaViewData>? = null
    var description: String = ""
    var descriptionMedia: ArrayList<CustomMediaViewData>? = null
    var presentation: String = ""
    var presentationMedia: ArrayList<CustomMediaViewData>? = null
    var feedback: String = ""
    var feedbackMedia: ArrayList<CustomMediaViewData>? = null
    var resultPercentage = -1

    val optionCount: Int
    var answerList: ArrayList<PoolIntoGapsWord>
    var optionList: ArrayList<PoolIntoGapsWord>
    var questionList: ArrayList<CustomMediaViewAdapterData>
    var questionCustomDataList: ArrayList<CustomMediaViewData>?

    init {
        this.contentId = json.contentId ?: ""
        this.type = json.type ?: ""
        this.subType = json.subType ?: ""
        this.title = json.title ?: ""
        this.instruction = json.instruction ?: ""
        this.instructionMedia = json.instructionMedia
        this.description = json.description ?: ""
        this.descriptionMedia = json.descriptionMedia
        this.presentation = json.presentation ?: ""
        this.presentationMedia = json.presentationMedia
        this.feedback = json.commonFeedback ?: ""
        this.feedbackMedia = json.commonFeedbackMedia

        // Number of answers in the first content entry, or 0 when contents or answers is null;
        // distractor indices start from this value.
        optionCount = json.contents?.get(0)?.answers?.size ?: 0

        val list = ArrayList<PoolIntoGapsWord>()
        for ((index, value) in (json.contents?.get(0)?.answers ?: emptyList()).withIndex()) {
            val word = PoolIntoGapsWord(
                type = PoolIntoGapsWordType.ANSWER, value, "option${index}", index
            ).also { it.questionId = "" }
            questionArray.add(word)
            list.add(word)
        }
        for ((index, value) in (json.contents?.get(0)?.distractors ?: emptyList()).withIndex()) {
            // Distractor indices continue after the answers, so with 3 answers and 2 distractors
            // the indices run from 0 to 4 and match each word's position in answerList.
            list.add(PoolIntoGapsWord(PoolIntoGapsWordType.DESTRUCTORS, value, "distractors$index", optionCount + index))
        }
        answerList = list
        // Shallow copy: shuffling reorders only optionList, and both lists hold the same word
        // objects.
        optionList = ArrayList(answerList).also {
            it.shuffle()
        }
        // Must come after answerList is assigned, since parsing indexes into it.
        questionList = getQuestions()
        questionCustomDataList = json.contents?.get(0)?.questionMedia
        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(json.contentId ?: "")
        canDoStatement = json.canDoStatement
        focus = json.focus?.toTypedArray()
        totalQuestions = json.contents?.get(0)?.answers?.size ?: 0
        // Called last, after every field above has been set.
        ActivityFlow.addInteractionData(this)
    }

    private fun getQuestions(): ArrayList<CustomMediaViewAdapterData> {
        return getResult(
            BaseGenericView.manipulateData(
                json.contents?.get(0)?.question ?: "",
                json.contents?.get(0)?.questionMedia,
                false
            )
        )
    }

    // Splits text entries into paragraphs and turns each paragraph into a row of gap words;
    // the shared counter tracks which answer placeholder comes next.
    private fun getResult(customData: ArrayList<CustomMediaViewAdapterData>): ArrayList<CustomMediaViewAdapterData> {
        val list = ArrayList<CustomMediaViewAdapterData>()
        // The counter lives across all paragraphs, so numbering continues: answers[0] in the first
        // paragraph and answers[1] in the second are matched in turn.
        var i = 0
        for (data in customData) {
            if (data.type == BaseGenericView.TEXT) {
                // Splits on opening or closing div and p tags, br tags and line breaks;
                // "<p>A</p><p>B</p>" gives "", "A", "", "B", "", and the empty pieces are skipped.
                for (sParaString in Regex("[<]\\/?(?:div|p|br)[>]|\\r?\\n").split(data.text)) {
                    if (sParaString.isNotEmpty()) list.add(
                        customMediaViewAdapterData(
                            sParaString,
                            plusI = { i++ },
                            getI = { i })
                    )
                }
            } else {
                list.add(data)
            }
        }
        return list
    }

    private fun customMediaViewAdapterData(
        sParaString: String, plusI: () -> Unit, getI: () -> Int
    ): CustomMediaViewAdapterData {
        val arrayList = ArrayList<PoolIntoGapsWord>()
        for (string in getReplacedParaString(sParaString)) {
            // A token matches only the marker for the next expected index. Surrounding text such
            // as trailing punctuation still matches, and the whole token is kept as splitString. A
            // marker that is out of sequence stays a TEXT word.
            if (string.contains("[CIT_answer]answers[${getI()}][/CIT_answer]")) {
                arrayList.add(answerList[getI()].also { it.splitString = string })
                // Advances the shared counter, so the next marker must carry the following index.
                plusI()
            } else {
                addNonAnswerValue(arrayList, string)
            }
        }

        return CustomMediaViewAdapterData(POOL_INTO_GAPS, "", null, arrayList)
    }

    private fun addNonAnswerValue(arrayList: ArrayList<PoolIntoGapsWord>, sString: String) {
        arrayList.add(PoolIntoGapsWord(PoolIntoGapsWordType.TEXT, sString))
    }

    // Keeps answer markers as bracket tags, strips remaining HTML tags and splits into words.
    private fun getReplacedParaString(sParaString: String): List<String> {
        // Answer tags become bracket tags first so the tag-stripping regex leaves them alone. For
        // example, "on <b>the</b> <CIT_answer>answers[1]</CIT_answer>" gives "on", "the",
        // "[CIT_answer]answers[1][/CIT_answer]". Consecutive separators produce empty strings,
        // which become empty TEXT words.
        return sParaString.replace("<CIT_answer>", "[CIT_answer]").replace("</CIT_answer>", "[/CIT_answer]")
            .replace(Regex("<[^>]*>"), "").split(Regex("\\s|&nbsp;"))
    }

    enum class PoolIntoGapsWordType {
        TEXT, ANSWER, DESTRUCTORS
    }

    /**
     * A data class, so equals and hashCode also cover the mutable selection fields. One answer
     * instance is shared across several lists, so changes to these fields show wherever that
     * instance appears.
     */
    data class PoolIntoGapsWord(
        val type: PoolIntoGapsWordType,
        val text: String = "",
        val desc: String = "",
        val index: Int = -1,
        var selectedPosition: Int = -1,
        var isSelected: Boolean = false,
        var isAnswered: Boolean? = null,
        var splitString: String = "",
    ) : InteractionData.InteractionQuestion()
}
