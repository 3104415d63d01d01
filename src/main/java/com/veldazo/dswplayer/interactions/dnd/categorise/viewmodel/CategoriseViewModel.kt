/*
 * Backs a drag-and-drop categorise activity. It reads the lesson's activity definition and any
 * saved results from the API, then turns them into the word bank, the per-category word lists and
 * the example word that the screen displays. It also builds the results object held in LessonFlow
 * and sends it back with the user's answers. The activity model must be assigned before onCreate
 * or any builder runs, and saved results must be parsed first if the builders are to merge them
 * in.
 */
package com.veldazo.dswplayer.interactions.dnd.categorise.viewmodel

import androidx.lifecycle.ViewModel

import com.veldazo.dswplayer.LessonFlow
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.dnd.categorise.model.Answer
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerByUser
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerReference
import com.veldazo.dswplayer.interactions.dnd.categorise.model.CategoryByUser
import com.veldazo.dswplayer.interactions.dnd.categorise.model.WordCloudState
import com.veldazo.dswplayer.interactions.dnd.categorise.model.WordState
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.AnswerRef
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.DSWActivity
import com.veldazo.dswplayer.lesson.model.DSWInteractionContent
import com.veldazo.dswplayer.lesson.model.DSWLessonModel
import com.veldazo.dswplayer.lesson.model.DSWQuestion
import com.veldazo.dswplayer.lesson.model.Interaction
import com.veldazo.dswplayer.lesson.model.UserAnswer

import org.json.JSONObject

/**
 * Holds the activity model, the parsed saved results and the derived category and word-bank lists;
 * all reads go through the first interaction and its first content.
 */
class CategoriseViewModel : ViewModel() {
    /**
     * Questions from the first content, each a category with its answers; after onCreate the
     * example word's answers are marked as EXAMPLE_WORD.
     */
    var categoryList: ArrayList<DSWQuestion>? = null
    /**
     * Raw answer references from the first content; an entry wrapped in <s></s> marks the example
     * word.
     */
    var answersWordBank: ArrayList<String>? = null
    var lessonModel: DSWLessonModel? = null
    var dswActivityModel: DSWActivity? = null

    // API Data
    var dndCategoriseActivityResults: ActivityResults? = null

    /**
     * The word bank must be loaded before the conversion because the example word is found in it;
     * if dswActivityModel is unset, both stay null and the conversion returns null.
     */
    fun onCreate() {
        answersWordBank = getAnswerReference()
        categoryList = getQuestion()
        categoryList = convertMasterCategoryListWithFirstItemAsExample(categoryList, answersWordBank)
    }

    // Activity Data
    fun getActivityNumber(): String = dswActivityModel?.interactions?.get(0)?.activityNumber.orEmpty()
    /**
     * Each accessor reads interactions[0], so a present but empty interactions list throws
     * IndexOutOfBoundsException instead of falling back to an empty string.
     */
    fun getCategory(): String = dswActivityModel?.interactions?.get(0)?.category.orEmpty()
    fun getInteractionContentId(): String = dswActivityModel?.interactions?.get(0)?.contentId.orEmpty()
    /**
     * toString on a null subType yields the text "null", not an empty string.
     */
    fun getSubType(): String = dswActivityModel?.interactions?.get(0)?.subType.toString()
    fun getStudentActivityTitle(): String = dswActivityModel?.interactions?.get(0)?.studentActivityTitle.orEmpty()
    fun getInstruction(): String = dswActivityModel?.interactions?.get(0)?.instruction.orEmpty()
    fun getInteractionTitle(): String = dswActivityModel?.interactions?.get(0)?.studentActivityTitle.orEmpty()
    // contents
    fun getCategoriseContent(): ArrayList<DSWInteractionContent?>? = dswActivityModel?.interactions?.get(0)?.contents
    private fun getQuestion(): ArrayList<DSWQuestion>? = dswActivityModel?.interactions?.get(0)?.contents?.get(0)?.question
    private fun getAnswerReference(): ArrayList<String>? = dswActivityModel?.interactions?.get(0)?.contents?.get(0)?.answerReferences
    // content part 2
    fun isFirstItemAsExample() = dswActivityModel?.interactions?.get(0)?.firstItemAsExample
    /**
     * Keeps only entries whose type matches video or audio, ignoring case, in their original
     * order; returns an empty list when there is no media.
     */
    fun getAuxiliaryMedia(): ArrayList<CustomMediaViewData> {
        val mediaFiles = arrayListOf<CustomMediaViewData>()
        dswActivityModel?.interactions?.get(0)?.auxiliaryMedia?.forEach {
            if (it.type.equals("video", false) || it.type.equals("audio", false)) {
                mediaFiles.add(it)
            }
        }
        return mediaFiles
    }

