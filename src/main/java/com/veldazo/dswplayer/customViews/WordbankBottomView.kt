/*
 * Shows word bank entries as a horizontal, non-animated list. setData swaps in a new list and
 * triggers a full rebind. The inner adapter reads wordbankArray directly on every bind, so the
 * list the view holds is always the one displayed. A row is greyed as a hint when its raw name
 * contains an s tag. A count badge appears only when totalCount exceeds 1.
 */
package com.veldazo.dswplayer.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.helpers.HelperFunctions
import com.veldazo.dswplayer.interactions.fillIn.model.WordBankReference

class WordbankBottomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {


    var wordbankArray: ArrayList<WordBankReference>? = null

    init {
        setLayoutManager()
        adapter = context.let { CustomAdapter(it) }
        // Without an item animator, the full-list refresh in setData rebinds rows in place with no
        // change animation.
        itemAnimator = null
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show up on the next
     * rebind.
     */
    fun setData(data: ArrayList<WordBankReference>) {
        wordbankArray = data
        adapter?.notifyDataSetChanged()
    }

    fun setLayoutManager() {
        val mLayoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        layoutManager = mLayoutManager
    }

    inner class CustomAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = this.inflater.inflate(R.layout.wordbank_bottom_sheet, parent, false)
            return TextViewHolder(view)
        }

        override fun getItemCount(): Int {
            // A null list gives zero rows, so the view renders empty before setData is called.
            return wordbankArray?.size ?: 0
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TextViewHolder) {

                holder.wordbankText.text = HelperFunctions.replaceHtmlTags(wordbankArray?.get(position)?.wordName ?: "")
                // The s tag is checked on the raw name, before replaceHtmlTags is applied for
                // display.
                if (wordbankArray?.get(position)?.wordName?.contains("<s>") == true) {
                    holder.wordbankText.setTextColor(context.getColor(R.color.hint_dsw))
                } else {
                    holder.wordbankText.setTextColor(context.getColor(R.color.activity_text))
                }
                // A missing totalCount defaults to 1 and hides the badge. For example, a count of
                // 3 shows "3", while 1 or null hides the badge.
                if ((wordbankArray?.get(position)?.totalCount ?: 1) > 1) {
                    holder.wordbankCount.visibility = VISIBLE
                    holder.wordbankCount.text = wordbankArray?.get(position)?.totalCount.toString()
                } else {
                    holder.wordbankCount.visibility = GONE
                }
            }
        }


        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val wordbankText: TextView = itemView.findViewById(R.id.wordbankText)
            val wordbankCount: TextView = itemView.findViewById(R.id.wordbankCount)
        }
    }
}
