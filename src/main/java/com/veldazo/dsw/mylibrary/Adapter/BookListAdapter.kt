/*
 * Shows one cover per BookListDataClass in a RecyclerView, with its level number and a status
 * line. The companion holds the status wording and the navigation to the table of contents.
 * LevelListAdapter calls the same companion, so both library views word and route levels alike.
 */
package com.veldazo.dsw.mylibrary.Adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dsw.R
import com.veldazo.dsw.mylibrary.BookListDataClass
import com.veldazo.dsw.tableofcontent.TocActivity

/** The covers of the book carousel; an enabled cover opens its level's table of contents. */
class BookListAdapter(private val bookList: List<BookListDataClass>) :
    RecyclerView.Adapter<BookListAdapter.ViewHolder>() {

    /**
     * Looks up the three views once per inflated item; recycled holders reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.bookCover)
        val level: TextView = itemView.findViewById(R.id.bookLevel)
        val progress: TextView = itemView.findViewById(R.id.bookProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_book_cover, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = bookList[position]
        val context = holder.itemView.context
        holder.cover.setImageResource(book.image)
        holder.level.text = context.getString(R.string.level_number_dsw, book.levelId)
        // The status text comes from progressText, which checks the lock before review mode.
        holder.progress.text = progressText(context, book.enabled, book.reviewMode, book.progress)
        holder.itemView.isEnabled = book.enabled
        // The listener checks enabled itself, so a locked cover does nothing even if a click
        // reaches it.
        holder.itemView.setOnClickListener {
            if (book.enabled) openTableOfContents(context, book.levelId, book.progress)
        }
    }

    override fun getItemCount(): Int = bookList.size

    companion object {
        /**
         * A lock wins over review: enabled false with reviewMode 1 gives the locked text. Only
         * reviewMode exactly 1 counts as review; with enabled true, 0, 2 or any other value shows
         * the progress, e.g. progress 45 formats level_progress_dsw with 45.
         */
        fun progressText(context: android.content.Context, enabled: Boolean, reviewMode: Int, progress: Int): String = when {
            !enabled -> context.getString(R.string.level_locked_dsw)
            reviewMode == 1 -> context.getString(R.string.level_review_dsw)
            else -> context.getString(R.string.level_progress_dsw, progress)
        }

        /** Opens the level and closes the library; the table of contents returns to a new one. */
        fun openTableOfContents(context: android.content.Context, levelId: Int, progress: Int) {
            // The level and its progress travel as Int extras under the keys levelId and
            // levelProgress; a context that is not itself an Activity, such as a wrapper, fails
            // the as? check and is left running.
            context.startActivity(
                Intent(context, TocActivity::class.java)
                    .putExtra("levelId", levelId)
                    .putExtra("levelProgress", progress)
            )
            (context as? Activity)?.finish()
        }
    }
}