    /**
     * Same filter as the video/audio list but keeps only entries typed image, ignoring case.
     */
    fun getAuxiliaryImageMedia(): ArrayList<CustomMediaViewData> {
        val mediaFiles = arrayListOf<CustomMediaViewData>()
        dswActivityModel?.interactions?.get(0)?.auxiliaryMedia?.forEach {
            if (it.type.equals("image", false)) {
                mediaFiles.add(it)
            }
        }
        return mediaFiles
    }
    /**
     * Returns true when secondaryScreens is null or empty.
     */
    fun isSecondaryScreens() = dswActivityModel?.secondaryScreens.isNullOrEmpty()
    /**
     * Uses secondaryContentMedia of the first screen's first content and falls back to
     * secondaryImages only when that is null.
     */
    fun getSecondaryMedia() = dswActivityModel?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContentMedia ?: dswActivityModel?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryImages
    fun getSecondaryText() = dswActivityModel?.secondaryScreens?.get(0)?.contents?.get(0)?.secondaryContent.orEmpty()

    // Activity Results (API) data
    fun getActivityResultsFromAPI() = dndCategoriseActivityResults ?: JSONObject()
    /**
     * Like the method above, the inferred return type is a common supertype of the saved value and
     * JSONObject, so callers must check which one they got.
     */
    fun getInteractionFromAPI() = dndCategoriseActivityResults?.interactions?.get(0) ?: JSONObject()
    fun getUserAnswerFromAPI(): ArrayList<UserAnswer> = dndCategoriseActivityResults?.interactions?.get(0)?.userAnswer ?: arrayListOf()
    fun getAnswerRefFromAPI(): ArrayList<AnswerRef> = dndCategoriseActivityResults?.interactions?.get(0)?.userAnswer?.get(0)?.answerRef ?: arrayListOf()
    fun getAnswerListFromAPI(): ArrayList<Answers> = dndCategoriseActivityResults?.interactions?.get(0)?.userAnswer?.get(0)?.answers ?: arrayListOf()
    /**
     * With no saved results, the check-answer count defaults to 3.
     */
    fun getCheckAnswerCountFromAPI(): Int = dndCategoriseActivityResults?.interactions?.get(0)?.checkAnswerCount ?: 3
    fun getCheckAnswerStateFromAPI(): Boolean = dndCategoriseActivityResults?.interactions?.get(0)?.checkAnswerState ?: false
    fun isActivityCompletedFromAPI(): Boolean = dndCategoriseActivityResults?.interactions?.get(0)?.completed ?: false
    fun getActivityDuration(): Int = dndCategoriseActivityResults?.duration ?: 0


    // create dnd activity results from API
    fun createDnDCategoriseActivityResults(activityJSONFromAPI: String?) {
        // A null string skips parsing, leaving any earlier parsed results in place.
        activityJSONFromAPI?.let {
            dndCategoriseActivityResults =
                HelperFunctions.gson.fromJson(activityJSONFromAPI, ActivityResults::class.java)
        }
        // Always runs, so the pending save object is rebuilt even when nothing was parsed.
        createDnDActivityResult()
    }


    /**
     * Replaces LessonFlow.dndCategoriseSaveUserData with a fresh results object holding one
     * interaction at index 0, with score and duration at zero and every state flag false; any
     * answers stored on the previous object are dropped.
     */
    fun createDnDActivityResult() {
        val dnDCategoriseActivityResult = ActivityResults().apply {
            contentId = dswActivityModel?.contentId
            activityIndex = LessonFlow.activityIndex
            courseContentId = LessonFlow.courseContentId
            studentId = LessonFlow.studentId
            duration = 0
            score = 0
            val dnDCategoriseInteractions = arrayListOf<Interaction>()
                .apply {
                    val interactionElement = Interaction().apply {
                        activityNumber = getActivityNumber()
                        interactionIndex = 0
                        category = getCategory()
                        firstItemAsExample = isFirstItemAsExample()
                        contentId = getInteractionContentId()
                        checkAnswerState = false
                        nextState = false
                        solutionState = false
                    }
                    add(interactionElement)
                }

            interactions = dnDCategoriseInteractions
        }
        LessonFlow.dndCategoriseSaveUserData = dnDCategoriseActivityResult
    }

