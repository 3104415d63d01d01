package com.veldazo.sdk.interaction.flashCards.quiz.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.flashCards.quiz.model.QuizModel

/** The cards of the quiz stack; each card face is card_item_quiz showing the card's statement. */
class QuizCardAdapter(context: Context, private var items: ArrayList<QuizModel.Contents>) :
    ArrayAdapter<QuizModel.Contents>(context, R.layout.card_item_quiz, items) {

    /** Shows the view model's card queue itself, so a card moved to the back shows up on the next notify. */
    fun updateContents(contents: ArrayList<QuizModel.Contents>) {
        items = contents
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): QuizModel.Contents? = items.getOrNull(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.card_item_quiz, parent, false)
        view.findViewById<TextView>(R.id.cardText)?.text = getItem(position)?.frontText
        view.contentDescription = getItem(position)?.contentId
        return view
    }
}
