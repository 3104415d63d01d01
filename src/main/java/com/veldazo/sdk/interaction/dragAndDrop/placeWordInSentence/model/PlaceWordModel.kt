package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.model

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
 * This an Model class for Place Words in Sentence Interaction.
 * @property json PlaceWordJson to set Data from Api
 * @property config ConfigurationJson to check the Interaction Configuration retrieved from API
 * @property title String title is data
 * @property contentId String contentId is data
 * @property type String type is data
 * @property subType String subType is data
 * @property instruction String instruction is data
 * @property instructionMedia CustomMediaViewData instructionMedia is data
 * @property description String description is data
 * @property descriptionMedia CustomMediaViewData descriptionMedia is data
 * @property isAfterRetry Boolean isAfterRetry is data
 * @property resultPercentage Int resultPercentage is data
 * @property markIndex Int markIndex is data
 * @property contentList ArrayList<Content> contentList is data
 */
class PlaceWordModel(val json: PlaceWordJson, val config: ConfigurationJson) : DragAndDropConfiguration(json, config) {
    var isAfterRetry = false
    private var markIndex = 0
    val title: String
    val contentId: String
    val type: String
    val subType: String
    val instruction: String
    val instructionMedia: ArrayList<CustomMediaViewData>?
    val description: String
    val descriptionMedia: ArrayList<CustomMediaViewData>?
    var resultPercentage = -1
    val contentList: ArrayList<Content> = ArrayList()

    init {
        title = this.json.title ?: ""
        contentId = this.json.contentId ?: ""
        type = this.json.type ?: ""
        subType = this.json.subType ?: ""
        instruction = this.json.instruction ?: ""
        instructionMedia = this.json.instructionMedia
        description = this.json.description ?: ""
        descriptionMedia = this.json.descriptionMedia

        //Iterating every single ActivityContent
        this.json.contents?.let { activityContents ->
            //Iterating Content to get PlaceWordCustomWords and Question with replacing the words with <mark> </mark>
            activityContents.forEach { activityContent ->
                //Creating Answer Words

                val answers = PlaceWordCustomWords(
                    viewType = PLACE_WORD,
                    text = activityContent.answers?.get(0)?.answer ?: "",
                    desc = "answer0",
                    type = PlaceWordType.ANSWER,
                    index = 0
                )

                //Creating Answer Option Word
                val options: ArrayList<PlaceWordCustomWords> = ArrayList<PlaceWordCustomWords>().apply {
                    // Only the first answer is used, both here and for answers above. An answers
                    // list that is present but empty makes get(0) throw.
                    add(PlaceWordCustomWords(
                        viewType = PLACE_WORD,
                        text = activityContent.answers?.get(0)?.answer ?: "",
                        desc = "answerOption0",
                        type = PlaceWordType.ANSWER,
                        index = 0
                    ))
                }

                //Creating Distractor Words
                val distractor: ArrayList<PlaceWordCustomWords> = ArrayList<PlaceWordCustomWords>().apply {
                    // Distractor indexes start at 1 because index 0 belongs to the answer option.
                    activityContent.distractor?.forEachIndexed { index, s ->
                        this.add(PlaceWordCustomWords(viewType = PLACE_WORD, text = s, desc = "distractor$index", type = PlaceWordType.DISTRACTOR, index = index + 1))
                    }
                }
                //Creating Mark Words
                val marksCount = activityContent.marksCount ?: 0
                val mark: ArrayList<PlaceWordCustomWords> = ArrayList()
                // The guard is needed because a do-while body runs at least once. For marksCount =
                // 3 this builds the texts [mark]0[/mark] to [mark]2[/mark], with descs mark0 to
                // mark2 and indexes 1 to 3.
                if(marksCount > 0){
                    var start = 0
                    do {
                        start++
                        mark.add(PlaceWordCustomWords(
                            viewType = PLACE_WORD,
                            text = "[mark]${start - 1}[/mark]",
                            desc = "mark${start - 1}",
                            type = PlaceWordType.MARK,
                            index = start
                        ))
                    }while (start < marksCount)
                }

                val question = getQuestions(activityContent.question ?: "", activityContent.questionMedia, answers, mark)

                val questionMediaData = activityContent.questionMedia
                val shuffledOptions = ArrayList<PlaceWordCustomWords>()
                // options[0] is a separate instance from answers, with desc answerOption0, so
                // data-class equality does not match the two. Shuffling gives a new option order
                // each time the model is built.
                shuffledOptions.add(options[0])
                shuffledOptions.addAll(distractor)
                shuffledOptions.shuffle()
                val content = Content(
                    question = question,
                    questionMedia = questionMediaData,
                    answers = answers,
                    distractor = distractor,
                    mark = mark,
                    options = shuffledOptions,
                    commonFeedback = activityContent.commonFeedback,
                    commonFeedbackMedia = activityContent.commonFeedbackMedia,
                    marksCount = marksCount
                )
                // questionArray receives every question; only contentList is narrowed by the
                // remediation filter.
                questionArray.add(content)
                content.canDoStatement = activityContent.canDoStatement
                content.atBelowLevel = activityContent.atBelowLevel
                contentList.add(content)
            }
        }

        interactionId = HelperFunctions.getContentIdWithoutTimeStamp(this.contentId)
        canDoStatement = this.json.canDoStatement
        focus = this.json.focus?.toTypedArray()
        ActivityFlow.addInteractionData(this)
        // This runs after registration. contentList is cleared and refilled in place, so anything
        // holding this same list sees the filtered result.
        onlyRemediationQuestion()
    }