    /**
     * Writes the answers, completion, check count, score and duration onto the shared results
     * object in LessonFlow and sends it through saveActivityResultByStudentId, passing its success
     * and error callbacks on to response and error.
     */
    fun saveDnDCategoriseActivityResults(
            globalUserAnswer: UserAnswer,
            isInteractionCompleted: Boolean,
            checkAnswerCount: Int,
            score: Number,
            duration: Int,
        response: (dswActivityResponse: String) -> Unit,
        error: (type: CustomSnackbar.Type, errorMessage: String) -> Unit
    ) {
        // preparing interaction
        val userAnswer = arrayListOf<UserAnswer>()
        // The saved interaction always carries exactly one UserAnswer, wrapping the one passed in.
        userAnswer.add(globalUserAnswer)

        // An unfinished attempt starts from a freshly built object; a completed one reuses the
        // existing object, so if none exists every assignment below is skipped and nothing is
        // sent.
        if (!isInteractionCompleted) createDnDActivityResult()

        // userAnswer;
        LessonFlow.dndCategoriseSaveUserData?.interactions?.get(0)?.userAnswer = userAnswer

        LessonFlow.dndCategoriseSaveUserData?.interactions?.get(0)?.completed = isInteractionCompleted
        // checkAnswerState mirrors completion rather than having its own argument.
        LessonFlow.dndCategoriseSaveUserData?.interactions?.get(0)?.checkAnswerState = isInteractionCompleted
        LessonFlow.dndCategoriseSaveUserData?.interactions?.get(0)?.checkAnswerCount = checkAnswerCount
        LessonFlow.dndCategoriseSaveUserData?.score = score
        LessonFlow.dndCategoriseSaveUserData?.duration = duration

        LessonFlow.dndCategoriseSaveUserData?.let { it ->
            LessonFlow.saveActivityResultByStudentId(
                it,
                dnDCategoriseResponseCallback = { response(it) },
                dnDCategoriseErrorCallback = { type, errorMessage ->
                    error(type, errorMessage)
                })
        }
    }





    /*
    * this function finds the example word (marked with <s></s>) when the first item is an example
    * and marks it as WordCloudState.EXAMPLE_WORD in each category's answers
    * */
    fun convertMasterCategoryListWithFirstItemAsExample(
        masterCategoryList: ArrayList<DSWQuestion>?, answersWordBank: ArrayList<String>?): ArrayList<DSWQuestion>? {
        // A null flag counts as false, leaving the list unchanged.
        val firstItemAsExample = isFirstItemAsExample() == true;
        var firstExampleItem: String? = null
        if (firstItemAsExample) {
            // check if it has <s></s> marking & replace marking with WordCloudState.EXAMPLE_WORD
            answersWordBank?.forEach {
                // If several entries carry the tag, the last one sets the example word; for
                // ["<s>cat</s>", "dog"] it becomes "cat".
                if (it.contains("<s>", true)) {
                    firstExampleItem = it.substringAfter("<s>").substringBefore("</s>")
                }
            }
            masterCategoryList?.forEach { dswQuestion ->
                val answerList = dswQuestion.answers
                answerList?.forEachIndexed { index, answers ->
                    if (answers.answer == firstExampleItem) {
                        // The replacement Answer is built from only wordState and answer; the list
                        // is changed in place, so the returned list is the same object that was
                        // passed in.
                        answerList[index] = Answer(wordState = WordCloudState.EXAMPLE_WORD, answer = answers.answer)
                    }
                }
            }
        }
        return masterCategoryList
    }

    /*
    * this functions checks for a word that should not considered in word bank or it is excluded by teacher
    * */
    fun getFirstExampleItemAndWordList(answerReference: ArrayList<String>): Pair<String?, ArrayList<String>> {
        val firstItemAsExample = isFirstItemAsExample() == true;

        val wordBankExceptExample = arrayListOf<String>()
        var firstExampleItem: String? = null

        answerReference.forEach {
            if (firstItemAsExample && it.contains("<s>", true)) {
                firstExampleItem = it.substringAfter("<s>").substringBefore("</s>")
            } else{
                wordBankExceptExample.add(it)
            }
        }
        return Pair(firstExampleItem, wordBankExceptExample)
    }

    /*
    * this function takes word list and group by occurrence to get the actual count of words
    * */
    fun getWordBankGroupByOccurrence(wordsBank: ArrayList<String>): ArrayList<AnswerReference> {
        val wordBankGroupedList = arrayListOf<AnswerReference>()

        val eachCount = wordsBank.groupingBy { it }.eachCount()

        eachCount.forEach {
            wordBankGroupedList.add(AnswerReference(answer = it.key, count = it.value, wordstate = WordState.NORMAL, actualCount = it.value))
        }
        return loadAnswerReferenceUserListFromAPI(wordBankGroupedList)
    }

    /*
    * this function takes word list grouped by occurrence (getWordBankGroupByOccurrence) and returns total count of words
    * */
    fun getWordTotalCount(wordBankGroupedList: ArrayList<AnswerReference>): Int {
        var totalCount = 0
        wordBankGroupedList.forEach {
            totalCount += it.actualCount
        }
        return totalCount
    }

