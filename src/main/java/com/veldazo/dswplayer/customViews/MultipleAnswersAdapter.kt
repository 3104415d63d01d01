/*
 * Shows a growing list of HTML strings, one padded TextView per row, rendering markup such as bold
 * through HtmlCompat.
 */
package com.veldazo.dswplayer.customViews

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

/** Lists the accepted answers of a gap; an entry may mark the user's answer in bold. */
class MultipleAnswersAdapter(val context: Context) : RecyclerView.Adapter<MultipleAnswersAdapter.ViewHolder>() {

    private val items = arrayListOf<String>()

    /**
     * Appends rather than replaces, so two calls show both lists one after the other; every row is
     * then redrawn.
     */
    fun addItems(items: ArrayList<String>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val text = TextView(context)
        /**
         * 8dp in pixels: at a density of 2.0 that is 16 px above and below and 32 px at the sides.
         */
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        text.setPadding(padding * 2, padding, padding * 2, padding)
        return ViewHolder(text)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = HtmlCompat.fromHtml(items[position], HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    override fun getItemCount(): Int = items.size
}