    /**
     * This Method is check Remediation type and Question
     */
    private fun onlyRemediationQuestion() {
        if (isRemediationInteraction()) {
            val remediationID = ActivityFlow.remediationCanDoStatement
            val tempArray = ArrayList<Content>()
            contentList.forEach { content ->
                // Falls back to the interaction's statements when the question has none
                val taxonIds = content.canDoStatement?.takeIf { it.isNotEmpty() } ?: canDoStatement
                if (!ActivityFlow.isSkipQuestion(taxonIds, remediationID)) {
                    tempArray.add(content)
                }
            }
            contentList.clear()
            contentList.addAll(tempArray)
        }
    }

    /**
     * This Method is return Question
     * @param question String question is data
     * @param questionMedia CustomMediaViewData questionMedia is data
     * @param answers PlaceWordCustomWords answers is data
     * @param mark MutableList<PlaceWordCustomWords> mark is data
     * @return ArrayList<BaseGenericView.CustomMediaViewAdapterData> is return Question
     */
    private fun getQuestions(question: String, questionMedia: ArrayList<CustomMediaViewData>?, answers: PlaceWordCustomWords, mark: MutableList<PlaceWordCustomWords>): ArrayList<BaseGenericView.CustomMediaViewAdapterData> {
        val data: ArrayList<BaseGenericView.CustomMediaViewAdapterData> = ArrayList()
        // markIndex is a field shared with createWordList. It is reset for each question and keeps
        // counting across all paragraphs of that question.
        markIndex = 0
        BaseGenericView.manipulateData(textAddSpace(question), questionMedia, false).forEach { singleData ->
            when(singleData.type){
                0 ->{
                    // Splits on opening or closing div, p and br tags without attributes, and on
                    // line breaks. A self-closing or attributed tag is only stripped later, so
                    // "a<br/>b" becomes the single word "ab".
                    val splitParagraphStrings = singleData.text.split(Regex("[<]\\/?(?:div|p|br)[>]|\\r?\\n"))
                    splitParagraphStrings.forEach { splitParagraphString ->
                        if (splitParagraphString.isEmpty()) return@forEach
                        createWordList(data, splitParagraphString, mark, answers)
                    }
                }
                else -> {
                    data.add(singleData)
                }
            }
        }
        // All word paragraphs are merged into one trailing paragraph, so media items always come
        // before the sentence, wherever they sat in the question.
        mediaRearrange(data)
        return data
    }

