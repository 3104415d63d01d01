/*
 * Shows each LevelListDataClass as a row with its level number, a status line and a progress bar.
 * It reuses BookListAdapter's companion for the status text and the navigation, so both library
 * tabs behave alike.
 */
package com.veldazo.dsw.mylibrary.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dsw.R
import com.veldazo.dsw.mylibrary.LevelListDataClass

/** The rows of the level list; an enabled row opens its level's table of contents. */
class LevelListAdapter(private val levelList: List<LevelListDataClass>) :
    RecyclerView.Adapter<LevelListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val level: TextView = itemView.findViewById(R.id.levelName)
        val status: TextView = itemView.findViewById(R.id.levelStatus)
        val progress: ProgressBar = itemView.findViewById(R.id.levelProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_level, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val level = levelList[position]
        val context = holder.itemView.context
        holder.level.text = context.getString(R.string.level_number_dsw, level.levelId)
        holder.status.text = BookListAdapter.progressText(context, level.enabled, level.reviewMode, level.progress)
        // ProgressBar clamps the value to its range, so a progress above the bar's max shows as
        // full.
        holder.progress.progress = level.progress
        holder.itemView.isEnabled = level.enabled
        // Alpha is set for both states because holders are recycled; setting it only for locked
        // rows would leave a reused enabled row dimmed.
        holder.itemView.alpha = if (level.enabled) 1f else 0.4f
        holder.itemView.setOnClickListener {
            // Guarded by enabled, so a click on a locked row does nothing.
            if (level.enabled) BookListAdapter.openTableOfContents(context, level.levelId, level.progress)
        }
    }

    override fun getItemCount(): Int = levelList.size
}
