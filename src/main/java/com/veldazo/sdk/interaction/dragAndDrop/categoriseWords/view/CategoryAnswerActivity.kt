/*
 * Lists the words currently placed in one category, read from the shared
 * CategoriesAdapter.dAnswerList. For delayed and do-over types only, a tapped word can be moved to
 * another category. The category name, all category names and the feedback type arrive as intent
 * extras in onCreate. A tap remembers the word in movingAnswer and opens
 * CategoryBottomSheetFragment with the other categories. The sheet answers with positionClick (a
 * chosen category) or canceled, and a move rewrites the shared Answer object in place.
 */
package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.HeaderView
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.adapter.CategoriesAdapter
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.fragment.CategoryBottomSheetFragment
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.model.CategoriseWordsModel
import com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.viewModel.CategoriseWordsViewModel.Type
import com.veldazo.sdk.utils.HelperFunctions
import kotlinx.android.synthetic.main.activity_category_answer.*

/**
 * The words placed in one category. Before they are checked (delayed and do-over types) a word
 * can be tapped and moved to another category through the category sheet.
 */
class CategoryAnswerActivity : AppCompatActivity(), HeaderView.Callbacks, CategoryBottomSheetFragment.Callback {

    private var category = ""
    private var categories = ArrayList<String>()
    private var type = Type.INSTANT
    // The word whose tap opened the sheet. It is set before the sheet is shown and cleared once
    // positionClick or canceled has handled it.
    private var movingAnswer: CategoriseWordsModel.Answer? = null
    private var sheet: CategoryBottomSheetFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_answer)
        HelperFunctions.setOrientation(this)
        category = intent.getStringExtra("category") ?: ""
        categories = intent.getStringArrayListExtra("categories") ?: ArrayList()
        // A missing extra, or one that is not a Type, falls back to INSTANT, which makes the rows
        // read-only.
        type = intent.getSerializableExtra("type") as? Type ?: Type.INSTANT
        headerView.setCallback(this)
        headerView.setTitle(HelperFunctions.setHtml(category))
        headerView.findViewById<TextView>(R.id.instructions).visibility = View.GONE
        showAnswers()
    }

    // Only these four types allow moves; INSTANT, INSTANT_DISTRACTOR and the DO_OVER_ACTION types
    // show fixed rows.
    private fun isMovable() = type == Type.DELAYED || type == Type.DELAYED_DISTRACTOR ||
            type == Type.DO_OVER || type == Type.DO_OVER_DISTRACTOR

    private fun showAnswers() {
        answerList.removeAllViews()
        // Rows are rebuilt from the shared list on every call, so a word just moved elsewhere
        // drops out of this screen. The index counts only this category's words, not positions in
        // dAnswerList.
        CategoriesAdapter.dAnswerList.filter { it.category == category }.forEachIndexed { index, answer ->
            val text = layoutInflater.inflate(R.layout.item_choice_category, answerList, false) as TextView
            text.text = HelperFunctions.setHtml(answer.answer)
            text.contentDescription = "answer$index"
            text.setBackgroundResource(R.drawable.bg_option_border)
            text.setTextColor(getColor(R.color.content_iap))
            if (isMovable()) {
                text.setOnClickListener {
                    movingAnswer = answer
                    // Offers every category except the current one, so a chosen move always
                    // changes the word's category.
                    sheet = CategoryBottomSheetFragment.newInstance(ArrayList(categories.filter { it != category })).also {
                        it.show(supportFragmentManager, "CategoryBottomSheetFragment")
                    }
                }
            }
            answerList.addView(text)
        }
    }

    /** The tapped word moves to [category]; with nothing left here the screen closes. */
    override fun positionClick(category: String) {
        movingAnswer?.let {
            it.category = category
            // The score is recomputed from the new category: landing on rightCategory gives 1 and
            // anywhere else gives 0. A distractor's rightCategory is null, so it never matches and
            // always scores 0.
            it.score = if (it.isRight()) 1 else 0
        }
        movingAnswer = null
        CategoriesAdapter.categoriesWiseAnswerList.clear()
        showAnswers()
    }

    override fun canceled() {
        sheet?.dismissAllowingStateLoss()
        sheet = null
        movingAnswer = null
        // Closes the screen once no word in the shared list belongs to this category, so an empty
        // category is not left open.
        if (CategoriesAdapter.dAnswerList.none { it.category == category }) finish()
    }

    override fun closeInteractions() {
        finish()
    }
}