    /**
     * This Method is rearrange the Media Data, collecting all paragraph words into one trailing paragraph
     */
    private fun mediaRearrange(data: ArrayList<BaseGenericView.CustomMediaViewAdapterData>) {
        val tempData = java.util.ArrayList<BaseGenericView.CustomMediaViewAdapterData>()
        val words = java.util.ArrayList<PlaceWordCustomWords>()
        data.forEach { item ->
            if (item.type == ExtendableGenericViewParagraph.PARAGRAPH) {
                val texts = item.otherData as ArrayList<PlaceWordCustomWords>
                words.addAll(texts)
            } else {
                tempData.add(item)
            }
        }
        // This is added even when no words were found, so the question always ends with one
        // paragraph entry, which may be empty.
        val temp = BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, words)
        data.clear()
        data.addAll(tempData)
        data.add(temp)
    }

    /**
     * This Method is Create magnet words box
     * @param target ArrayList<BaseGenericView.CustomMediaViewAdapterData> target is data to add the question and answer
     * @param splitParagraphString String splitParagraphString is data
     * @param mark MutableList<PlaceWordCustomWords> mark is data
     * @param answers PlaceWordCustomWords answers is data
     */
    private fun createWordList(target: ArrayList<BaseGenericView.CustomMediaViewAdapterData>, splitParagraphString: String, mark: MutableList<PlaceWordCustomWords>, answers: PlaceWordCustomWords) {
        val words = java.util.ArrayList<PlaceWordCustomWords>()
        // Angle-bracket tags are removed here. That is why textAddSpace first rewrites mark and
        // answer tags into square-bracket markers, which survive this step.
        val html = splitParagraphString.replace(Regex("<[^>]*>"), "")
        // Consecutive whitespace produces empty strings, which the blank check below skips.
        val splitWord = html.split(Regex("\\s|&nbsp;"))
        splitWord.forEach { rawWord ->
            when {
                rawWord.isBlank() -> return@forEach
                // Only the next expected mark matches, so marks must appear in ascending order in
                // the text; a marker out of order falls through as plain text. The question must
                // hold no more sequential marks than marksCount, or mark[markIndex] throws.
                // Example: "I <mark>0</mark> go" gives the words I, mark0, go.
                rawWord.contains("[mark]$markIndex[/mark]") -> mark[markIndex].let {
                    words.add(it)
                    markIndex++
                }
                // Only answer 0 is recognised; other answer markers stay as text. The same answers
                // instance goes into the sentence and into Content.answers.
                rawWord.contains("[answer]0[/answer]") -> words.add(answers)
                else -> words.add(PlaceWordCustomWords(viewType = CustomParagraphView.TEXT, text = rawWord, desc = "", type = PlaceWordType.TEXT))
            }
        }
        val paragraphData = BaseGenericView.CustomMediaViewAdapterData(ExtendableGenericViewParagraph.PARAGRAPH, "", null, words)
        target.add(paragraphData)
    }

    /**
     * This Method is Manipulate the question with space for the answer and mark
     * @param question String question is data
     */
    private fun textAddSpace(question: String): String {
        var add = question
        var index = 0; index++
        do {
            // Numbers must run 0, 1, 2… without gaps. The loop stops at the first index it cannot
            // find, so with only tags 0 and 2, tag 2 is never converted and is later stripped as
            // ordinary HTML, leaving "2" as a text word. The spaces around each replacement make
            // every marker a word of its own.
            while (add.contains("<mark>${index - 1}</mark>")) {
                add = add.replace("<mark>${index - 1}</mark>", " [mark]${index - 1}[/mark] ")
            }
            index++
        } while (add.contains("<mark>${index - 1}</mark>"))

        index = 0; index++
        do {
            while (add.contains("<answer>${index - 1}</answer>")) {
                add = add.replace("<answer>${index - 1}</answer>", " [answer]${index - 1}[/answer] ")
            }
            index++
        } while (add.contains("<answer>${index - 1}</answer>"))

        // trim drops the padding added when a marker sits at either end of the question.
        return add.trim()
    }

    /**
     * This Class is Content for the Interaction
     * @property question ArrayList<CustomMediaViewAdapterData> question is data
     * @property questionMedia CustomMediaViewData questionMedia is data
     * @property answers PlaceWordCustomWords answers is data
     * @property distractor MutableList<PlaceWordCustomWords> distractor is data
     * @property mark MutableList<PlaceWordCustomWords> mark is data
     * @property options MutableList<PlaceWordCustomWords> options is data
     * @property commonFeedback String commonFeedback is data
     * @property commonFeedbackMedia CustomMediaViewData commonFeedbackMedia is data
     * @property marksCount Int marksCount is data
     */
    data class Content(
        var question: ArrayList<BaseGenericView.CustomMediaViewAdapterData>,
        var questionMedia: ArrayList<CustomMediaViewData>?,
        var answers: PlaceWordCustomWords,
        var distractor: MutableList<PlaceWordCustomWords>,
        var mark: MutableList<PlaceWordCustomWords>,
        var options: MutableList<PlaceWordCustomWords>,
        var commonFeedback: String?,
        var commonFeedbackMedia: ArrayList<CustomMediaViewData>?,
        var marksCount: Int
    ): InteractionData.InteractionQuestion()

    /**
     * This class is Object for Custom Words
     * @property viewType Int viewType is data
     * @property text String text is data
     * @property desc String desc is data
     * @property type PlaceWordType type is data
     * @property index Int index is data
     * @see Word is super class
     */
    data class PlaceWordCustomWords(
        val viewType: Int,
        val text: String,
        val desc: String,
        val type: PlaceWordType,
        val index: Int = -1
    ): CustomParagraphView.Word(viewType, text)

    /**
     * This Enum class is place in word enum
     * @see MARK is mark type
     * @see TEXT is text type
     * @see ANSWER is answer type
     * @see DISTRACTOR is distractor type
     */
    enum class PlaceWordType {
        MARK,
        TEXT,
        ANSWER,
        DISTRACTOR
    }

    /**
     * This Companion class is having view type
     * @property PLACE_WORD Int is view type
     */
    companion object{
        /**
         * Used for mark, answer, option and distractor words; plain sentence words use view type
         * 0.
         */
        const val PLACE_WORD = 7
    }
}
