/*
 * Lays out a paragraph as a flow of word chips with ChipsLayoutManager, always left to right. Each
 * Word carries a view type. Types for which the subclass's isOption returns false get a built-in
 * text holder with tags stripped, while option types are created and bound through the subclass's
 * abstract hooks. setData replaces the whole list and redraws every item.
 */
package com.veldazo.sdk.customView.customMedia.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.veldazo.sdk.R
import com.veldazo.sdk.activity.InteractionData

abstract class CustomParagraphView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
    var dataArray: ArrayList<Word>? = null

    init {
        // Forcing LTR keeps words in reading order even when the device locale is right to left.
        ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LTR)
        layoutManager = ChipsLayoutManager.newBuilder(context).build()
        adapter = CustomAdapter(context)
        // With no item animator, the full refresh in setData redraws without animating items.
        itemAnimator = null
    }

    fun setData(data: ArrayList<Word>) {
        dataArray = data
        adapter?.notifyDataSetChanged()
    }

    inner class CustomAdapter(val context: Context) : Adapter<RecyclerView.ViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (isOption(viewType)) {
                this@CustomParagraphView.onCreateViewHolder(parent, viewType)
            } else {
                val view = inflater.inflate(R.layout.item_pool_into_gaps_text, parent, false)
                TextViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return dataArray?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            // If no data is set, this falls back to TEXT, although getItemCount then reports zero
            // items.
            return dataArray?.get(position)?.viewTypeWord ?: TEXT
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder is TextViewHolder) {
                // The regex removes everything from each < to the next >, so "<b>cat</b>" becomes
                // "cat". A missing word gives an empty string.
                holder.text.text = (dataArray?.get(position)?.textWord
                    ?: "").replace(Regex("<[^>]*>"), "")

            } else {
                this@CustomParagraphView.onBindViewHolder(holder, position, dataArray?.get(position))
            }
        }

        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val text: TextView

            init {
                text = itemView.findViewById<TextView>(R.id.text)
            }

        }
    }

    /**
     * Any view type for which this returns false is shown as plain text by the built-in holder.
     */
    abstract fun isOption(viewType: Int): Boolean
    abstract fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder
    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, word: Word?)


    /**
     * viewTypeWord chooses the holder path, and textWord is the text shown for plain items.
     */
    abstract class Word (val viewTypeWord: Int, val textWord: String): InteractionData.InteractionQuestion()


    companion object {
        // Default view type, returned for every position when dataArray is null.
        const val TEXT = 0
    }

}
