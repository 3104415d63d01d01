/*
 * Binds each MyLastEncounterData to a row that shows progress, unit, date, time, teacher and a
 * feedback section that can be opened and closed. The adapter reads the list the activity passed
 * in directly, so the activity's in-place refills appear after it calls notifyDataSetChanged. The
 * status text decides whether the row shows the repeat label or the completed layout. Feedback
 * starts closed on every bind and is toggled from either the feedback label or the arrow.
 */
package com.veldazo.ls.lib.features.myLastEncounter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.ls.lib.R
import com.veldazo.ls.lib.customView.SemiCircularProgressBarViewLS

class MyLastEncounterAdapter(context: Context, val data: List<MyLastEncounterData>): RecyclerView.Adapter<MyLastEncounterAdapter.CustomViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    class CustomViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val progress: SemiCircularProgressBarViewLS = itemView.findViewById(R.id.myLastEncounterCircularProgress)
        val percentage: TextView = itemView.findViewById(R.id.myLastEncounterPercentageTextView)
        val title: TextView = itemView.findViewById(R.id.myLastEncounterTitleTextView)
        val dataTime: TextView = itemView.findViewById(R.id.myLastEncounterDataTextView)
        val repeat: TextView = itemView.findViewById(R.id.repeatTextView)
        val complete: LinearLayout = itemView.findViewById(R.id.myLastEncounterStatusLayout)
        val teacherName: TextView = itemView.findViewById(R.id.myLastEncounterTeacherNameTextView)
        val feedbackTextView: TextView = itemView.findViewById(R.id.myLastEncounterFeedbackTextView)
        val feedbackArrowImageView: ImageView = itemView.findViewById(R.id.myLastEncounterArrowImageView)
        val feedbackText: TextView = itemView.findViewById(R.id.myLastEncounterTeacherFeedbackTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = inflater.inflate(R.layout.item_my_last_encounter, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val currItem = data[position]

        // A null percentage is shown as 0 in both the bar and the text, so null becomes "0%".
        holder.progress.setProgress(currItem.percentage ?: 0)
        holder.percentage.text = "${currItem.percentage?:0}%"
        holder.title.text = "Encounter ${currItem.unit}"
        holder.teacherName.text = currItem.teacherName

        // Only the four listed status texts set the labels and the date line; any other status
        // changes neither.
        when(currItem.statusText) {
            "Repeat", "No Show", "Technology" -> {
                holder.complete.visibility = View.GONE
                holder.repeat.visibility = View.VISIBLE
                holder.repeat.text = currItem.statusText
                // Repeat-type rows put the time on a second line, for example "Unit 3  |
                // date,\ntime", while "Continue" keeps it on one line.
                holder.dataTime.text = "Unit ${currItem.unit}  |  ${currItem.date},\n${currItem.time}"
            }

            "Continue" -> {
                holder.dataTime.text = "Unit ${currItem.unit}  |  ${currItem.date}, ${currItem.time}"
                holder.repeat.visibility = View.GONE
                holder.complete.visibility = View.VISIBLE

            }
        }

        holder.feedbackText.text = currItem.feedback

        // One listener serves both the label and the arrow and toggles based on the current
        // visibility of feedbackText. If it is visible, it collapses and the arrow goes to 0°;
        // otherwise it expands and the arrow turns 180°.
        val myClickListener = View.OnClickListener {
            if (holder.feedbackText.visibility == View.VISIBLE) {
                holder.feedbackArrowImageView.setRotation(0F)
                holder.feedbackArrowImageView.contentDescription = "closeFeedback"
                holder.feedbackText.visibility = View.GONE
            } else {
                holder.feedbackArrowImageView.setRotation(180F)
                holder.feedbackArrowImageView.contentDescription = "openFeedback"
                holder.feedbackText.visibility = View.VISIBLE
            }
        }


        holder.feedbackTextView.setOnClickListener(myClickListener)
        holder.feedbackArrowImageView.setOnClickListener(myClickListener)


        // Reset to closed on every bind, so a recycled holder that was opened for another row does
        // not show this row's feedback open.
        holder.feedbackArrowImageView.setRotation(0F)
        holder.feedbackText.visibility = View.GONE


    }


    /**
     * The count comes from the shared list, so it reflects the activity's latest refill.
     */
    override fun getItemCount(): Int {
        return data.size
    }
}
