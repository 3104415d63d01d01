/*
 * Shows a level's units and lessons in one flat RecyclerView list with two row types. The unit
 * list is flattened once, when the adapter is built. getItemViewType picks the type from each
 * row's class, and onBindViewHolder fills a title for units, and a title plus status text for
 * lessons.
 */
package com.veldazo.dsw.tableofcontent.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dsw.R
import com.veldazo.dsw.tableofcontent.Model.Lessons
import com.veldazo.dsw.tableofcontent.Model.TocUnit

/** The units of a level, each followed by its lessons with their state. */
class TocAdapter(units: List<TocUnit>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each unit is followed by its lessons: units A (a1, a2) and B (b1) become [A, a1, a2, B, b1],
     * five rows. A unit with no lessons yields only its own row.
     */
    private val rows: List<Any> = units.flatMap { listOf<Any>(it) + it.lessons }

    class UnitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tocUnitTitle)
    }

    class LessonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tocLessonTitle)
        val status: TextView = itemView.findViewById(R.id.tocLessonStatus)
    }

    /**
     * Anything that is not a TocUnit counts as a lesson; for the example above the types run 0, 1,
     * 1, 0, 1.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position] is TocUnit) UNIT else LESSON

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == UNIT) UnitViewHolder(inflater.inflate(R.layout.item_toc_unit, parent, false))
        else LessonViewHolder(inflater.inflate(R.layout.item_toc_lesson, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Both the holder and the row type are checked, so a mismatch binds nothing instead of
        // failing on a cast.
        if (holder is UnitViewHolder && row is TocUnit) {
            holder.title.text = row.title
        } else if (holder is LessonViewHolder && row is Lessons) {
            val context = holder.itemView.context
            holder.title.text = row.title
            // The done count comes from the activities list, but the total comes from
            // activityCount, e.g. 3 completed activities and activityCount 5 give the in-progress
            // text with 3 and 5.
            val done = row.activities.count { it.isCompleted() }
            // A null status, or any value other than 1 and 2, falls to the not-started text.
            holder.status.text = when (row.status) {
                2 -> context.getString(R.string.lesson_completed_toc_dsw)
                1 -> context.getString(R.string.lesson_in_progress_dsw, done, row.activityCount)
                else -> context.getString(R.string.lesson_not_started_dsw)
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    companion object {
        private const val UNIT = 0
        private const val LESSON = 1
    }
}
