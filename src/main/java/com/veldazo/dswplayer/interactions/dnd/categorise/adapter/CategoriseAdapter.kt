/*
 * Shows one card per category, each holding a chip group of words, and lets the user sort words
 * from a Wordbank into those cards by tapping. While no solution is shown, each card is built from
 * the user's placements in categoryListForuser. Once the solution is shown, each card is built
 * from the master answers in categoryList instead. A tap on a bank word followed by a tap on a
 * card adds the word there. A tap on a chip in a card marks it PRESSED and turns on drag mode, and
 * a tap on another card moves it. The drag flags and tappedWordContainerPosition are shared
 * between these handlers, and each change to them is followed by a full refresh. Validation marks
 * placed words right or wrong in place. The save method turns the current placements into a
 * UserAnswer and a score.
 */
package com.veldazo.dswplayer.interactions.dnd.categorise.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.interactions.dnd.categorise.Wordbank
import com.veldazo.dswplayer.interactions.dnd.categorise.model.AnswerByUser
import com.veldazo.dswplayer.interactions.dnd.categorise.model.CategoryByUser
import com.veldazo.dswplayer.interactions.dnd.categorise.model.WordCloudState
import com.veldazo.dswplayer.interactions.dnd.categorise.model.WordState
import com.veldazo.dswplayer.lesson.model.Answers
import com.veldazo.dswplayer.lesson.model.CategoryAnswer
import com.veldazo.dswplayer.lesson.model.DSWQuestion
import com.veldazo.dswplayer.lesson.model.UserAnswer

/**
 * Both lists are read by the same position, so categoryListForuser needs at least as many entries
 * as categoryList, whose size sets the item count.
 */
