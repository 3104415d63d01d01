/*
 * Shows an ordering-paragraph exercise as a vertical list of paragraphs that the learner reorders
 * by tapping one paragraph and then tapping an empty slot. setData stores the questions and the
 * answer key, then asks the view model for saved results; its callback builds
 * orderingSentenceAnswerMaster from the saved answer or from the questions, and installs the
 * adapter. The master list is the learner's current order. The adapter keeps its own list of what
 * is drawn, and during a move that list is a copy of the master with empty drop slots between
 * paragraphs. checkAllAnswersCorrect and getSolutions read the master and the answer key and
 * rebuild the adapter.
 */
package com.veldazo.dswplayer.interactions.orderingSentences.view.customView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldazo.dswplayer.ActivityDuration
import com.veldazo.dswplayer.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.dswplayer.databinding.OrderingSentenceTextviewBinding
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.orderingSentences.model.OrderingSentencesModel
import com.veldazo.dswplayer.interactions.orderingSentences.model.ParagraphOrderState
import com.veldazo.dswplayer.interactions.orderingSentences.model.ParagraphState
import com.veldazo.dswplayer.interactions.orderingSentences.model.ParagraphUIState
import com.veldazo.dswplayer.interactions.orderingSentences.viewModel.OrderingViewModel
import com.veldazo.dswplayer.lesson.model.ActivityResults
import com.veldazo.dswplayer.lesson.model.DSWAnswers
import com.veldazo.dswplayer.lesson.model.DSWInteractionContent
import com.veldazo.dswplayer.lesson.model.DSWQuestion

class OrderingSentencesItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    /**
     * Master-list model of the paragraph being moved. findPositionOfSelectedPara sets it when a
     * row is tapped, and dropParaToDroppableContainer reads it; a drop is only reachable once that
     * tap has inserted drop slots.
     */
    lateinit var selectedOrderingSentenceModel: OrderingSentencesModel
    /**
     * Saved result parsed in fetchUserAnswers; only its first interaction and that interaction's
     * first user answer are read.
     */
    private var orderingSentenceActivityResult: ActivityResults? = null

    private var orderingSentencesAdapter: OrderingSentencesAdapter? = null
    private var questions = arrayListOf<DSWQuestion?>()
    private var orderingSentenceAnswer = arrayListOf<OrderingSentencesModel>()
    var contents: ArrayList<DSWInteractionContent>? = null

    /**
     * Receives result, button and loader events; it can be assigned directly or through
     * setCallbackListeners.
     */
    var listener: OrderingCallBacks? = null
    var orderingSentencedViewModel: OrderingViewModel? = null

    /**
     * Toggled by getSolutions: true while the answer key is shown in place of the learner's order.
     */
    var showSolution = false

    /**
     * Once true, NORMAL_PARA and WRONG_PARA rows are bound without click listeners, so nothing can
     * be moved; fetchUserAnswers sets it when the saved interaction is completed.
     */
    var lastAttempt = false

    /**
     * Answer key in the correct order. checkAllAnswersCorrect compares it position by position,
     * getSolutions shows it, and it drives the row locators. Rows are bound with answers!!, so it
     * must not be null while the list is drawn.
     */
    var answers: ArrayList<DSWAnswers>? = arrayListOf()

    // paragraph
    var orderingSentenceAnswerMaster = arrayListOf<OrderingSentencesModel>()

    fun setCallbackListeners(listener: OrderingCallBacks) {
        this.listener = listener
    }

    /**
     * Hooks the host supplies: isAllAnswersCorrect(true) reports a fully correct or already
     * completed exercise, enableButton re-enables the host's action button, setCheckAttemptCount
     * follows a restored attempt count, and removeInteractionLoader follows the first data load.
     */
    interface OrderingCallBacks {
        fun isAllAnswersCorrect(value: Boolean)
        fun enableButton()
        fun setCheckAttemptCount()
        fun removeInteractionLoader()
    }


    /**
     * Grades the learner's order by comparing each master entry's key with the answer key at the
     * same index. A match marks the row RIGHT_PARA unless it is an anchor, which keeps its state;
     * a mismatch marks it WRONG_PARA. Example: keys B,A,C against A,B,C turn rows 0 and 1
     * WRONG_PARA and row 2 RIGHT_PARA, answerCount ends at 1 and the listener is not called.
     * answers must hold at least as many entries as the master list.
     */
    fun checkAllAnswersCorrect() {
        var answerCount = 0
        for (i in 0..orderingSentenceAnswerMaster.size - 1) {
            if (answers?.get(i)?.key == orderingSentenceAnswerMaster[i]?.key) {
                answerCount++
                if(!(orderingSentenceAnswerMaster[i]?.isAnchor == true)){
                    orderingSentenceAnswerMaster[i]?.paragraphState = ParagraphState.RIGHT_PARA
                }

            } else {
                orderingSentenceAnswerMaster[i]?.paragraphState = ParagraphState.WRONG_PARA
            }
        }


        // The listener hears only the all-correct case; a partly correct order produces no
        // callback here.
        if (orderingSentenceAnswerMaster.size == answerCount) {
            listener?.isAllAnswersCorrect(true)
        }

        // A new adapter over the master list is installed so the recoloured states are redrawn.
        orderingSentencesAdapter = OrderingSentencesAdapter(orderingSentenceAnswerMaster)
        adapter = orderingSentencesAdapter
        orderingSentencesAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds the master list from the saved answers or from the questions, then creates the
     * adapter and layout manager; load failures go to the error callback.
     */
    private fun fetchUserAnswers(error: (CustomSnackbar.Type) -> Unit) {
        // fetch the saved user answers
        orderingSentencedViewModel?.getOrderingSentenceActivityResults(
            orderingSentencedViewModel?.dswActivity?.contentId.toString(),{
                if (!it.has("response")) {  // executes only if data already exists
                    orderingSentenceActivityResult =
                        orderingSentencedViewModel?.updateUserAnswers(it)

                    val answer =
                        orderingSentenceActivityResult?.interactions?.get(0)?.userAnswer?.get(0)
                    val answers = answer?.answers

                    // parse the OrderingSentenceModel
                    val (showSolution, parsedModelFromAnswer) = orderingSentencedViewModel?.userAnswerToOrderingSentenceModel(
                        answers!!
                    )!!

                    val completed = orderingSentenceActivityResult?.interactions?.get(0)?.completed

                    // A completed interaction reports success and sets lastAttempt, which locks
                    // the rows; in that case the attempt count and duration are not restored.
                    if (completed == true) {
                        listener?.isAllAnswersCorrect(true)
                        lastAttempt = true
                    } else {
                        //set current attempt count
                        orderingSentencedViewModel?.attemptCount =
                            orderingSentenceActivityResult?.interactions?.get(0)?.checkAnswerCount ?: 0
                        // retryCount starts equal to the restored attempt count.
                        orderingSentencedViewModel?.retryCount =
                            orderingSentencedViewModel?.attemptCount!!
                        listener?.setCheckAttemptCount()
                        orderingSentenceActivityResult?.duration?.let {
                            ActivityDuration.setPreviousActivityDuration(it)
                        }
                        // Here showSolution is the value parsed from the saved answer, which
                        // shadows the field. The button is re-enabled while fewer than three
                        // checks have been made: attemptCount 2 enables it, and 3 does not unless
                        // that flag is true.
                        if (orderingSentencedViewModel?.attemptCount!! < 3 || showSolution) {
                            listener?.enableButton()
                        }
                    }
                    // The parsed saved order becomes the learner's current order.
                    orderingSentenceAnswerMaster = parsedModelFromAnswer
                }else{
                    // With no saved result, the questions' own order is the starting order.
                    orderingSentenceAnswerMaster  =
                        questionToOrderingModel(questions)
                }

                orderingSentencesAdapter =
                    OrderingSentencesAdapter(orderingSentenceAnswerMaster)
                // The layout manager is set only here, so the list has none until this callback
                // runs.
                layoutManager = LinearLayoutManager(context, VERTICAL, false)
                adapter = orderingSentencesAdapter

                // The host's loader is removed once the list is ready, for both saved and fresh
                // data.
                listener?.removeInteractionLoader()
            },{ error(it) }
        )
    }

    /**
     * Stores the questions and the answer key before fetching, because both the fresh-start path
     * and the row locators read them.
     */
    fun setData(
        contents: ArrayList<DSWQuestion?>,
        answer: ArrayList<DSWAnswers>?,error: (CustomSnackbar.Type) -> Unit
    ) {
        this.questions = contents
        this.answers = answer
        fetchUserAnswers { error(it) }

        orderingSentenceAnswer = orderingSentenceAnswerMaster
    }
    // This function will convert the paragraph to OrderingSentencesModel format

    private fun questionToOrderingModel(questions: ArrayList<DSWQuestion?>): ArrayList<OrderingSentencesModel> {
        // Anchors become ANCHOR_PARA and every other question becomes NORMAL_PARA. HTML tags are
        // stripped from the text, and the question order is kept.
        val data = arrayListOf<OrderingSentencesModel>()
        questions.forEach {
            data.add(
                OrderingSentencesModel(
                    paragraph = HelperFunctions.replaceHtmlTags(it?.paragraph.toString()),
                    key = it?.key,
                    paragraphState =  if (it?.isAnchor==true) {
                        ParagraphState.ANCHOR_PARA
                    }else{
                        ParagraphState.NORMAL_PARA
                    },
                    isAnchor = it?.isAnchor==true
                )
            )
        }

        return data
    }

    // This function  will convert the question answer to OrderingSentencesModel
    private fun answerToOrderingSentenceModel(answers: ArrayList<DSWAnswers>): ArrayList<OrderingSentencesModel> {
        // Builds the solution view from the answer key in its correct order. Each key's text is
        // looked up among the questions, anchors stay ANCHOR_PARA and the rest become FINAL_PARA.
        val data = arrayListOf<OrderingSentencesModel>()
        answers.forEach {
            data.add(
                OrderingSentencesModel(
                    paragraph = getParagraphByKey(it?.key.toString()),
                    key = it?.key,
                    paragraphState = if (it?.isAnchor==true) {
                        ParagraphState.ANCHOR_PARA
                    }else{
                        ParagraphState.FINAL_PARA
                    },
                    isAnchor = it?.isAnchor==true
                )
            )
        }
        return data
    }


// get paragraph by key
    private fun getParagraphByKey(key: String): String {
        // Returns the HTML-stripped text of the first question with this key; first throws
        // NoSuchElementException if no question has the key.
        return HelperFunctions.replaceHtmlTags(questions.first { it?.key == key }?.paragraph.toString())
    }

    /**
     * Each call switches between the answer key and the learner's order. Both cases get a fresh
     * adapter, and the master list is left unchanged.
     */
    fun getSolutions() {
        showSolution = !showSolution
        if (showSolution) {
            orderingSentencesAdapter =
                OrderingSentencesAdapter(answers?.let { answerToOrderingSentenceModel(it) } ?: arrayListOf())
            adapter = orderingSentencesAdapter
        } else {
            orderingSentencesAdapter = OrderingSentencesAdapter(orderingSentenceAnswerMaster)
            adapter = orderingSentencesAdapter
        }
        orderingSentencesAdapter?.notifyDataSetChanged()
    }

    // OrderingSentencesAdapter
    inner class OrderingSentencesAdapter(private var orderingSentenceAnswer: ArrayList<OrderingSentencesModel>) :
        RecyclerView.Adapter<OrderingSentencesAdapter.OrderingSentenceViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): OrderingSentenceViewHolder {
            return OrderingSentenceViewHolder(
                OrderingSentenceTextviewBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )
            )
        }

        /**
         * orderingSentenceAnswer here is the adapter's own list, which shadows the outer view's
         * field of the same name; the view holder's methods read and replace this one.
         */
        override fun onBindViewHolder(holder: OrderingSentenceViewHolder, position: Int) {
            val item = orderingSentenceAnswer[position]
            holder.bind(item, position, holder, answers!!)
        }

        override fun getItemCount(): Int {
            return orderingSentenceAnswer.size
        }

        inner class OrderingSentenceViewHolder(itemView: OrderingSentenceTextviewBinding) :
            ViewHolder(itemView.root) {
            /**
             * The binding's questions view; every state in bind restyles this single view.
             */
            private val paragraphTextView = itemView.questions

            // find the index of the selected paragraph
            private fun findPositionOfSelectedPara(selectedPara: String): Int {
                // The first loop keeps the last index whose text equals selectedPara, and the
                // second loop stores the first matching model and returns; with distinct texts
                // both point at the same row. No match throws, so the text passed in must equal a
                // master paragraph.
                var selectedParaIndex = 0

                orderingSentenceAnswerMaster.forEachIndexed { index, it ->
                    selectedParaIndex = if (it.paragraph == selectedPara) {
                        index
                    } else {
                        selectedParaIndex
                    }
                }

                // store the model of the paragraph and return its index
                orderingSentenceAnswerMaster.forEach {
                    if (it.paragraph == selectedPara) {
                        selectedOrderingSentenceModel = it
                        return selectedParaIndex
                    }
                }
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            // iterate the whole OrderingSentencesModel and add drag view here

            private fun expandTheOrderingSentenceList(selectedPara: String) {
                // Builds the display list for a move from copies of the master paragraphs. A
                // DRAG_PARA slot goes before the first paragraph unless it is an anchor, and one
                // goes after every paragraph except a final anchor. Because these are copies, taps
                // here do not alter the master until a drop.
                var anchorFlag = false
                val tempOrderingModel = arrayListOf<OrderingSentencesModel>()
                val selectedParaIndex = findPositionOfSelectedPara(selectedPara)

                orderingSentenceAnswerMaster.forEachIndexed { index, element ->
                    if (index == 0 && element.isAnchor == false) {
                        // The leading slot lets a paragraph move to the top; anchorFlag records
                        // that every later index is shifted by one.
                        tempOrderingModel.add(emptyOrderingSentencesModel())
                        anchorFlag = true
                    }
                    // The tapped row is copied as SELECTED_PARA/SELECTED and anchors as
                    // ANCHOR_PARA/DISABLED. Other rows keep their states, so graded WRONG_PARA and
                    // RIGHT_PARA colours survive the move.
                    tempOrderingModel.add(
                        OrderingSentencesModel(
                            paragraph = HelperFunctions.replaceHtmlTags(element.paragraph.toString()),
                            key = element?.key,
                            paragraphState = if (element.isAnchor) {
                                ParagraphState.ANCHOR_PARA
                            }
                            else if(selectedParaIndex == index){
                                ParagraphState.SELECTED_PARA
                            }
                            else{
                                element.paragraphState
                            },
                            isAnchor = element.isAnchor,
                            paragraphUIState = if (element.isAnchor == true) {
                                ParagraphUIState.DISABLED
                            }
                            else if(selectedParaIndex == index)
                            {
                                ParagraphUIState.SELECTED
                            }
                            else{
                                element.paragraphUIState
                            }

                        )
                    )
                    // The condition reduces to: a slot after every paragraph except a last one
                    // that is an anchor.
                    if ((index != orderingSentenceAnswerMaster.size - 1) || (index == orderingSentenceAnswerMaster.size - 1) && element.isAnchor == false ) {
                        tempOrderingModel.add(emptyOrderingSentencesModel())
                    }
                }

                // Paragraph k sits at index 2k without a leading slot and at 2k+1 with one; i
                // starts at 2k.
                var i = selectedParaIndex+selectedParaIndex

                // Both branches delete the two slots beside the selected paragraph, removing the
                // higher index first so the lower one stays valid. Example with a leading slot and
                // three paragraphs, selecting k=1: the list is slot,p0,slot,p1,slot,p2,slot and
                // i=2 equals size-1, so indices 4 and 2 go. Dropping there would have left the
                // order unchanged.
                if(anchorFlag&&(i==0||i==orderingSentenceAnswerMaster.size-1)){
                    tempOrderingModel.removeAt(i+2)
                    tempOrderingModel.removeAt(i)
                }else{
                    if(anchorFlag)
                        // With a leading slot the paragraph is one index further on. For example,
                        // k=2 gives i=5, which removes 6 and then 4; without a leading slot, k=2
                        // removes 5 and then 3.
                        i++

                    tempOrderingModel.removeAt(i+1)
                    tempOrderingModel.removeAt(i-1)
                }

                // Only the adapter's list is replaced. orderingSentenceAnswerMaster still holds
                // the pre-move order, which the SELECTED_PARA tap relies on to cancel.
                orderingSentenceAnswer = tempOrderingModel
                notifyDataSetChanged()
            }

            // define the empty OrderingSentenceModel
            private fun emptyOrderingSentencesModel(): OrderingSentencesModel {

                // Blank DRAG_PARA entries are the drop slots: no key, no text and no anchor.
                return OrderingSentencesModel(
                    paragraph = "",
                    key = "",
                    paragraphState = ParagraphState.DRAG_PARA,
                    isAnchor = false

                )
            }

            // drop paragraph to droppable container
            private fun dropParaToDroppableContainer(position: Int) {
                // Fills the tapped slot in place with the selected paragraph's key, text, anchor
                // flag and UI state, turning it into a NORMAL_PARA marked CHANGE. The old copy of
                // that paragraph stays in the list as SELECTED_PARA until cleanTheExpandedList
                // removes it.
                orderingSentenceAnswer.forEachIndexed { index, element ->
                    if (position == index && element.paragraphState == ParagraphState.DRAG_PARA) {
                        element.key = selectedOrderingSentenceModel.key
                        element.paragraphState = ParagraphState.NORMAL_PARA
                        element.paragraph = selectedOrderingSentenceModel.paragraph
                        element.isAnchor = selectedOrderingSentenceModel.isAnchor
                        element.paragraphUIState = selectedOrderingSentenceModel.paragraphUIState
                        element.paragraphOrderState = ParagraphOrderState.CHANGE
                    }
                }

                cleanTheExpandedList()
                // Every drop re-enables the host's button.
                listener?.enableButton()
                notifyDataSetChanged()
            }

            // clean the expanded list

            private fun cleanTheExpandedList() {

                // Removes the unused slots first and then the SELECTED_PARA copy at the old place,
                // so the moved paragraph appears once at its new index. The result becomes both
                // the display list and the master, and both names share one list object until the
                // next expansion replaces the adapter's list.
                orderingSentenceAnswerMaster =
                    orderingSentenceAnswer.filterNot { it?.paragraphState == ParagraphState.DRAG_PARA }
                        .toCollection(ArrayList())

                orderingSentenceAnswer =
                    orderingSentenceAnswerMaster.filterNot { it?.paragraphState == ParagraphState.SELECTED_PARA }
                        .toCollection(ArrayList())

                orderingSentenceAnswerMaster = orderingSentenceAnswer


            }

            // set the row's content description from the paragraph's answer index
            private fun setLocators(
                item: OrderingSentencesModel,
                answers: ArrayList<DSWAnswers>
            ) {
                // The description is reset first because rows are reused; a row whose key is not
                // in answers then has none. Example: a key at answers index 2 gives Question2.
                paragraphTextView.contentDescription = null
                for (i in 0..answers.size - 1) {
                    if (item.key == answers?.get(i)?.key) {
                        paragraphTextView.contentDescription = "Question$i"
                    }
                }
            }

            /**
             * Every branch sets the background and a click listener or null. Recycled rows would
             * otherwise keep the previous row's look and listener.
             */
            fun bind(
                item: OrderingSentencesModel,
                position: Int,
                holder: OrderingSentenceViewHolder,
                answers: ArrayList<DSWAnswers>
            ) {

               holder.paragraphTextView.apply {
                   text = item.paragraph.toString()
                   when (item.paragraphState) {

                       ParagraphState.ANCHOR_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.ordering_paragraph_conversation_static_background)
                           setLocators(item, answers)
                           setOnClickListener(null)

                       }

                       ParagraphState.NORMAL_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.ordering_paragraph_ideal_state_background)
                           setLocators(item, answers)
                           if(lastAttempt){
                               holder.paragraphTextView.setOnClickListener(null)
                           }else{
                               setOnClickListener {
                                   // Only rows whose UI state is UNSELECTED start a move. The row
                                   // is highlighted at once, and the list is then rebuilt with
                                   // slots, looked up by the shown text.
                                   if (item.paragraphUIState == ParagraphUIState.UNSELECTED) {
                                       holder.paragraphTextView?.background = ContextCompat.getDrawable(
                                           context,
                                           R.drawable.ordering_paragraph_selected_conversation
                                       )
                                       expandTheOrderingSentenceList(paragraphTextView.text.toString())


                                   }
                               }

                           }
                       }

                       // Tapping the selected paragraph cancels the move by pointing the adapter
                       // back to the untouched master list.
                       ParagraphState.SELECTED_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.ordering_paragraph_selected_conversation)
                           setLocators(item, answers)
                           setOnClickListener {

                                       if (item.paragraphUIState == ParagraphUIState.SELECTED) {
                                           orderingSentenceAnswer = orderingSentenceAnswerMaster
                                           notifyDataSetChanged()

                                       }
                           }
                       }
                       ParagraphState.DRAG_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.dotted_line)
                           // Slots sit at every other position, so position/2+1 numbers them from
                           // 1: position 0 or 1 gives Answer1, and position 3 gives Answer2.
                           contentDescription =
                               "Answer${position / 2 + 1}"

                           setOnClickListener {

                               // position is the bound adapter position and selects which slot is
                               // filled.
                               dropParaToDroppableContainer(position)
                           }

                       }

                       // Correct rows are fixed and can no longer be tapped.
                       ParagraphState.RIGHT_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.ordering_paragraph_correct_state_background)
                           setLocators(item, answers)
                           setOnClickListener(null)

                       }

                       // Solution rows from getSolutions are read-only.
                       ParagraphState.FINAL_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.ordering_paragraph_solution_background)
                           setLocators(item, answers)
                           setOnClickListener(null)

                       }

                       // Wrong rows act like NORMAL_PARA rows and stay movable unless lastAttempt
                       // is set, but they are drawn with the error background.
                       ParagraphState.WRONG_PARA -> {
                           background =
                               ContextCompat.getDrawable(context, R.drawable.ordering_paragraph_error_background)
                           setLocators(item, answers)
                           if(lastAttempt){
                               holder.paragraphTextView.setOnClickListener(null)
                           }
                           else{
                               setOnClickListener {
                                   if (item.paragraphUIState == ParagraphUIState.UNSELECTED) {
                                      holder.paragraphTextView?.background = ContextCompat.getDrawable(
                                           context,
                                           R.drawable.ordering_paragraph_selected_conversation
                                       )
                                       expandTheOrderingSentenceList(paragraphTextView.text.toString())
                                   }
                               }

                           }

                       }

                       else -> {}
                   }
               }
            }

        }


    }


}
