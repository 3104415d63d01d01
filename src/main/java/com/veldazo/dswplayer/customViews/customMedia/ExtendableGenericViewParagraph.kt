/*
 * Adds paragraph rows to the media list: setData installs a ParagraphAdapter, which turns
 * PARAGRAPH rows into nested wrapping word lists and hands other rows to the base adapter. Each
 * paragraph row owns a WordAdapter over its words; plain words are built and bound here with their
 * markup stripped, and every other word type goes to the subclass through the two abstract hooks.
 * After changing a gap, a subclass calls notifyNonCustomItems to rebind every paragraph row.
 */
package com.veldazo.dswplayer.customViews.customMedia

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.customViews.customMedia.commonData.CustomMediaViewData
import com.veldazo.dswplayer.customViews.customMedia.components.CustomParagraphView

/**
 * A media list whose rows of type [PARAGRAPH] are paragraphs of words laid out in wrapping lines.
 * Plain words (type 0) are drawn as text; every other word type is an interaction gap, created and
 * bound by the subclass.
 */
abstract class ExtendableGenericViewParagraph(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : BaseGenericView(context, attrs, defStyle) {

    /**
     * Called only for non-plain word types; the returned holder is laid out inside a wrapping
     * flexbox line.
     */
    abstract fun onCreateViewHolderCustomView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * position is the word's index within its own paragraph, not the row's index in the outer
     * list.
     */
    abstract fun onBindViewHolderCustomView(
        holder: RecyclerView.ViewHolder,
        position: Int,
        word: CustomParagraphView.Word?
    )

    fun setData(
        data: ArrayList<CustomMediaViewAdapterData>,
        media: ArrayList<CustomMediaViewData>,
        subtype: String
    ) {
        // The adapter is attached before dataArray and media are assigned; the final notify makes
        // it read the new data.
        customAdapter = ParagraphAdapter()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = customAdapter
        this.media = media
        this.subtype = subtype
        dataArray = data
        customAdapter?.notifyDataSetChanged()
    }

    /** Rebinds the paragraph rows, so the gaps show their current state. */
    fun notifyNonCustomItems() {
        // Only paragraph rows are notified: with rows [image, paragraph, paragraph], indexes 1 and
        // 2 rebind and the image row is left alone.
        dataArray.forEachIndexed { index, item ->
            if (item.type == PARAGRAPH) customAdapter?.notifyItemChanged(index)
        }
    }

    inner class ParagraphAdapter : CustomMediaViewAdapter() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == PARAGRAPH) {
                return ParagraphViewHolder(inflaterDSW.inflate(R.layout.item_paragraph_dsw, parent, false))
            }
            return super.onCreateViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ParagraphViewHolder) {
                @Suppress("UNCHECKED_CAST")
                holder.words = (dataArray[position].otherData as? List<CustomParagraphView.Word>) ?: emptyList()
                // Every word is rebound each time, since a recycled holder may now show a
                // different paragraph.
                holder.wordAdapter.notifyDataSetChanged()
            } else {
                super.onBindViewHolder(holder, position)
            }
        }
    }

    inner class ParagraphViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var words: List<CustomParagraphView.Word> = emptyList()
        val wordAdapter = WordAdapter(this)

        init {
            val list = itemView.findViewById<RecyclerView>(R.id.paragraphRecyclerView)
            // Forced left to right so words keep their order even in a right-to-left locale.
            ViewCompat.setLayoutDirection(list, ViewCompat.LAYOUT_DIRECTION_LTR)
            list.layoutManager = FlexboxLayoutManager(context).apply { flexWrap = FlexWrap.WRAP }
            // With no item animator, rebinding a gap does not fade or flash the words.
            list.itemAnimator = null
            list.adapter = wordAdapter
        }
    }

    inner class WordAdapter(private val row: ParagraphViewHolder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = row.words.size

        /**
         * Each word's own type picks its holder, so a gap view is recycled only for gaps of the
         * same type.
         */
        override fun getItemViewType(position: Int): Int = row.words[position].viewTypeWord

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == CustomParagraphView.TEXT) {
                return WordViewHolder(inflaterDSW.inflate(R.layout.item_paragraph_word_dsw, parent, false))
            }
            return onCreateViewHolderCustomView(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val word = row.words[position]
            if (holder is WordViewHolder) {
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                // Tags are stripped, leaving plain text: "<b>cat</b>," shows as "cat,". The size
                // uses the shared fontSize in sp.
                holder.text.text = word.textWord.replace(Regex("<[^>]*>"), "")
            } else {
                onBindViewHolderCustomView(holder, position, word)
            }
        }
    }

    class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)
    }

    companion object {
        const val PARAGRAPH = 5
    }
}