    /*
    * this function updates the state and count of each word from the user's saved answers (API)
    * */
    private fun loadAnswerReferenceUserListFromAPI(wordBankListExceptExample: ArrayList<AnswerReference>): ArrayList<AnswerReference> {
        // Each saved reference updates only the first grouped entry with the same word.
        getAnswerRefFromAPI().forEach { answerRefByUser ->
            for (answerReference in wordBankListExceptExample) {
                if (answerReference.answer == answerRefByUser.word) {
                    // A saved word marked as used or struck is hidden and its count is reduced by
                    // the saved count; with count 2 and a used saved count of 1 the entry becomes
                    // HIDDEN with count 1; an available word keeps its count.
                    val isWordAvailable = (answerRefByUser.isUsed != true && answerRefByUser.wordStrike != true)
                    answerReference.wordstate = if (isWordAvailable) WordState.NORMAL else WordState.HIDDEN
                    answerReference.count = if (isWordAvailable)  answerReference.count else answerReference.count - answerRefByUser.count
                    // found the word, break the loop to fetch next
                    break
                }
            }
        }
        return wordBankListExceptExample
    }

    /**
     * Builds one AnswerRef per distinct reference, in order of first appearance, then lets the
     * saved references from the API override each one's count and used flag.
     */
    fun getAnswerRefList(answerReference: ArrayList<String>): ArrayList<AnswerRef> {
        val answerRefList = getAnswerRefFromAPI()

        val firstItemAsExample = isFirstItemAsExample()
        val firstItemAsExampleBool = firstItemAsExample == true

        val wordBankGroup = arrayListOf<AnswerRef>()
        answerReference.groupingBy { it }.eachCount().forEach {
            var isWordTaken = false
            var word: String = it.key
            var count = it.value
            var isUsed = false

            // With the flag set, the tagged example starts as used and struck with count 0, under
            // its stripped text; for "<s>cat</s>" the word is "cat".
            if (firstItemAsExampleBool && word.contains("<s>", true)) {
                isUsed = true
                word = word.substringAfter("<s>").substringBefore("</s>")
                isWordTaken = true
                count = 0
            }

            // Every matching saved reference overwrites count and isUsed, so the last match wins,
            // while wordStrike keeps the locally decided value.
            answerRefList.forEach { answerRefByUser ->
                if (answerRefByUser.word == word) {
                    count = answerRefByUser.count
                    isUsed = answerRefByUser.isUsed == true
                }
            }
            val wordBankItemData = AnswerRef(word = word, count = count, isUsed = isUsed, wordStrike = isWordTaken)
            wordBankGroup.add(wordBankItemData)
        }
        return wordBankGroup
    }

    /*
    * this function builds each category with its example word and adds the user's words from API
    * */
    fun getCategoryListForUser(firstItemExampleWord: String?, categoryList: ArrayList<DSWQuestion>): MutableList<CategoryByUser> {
        val categoryWordsByUser = arrayListOf<CategoryByUser>()
        categoryList.forEach { dswQuestion ->
            val answerByUser = arrayListOf<AnswerByUser>()
            val answers = dswQuestion.answers
            answers?.let {
                answers.forEach {
                    if (it.answer == firstItemExampleWord) {
                        answerByUser.add(AnswerByUser(wordstate = WordState.NORMAL, state = WordCloudState.EXAMPLE_WORD, answer = firstItemExampleWord))
                    }
                }
            }
            val oneCategory = CategoryByUser(categoryName = dswQuestion.category, words = answerByUser)
            categoryWordsByUser.add(oneCategory)
        }
        // Categories are built in question order, which the saved answers rely on because they are
        // matched by position.
        return loadTheCategoryUserListFromAPI(firstItemExampleWord, categoryWordsByUser)
    }

    private fun loadTheCategoryUserListFromAPI(firstItemExampleWord: String?, categoryWordsByUser: MutableList<CategoryByUser>): MutableList<CategoryByUser> {
        // The saved answer at position i is added to category i, so more saved answer groups than
        // categories throws IndexOutOfBoundsException.
        getAnswerListFromAPI().forEachIndexed{ index, answerItem->
            val categoryAnswers = answerItem.categoryAnswers
            categoryAnswers?.forEach{
                // The example word was already added when the category was built, so a saved copy
                // of it is skipped.
                if(it.answer != firstItemExampleWord){
                    // A saved state of "true" maps to RIGHT_WORD and "false" to WRONG_WORD;
                    // anything else, including null, becomes NEW_WORD.
                    categoryWordsByUser[index].words?.add(AnswerByUser(answer = it.answer, wordstate =  WordState.NORMAL,
                        state = when(it.state){
                            "true" -> WordCloudState.RIGHT_WORD
                            "false" -> WordCloudState.WRONG_WORD
                            else -> WordCloudState.NEW_WORD
                        }))
                }
            }
        }
        return categoryWordsByUser
    }
}