class CategoriseAdapter(
    private val categoryList: ArrayList<DSWQuestion>,
    private val categoryListForuser: MutableList<CategoryByUser>,
    private val wordBank: Wordbank
) : RecyclerView.Adapter<CategoriseAdapter.CategoriseViewHolder>() {

    /**
     * Read by the chip handlers: when this and drag mode are both true, a tap on any chip or close
     * icon is passed to the card's click handler, so the chip acts as part of the drop target.
     */
    var isWordSelectedFromWordBank = false
    /**
     * Chooses which list onBindViewHolder reads: user placements when false, master answers when
     * true.
     */
    private var isSolutionClicked = false
    /**
     * When true, every card except the one at tappedWordContainerPosition gets a dotted border as
     * a drop target; changed through setDragMode, which also redraws all cards.
     */
    private var isDragMode = false
    private var isDragModeForOtherContainers = false
    /**
     * -1 means the selected word came from the word bank, or that nothing is selected; a value of
     * 0 or more is the index of the card whose chip is PRESSED.
     */
    var tappedWordContainerPosition = -1

    // initialise for the global user answers submission
    var score: Int = 0

    /**
     * Holds the card title and the chip group that receives one chip per word.
     */
    class CategoriseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var categoryTitle: TextView = itemView.findViewById(R.id.categoryText)
        var categoryChipGroup: ChipGroup = itemView.findViewById(R.id.categoryChipGroup)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriseAdapter.CategoriseViewHolder {
        val categoryInflator = LayoutInflater.from(parent.context)
        val categoryView = categoryInflator.inflate(R.layout.category_list, parent, false)
        return CategoriseViewHolder(categoryView)
    }

    /**
     * Rebuilds every chip from data on each bind, because recycled holders keep the views and
     * listeners of their previous position.
     */
    override fun onBindViewHolder(holder: CategoriseViewHolder, position: Int) {
        if (!isSolutionClicked) {
            // Recomputed on every bind so the check-answer button follows the current word totals.
            countWordCompareMasterAndUserDropped()

            val categoriseData: CategoryByUser = categoryListForuser[position]
            holder.categoryTitle.text = categoriseData.categorytitle
            holder.categoryChipGroup.removeAllViews()
            // Chip close icons use the matching label "container<position>(<word>)close", so each
            // card and chip gets its own description.
            holder.categoryChipGroup.contentDescription = "container$position"
            if (categoriseData.words != null) {
                for (answers in categoriseData.words) {
                    val chip = createChip(
                        holder, position, answers.answer.toString(),
                        answers.wordcloudstate, answers.wordstate, categoriseData
                    )
                    holder.categoryChipGroup.addView(chip)
                }
            }
            // The drop handler is set again on each bind so it captures this position and its
            // category entry; chips in drag mode forward their taps here.
            holder.categoryChipGroup.setOnClickListener {
                // Drops are ignored once the attempt counter is 0 or below.
                if (wordBank.checkAnswerAttemptCounter > 0) {
                    val wordSelectedFromBank = wordBank.selectedWord
                    if (wordSelectedFromBank != null && wordSelectedFromBank.isNotEmpty()) {
                        //check if tapped/dragged container is not the the same as the word existing container
                        if (tappedWordContainerPosition == -1 || (tappedWordContainerPosition > -1 && tappedWordContainerPosition != position)) {
                            // Recorded before the move below resets tappedWordContainerPosition to
                            // -1, so the bank is only changed for words that came from it.
                            val isFromWordBank = tappedWordContainerPosition == -1
                            categoriseData.words?.add(
                                AnswerByUser(
                                    answer = wordSelectedFromBank,
                                    wordcloudstate = WordCloudState.NEW_WORD
                                )
                            )
                            //remove word from other container user moved the word to other existed container
                            if (tappedWordContainerPosition > -1 && tappedWordContainerPosition != position) {
                                // The last matching index wins: with source words [a, b, a] and
                                // "a" selected, index 2 is removed. If nothing matches, the
                                // position stays set, so the bank step below is skipped.
                                var removeLastIndex = -1
                                categoryListForuser[tappedWordContainerPosition].words?.forEachIndexed { index, j ->
                                    if (j.answer == wordSelectedFromBank) removeLastIndex = index
                                }
                                if (removeLastIndex > -1) {
                                    categoryListForuser[tappedWordContainerPosition].words?.removeAt(
                                        removeLastIndex
                                    )
                                    tappedWordContainerPosition = -1
                                }
                            }
                            // Reached for a word taken from the word bank, or after a successful
                            // move between containers; only a word from the bank leaves the bank.
                            if (tappedWordContainerPosition == -1) {
                                wordBank.clearSelectedWord()
                                if (isFromWordBank) wordBank.showOrHideWordsInWordBank(wordSelectedFromBank, false)
                                countWordCompareMasterAndUserDropped()
                            }

                            // setDragMode already redraws; the flags after it are cleared before
                            // the final redraw so every card binds with drag mode off.
                            setDragMode(false)
                            isDragModeForOtherContainers = false
                            isWordSelectedFromWordBank = false
                            notifyDataSetChanged()
                        }
                    }
                }
            }
            when {
                // The card that holds the pressed word keeps the plain border, and all other cards
                // are marked as targets.
                isDragMode -> //mark the other containers with a dotted border as drop targets
                    holder.categoryChipGroup.setBackgroundResource(
                        when (tappedWordContainerPosition) {
                            position -> R.drawable.bg_layout_border
                            else -> R.drawable.bg_chips_border_dotted
                        }
                    )
                !isDragMode -> //exit a mode of drag for user to pickup the word tapped from the container.
                    holder.categoryChipGroup.setBackgroundResource(R.drawable.bg_layout_border)
            }
        } else if (isSolutionClicked) {
            // Solution mode shows the master answers in NORMAL state with no user entry, so chip
            // taps there find no list to change.
            val categorisedata: DSWQuestion = categoryList[position]
            holder.categoryTitle.text = categorisedata.category
            holder.categoryChipGroup.removeAllViews()
            holder.categoryChipGroup.contentDescription = "container$position"
            if (categorisedata.answers != null) {
                for (answers in categorisedata.answers) {
                    val chip = createChip(
                        holder, position, answers.answer.toString(), answers.wordcloudstate,
                        WordState.NORMAL
                    )
                    holder.categoryChipGroup.addView(chip)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    /**
     * Styles and wires a chip by its cloud state. FINAL, EXAMPLE and RIGHT chips cannot be
     * selected or removed. NEW and WRONG chips can be selected and closed, and they change
     * emptyCategoryList, which is the user's entry for the card and null in solution mode.
     */
    private fun createChip(
        holder: CategoriseViewHolder,
        position: Int,
        word: String,
        wordCloudState: WordCloudState,
        wordState: WordState?,
        emptyCategoryList: CategoryByUser? = null
    ): Chip {
        val chip = Chip(holder.itemView.context, null, R.style.ChoiceChipStyle)
        chip.apply {
            when (wordCloudState) {
                WordCloudState.FINAL_WORD -> {
                    isCheckable = false
                    setOnClickListener(null)
                    isCloseIconVisible = false
                    chipBackgroundColor =
                        ColorStateList.valueOf(Color.parseColor("#c9eef7"))
                    chipStrokeColor =
                        ColorStateList.valueOf(Color.parseColor("#8bdbef"))
                    chipStrokeWidth = 5F
                }
                // Example and right chips only pass taps to the card while in drag mode, so they
                // can receive drops but not be picked up.
                WordCloudState.EXAMPLE_WORD -> {
                    isCheckable = false
                    isCloseIconVisible = false
                    chipBackgroundColor =
                        ColorStateList.valueOf(Color.parseColor("#e9f4f8"))
                    setOnClickListener {
                        if (isDragMode) holder.categoryChipGroup.performClick()
                    }
                }
                WordCloudState.RIGHT_WORD -> {
                    isCheckable = false
                    isCloseIconVisible = false
                    chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#a6e2f2da"))
                    setOnClickListener {
                        if (isDragMode) holder.categoryChipGroup.performClick()
                    }
                }
                WordCloudState.NEW_WORD, WordCloudState.WRONG_WORD -> {
                    isCheckable = false
                    //tick/cross/x icon
                    if (wordCloudState == WordCloudState.WRONG_WORD) {
                        // The wrong-word stroke and close icon are applied only while attempts
                        // remain.
                        if (wordBank.checkAnswerAttemptCounter != 0) {
                            chipStrokeColor = ColorStateList.valueOf(Color.parseColor("#f12c3e"))
                            chipStrokeWidth = 5F
                            closeIcon = ContextCompat.getDrawable(
                                context,
                                R.drawable.wordcloud_wrong_close
                            )
                            closeIconContentDescription =
                                "container$position($word)close"
                            closeIconTint = ColorStateList.valueOf(Color.parseColor("#f12c3e"))
                            isCloseIconVisible = true
                        }
                        // A pressed wrong word gets the selected look and the standard close icon,
                        // with no stroke, replacing the wrong-word styling above.
                        when (wordState) {
                            WordState.PRESSED -> {
                                chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#8bdbef"))
                                closeIcon = ContextCompat.getDrawable(
                                    context,
                                    R.drawable.wordcloud_close_24
                                )
                                closeIconContentDescription =
                                    "container$position($word)close"
                                closeIconTint = ColorStateList.valueOf(Color.parseColor("#0082a9"))
                                chipStrokeWidth = 0F
                            }
                            WordState.NORMAL -> {
                                chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#40fab5bc"))
                                chipStrokeColor = ColorStateList.valueOf(Color.parseColor("#f12c3e"))
                                chipStrokeWidth = 5F
                            }
                            else -> {}
                        }
                    } else {
                        isCloseIconVisible = true
                        closeIcon = ContextCompat.getDrawable(
                            context,
                            R.drawable.wordcloud_close_24
                        )
                        closeIconContentDescription = "container$position($word)close"
                        when (wordState) {
                            WordState.PRESSED -> chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#8bdbef"))
                            WordState.NORMAL -> chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#c9eef7"))
                            else -> {
                            }
                        }
                        closeIconTint = ColorStateList.valueOf(Color.parseColor("#0082a9"))
                    }
                    // With a bank word selected in drag mode, the tap is a drop on this card.
                    // Otherwise it toggles selection of this word within its card.
                    setOnClickListener {
                        if (isDragMode && isWordSelectedFromWordBank) holder.categoryChipGroup.performClick()
                        else {
                            if (wordBank.checkAnswerAttemptCounter > 0) {
                                emptyCategoryList?.words?.forEachIndexed { index, j ->
                                    val answer: WordState = if (j.answer == text.toString()) {
                                        if (j.wordstate == WordState.PRESSED) {
                                            wordBank.clearSelectedWord()
                                            setDragMode(false)
                                            tappedWordContainerPosition = -1
                                            WordState.NORMAL
                                        } else {
                                            wordBank.saveSelectedWord(text = text.toString())
                                            tappedWordContainerPosition = position
                                            // Clears PRESSED in all cards first, so at most one
                                            // word stays pressed once this loop writes its new
                                            // state.
                                            removePressedStateOfOtherWords()
                                            wordBank.clearSelectedWordFromContainer()
                                            setDragMode(true)
                                            WordState.PRESSED
                                        }
                                    } else WordState.NORMAL
                                    // Entries are replaced rather than edited, and the redraw
                                    // requested by setDragMode runs on a later layout pass, after
                                    // these states are written.
                                    emptyCategoryList.words[index] =
                                        AnswerByUser(
                                            j.answer,
                                            wordcloudstate = j.wordcloudstate,
                                            wordstate = answer
                                        )
                                }
                            }
                        }
                    }
                    // Outside a drop, closing a chip animates it out of the card, shows the word
                    // in the bank again and deletes its last matching entry from the user list.
                    setOnCloseIconClickListener {
                        if (isDragMode && isWordSelectedFromWordBank) holder.categoryChipGroup.performClick()
                        else {
                            TransitionManager.beginDelayedTransition(holder.categoryChipGroup as ViewGroup)
                            holder.categoryChipGroup.removeView(this)
                            wordBank.showOrHideWordsInWordBank(text.toString(), true)
                            var removeLastIndex = -1
                            emptyCategoryList?.words?.forEachIndexed { index, j ->
                                if (j.answer == text.toString()) removeLastIndex = index
                            }
                            emptyCategoryList?.words?.removeAt(removeLastIndex)
                            // The card is redrawn and the totals recounted, because removing a
                            // word can disable the check-answer button.
                            notifyItemChanged(position)
                            countWordCompareMasterAndUserDropped()
                            // Passing true ends drag mode if the closed or any other word was
                            // pressed.
                            removePressedStateFromTheSelectedWordInContainers(true)
                            wordBank.clearSelectedWordFromContainer()
                        }
                    }
                }
                else -> {
                }
            }
            // Shared by every state: rounded corners, text, size and a description equal to the
            // word.
            shapeAppearanceModel = shapeAppearanceModel.withCornerSize(10F)
            this.text = word
            textSize = 16F
            contentDescription = word
        }
        return chip
    }

    /**
     * A full redraw is needed because every card's border depends on drag mode.
     */
    fun setDragMode(mode: Boolean) {
        isDragMode = mode
        notifyDataSetChanged()
    }

    /**
     * Resets every word in every card to NORMAL by replacing its entry, without redrawing; callers
     * redraw later.
     */
    fun removePressedStateOfOtherWords() {
        categoryListForuser.forEach {
            it.words?.forEachIndexed { index, answerByUser ->
                it.words[index] = AnswerByUser(
                    answerByUser.answer,
                    answerByUser.wordcloudstate,
                    wordstate = WordState.NORMAL
                )
            }
        }
    }

    /**
     * Only PRESSED words are reset. Drag mode ends and all cards redraw only when one was found
     * and the call comes from a close icon.
     */
    fun removePressedStateFromTheSelectedWordInContainers(iconCloseEvent: Boolean) {
        //remove the highlight of the clicked word in the container and the container state to be normal
        var wordSelected = false
        categoryListForuser.forEach {
            it.words?.forEachIndexed { index, answerByUser ->
                if (answerByUser.wordstate == WordState.PRESSED) {
                    it.words[index] = AnswerByUser(
                        answerByUser.answer,
                        answerByUser.wordcloudstate,
                        wordstate = WordState.NORMAL
                    )
                    wordSelected = true
                }
            }
        }
        if (wordSelected && iconCloseEvent) {
            isDragMode = false
            notifyDataSetChanged()
        }
    }

    /**
     * Compares each card's words with the master answers at the same index, skipping example
     * words. The first match of a master word is RIGHT, and repeats or unmatched words are WRONG.
     * For example, master [cat, dog] and user [cat, cat, fish] give RIGHT, WRONG, WRONG. States
     * change in place on the user entries.
     */
    fun validateTheWordsInsideContainers() {
        categoryListForuser.forEachIndexed { index, categoryByUser ->
            val answerList = arrayListOf<String>()
            categoryByUser.words?.forEach {
                if (it.wordcloudstate != WordCloudState.EXAMPLE_WORD) {
                    val result = categoryList[index].answers?.firstOrNull { filterNotNull ->
                        filterNotNull.answer == it.answer
                    }
                    if (result != null) {
                        if (answerList.contains(result.answer))
                            it.wordcloudstate = WordCloudState.WRONG_WORD
                        else {
                            it.wordcloudstate = WordCloudState.RIGHT_WORD
                            result.answer?.let { it1 -> answerList.add(it1) }
                        }
                    } else it.wordcloudstate = WordCloudState.WRONG_WORD
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Drag mode is cleared as well, so leaving solution mode later starts with plain borders.
     */
    fun showSolution(showSolutionClicked: Boolean) {
        isSolutionClicked = showSolutionClicked
        isDragMode = false
        notifyDataSetChanged()
    }

    /**
     * True only if every category has as many placed words as master answers and holds only
     * example or right words. A category with another count fails.
     */
    fun validateTheWordsPlacedInsideContainerAreCorrect(): Boolean {
        val answerFinalTest: ArrayList<Boolean> = arrayListOf()
        categoryListForuser.forEachIndexed { index, categoryByUser ->
            val countUserAddedWordsToTheContainer: Int =
                categoryByUser.words?.size ?: 0
            // Stays null when the master answers are null, so the count check below is false and
            // that category fails.
            var countMasterCategoryList: Int? = null
            categoryList[index].answers?.let { countMasterCategoryList = it.size }
            // For example, with 3 master answers, a card holding 3 words passes only if none is
            // NEW or WRONG, while a card holding 2 words fails at once.
            if (countUserAddedWordsToTheContainer == countMasterCategoryList) {
                val result = categoryByUser.words?.filter { filter ->
                    filter.wordcloudstate != WordCloudState.EXAMPLE_WORD && filter.wordcloudstate != WordCloudState.RIGHT_WORD
                } ?: emptyList()
                val isCurrentTestTrue = result.isEmpty()
                answerFinalTest.add(isCurrentTestTrue)
            } else answerFinalTest.add(false)
        }
        val finalNonValidatedWordCounter = answerFinalTest.filter { filter -> filter }.size
        // An empty category list returns false. For results [true, true, false], the 2 passes do
        // not match the 3 entries, so the method returns false.
        return answerFinalTest.size > 0 && finalNonValidatedWordCounter == answerFinalTest.size
    }

    /**
     * The button is enabled when the total number of placed words equals the total number of
     * master answers, whichever cards they are in. For example, master 3+2 and user 4+1 both give
     * 5, so the button is enabled.
     */
    private fun countWordCompareMasterAndUserDropped() {
        val masterWordCount = getWordCountOfMasterCategoryList()
        val userDroppedWordCount = getWordCountDroppedInsideContainer()
        wordBank.enableCheckAnswerButton(enable = masterWordCount == userDroppedWordCount)
    }

    /**
     * Categories whose answers are null add 0.
     */
    private fun getWordCountOfMasterCategoryList(): Int {
        var wordCounter = 0
        categoryList.forEach {
            it.answers?.let { answer -> wordCounter += answer.size }
        }
        return wordCounter
    }

    /**
     * Containers with a null word list add 0; example words already present count like placed
     * words.
     */
    private fun getWordCountDroppedInsideContainer(): Int {
        var wordCounter = 0
        categoryListForuser.forEach {
            it.words?.let { answer -> wordCounter += answer.size }
        }
        return wordCounter
    }

    /**
     * Builds one Answers entry per user card, in card order. The score is reset first, so repeated
     * calls do not add up.
     */
    fun saveUserAnswerToGlobalUserAnswer(): UserAnswer {
        val userAnswer = UserAnswer()
        val chipAnswerList: ArrayList<Answers> = arrayListOf()
        score = 0
        categoryListForuser.forEach {
            val categoryAnswers = Answers()
            val categoryAnswerList: ArrayList<CategoryAnswer> = arrayListOf()
            it.words?.forEach { answerByUser ->
                categoryAnswerList.add(
                    CategoryAnswer(
                        answer = answerByUser.answer.toString(),
                        answerstatus = when (answerByUser.wordcloudstate) {
                            WordCloudState.RIGHT_WORD, WordCloudState.EXAMPLE_WORD -> "true"
                            WordCloudState.WRONG_WORD -> "false"
                            WordCloudState.NEW_WORD -> "updated"
                            else -> ""
                        }
                    )
                )
                // only words validated as right count towards the score
                when (answerByUser.wordcloudstate) {
                    WordCloudState.RIGHT_WORD -> {
                        score += 1
                    }
                    else -> {}
                }
            }
            categoryAnswers.categoryAnswers = categoryAnswerList
            chipAnswerList.add(categoryAnswers)
        }
        userAnswer.answers = chipAnswerList
        return userAnswer
    }
}
