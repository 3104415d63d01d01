package com.veldazo.dswplayer

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dswplayer.databinding.PopupListBinding
import com.veldazo.dswplayer.lesson.model.DSWActivityState

/**
 * The RecyclerView Adapter for pop up
 * */
class PopUpAdapter(
    val recyclerView: RecyclerView,
    val context: Context,
    popUpInterface: PopUpInterface?
) :
    RecyclerView.Adapter<PopUpAdapter.ViewHolder>() {

    // Interface
    private var popUpInterface: PopUpInterface? = popUpInterface

    // The list of activities
    private var listItems: ArrayList<DSWActivityState>? = LessonFlow.activityList

    // View holder
    inner class ViewHolder(binding: PopupListBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private var itemText: TextView = binding.text
        private var itemSideline: View = binding.strip

        /**
        Bind data to view
         * @param: value: DSWActivityState?
         * @param: position Int
         * */
        fun bindViewToData(value: DSWActivityState?, position: Int) {
            // Rows are recycled, so the sideline, typeface, colours and check icon go back to their
            // defaults before the state checks below may change them.
            itemSideline.visibility = View.GONE
            itemText.text = value?.activityNumber
            itemText.typeface = Typeface.DEFAULT
            itemText.setTextColor(ContextCompat.getColor(context, R.color.activity_text))
            itemText.background = null
            itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            if(value?.active == true) {
                itemSideline.visibility = View.VISIBLE
                itemText.typeface = Typeface.DEFAULT_BOLD
                itemText.setTextColor(ContextCompat.getColor(context, R.color.current_page))
                itemText.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_current_page))
            }
            if(value?.completed == true) {
                itemText.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_check_line,
                    0
                )
                itemText.setTextColor(ContextCompat.getColor(context, R.color.completed_page))
            }
            itemText.setOnClickListener {
                // Tapping the current activity does nothing. Otherwise the list is hidden, the new
                // row is marked active, and then the callback gets the chosen position.
                if(LessonFlow.activityIndex != position) {
                    recyclerView.visibility = View.GONE
                    setSelectedAsActive(position)
                    popUpInterface?.saveAnswersCallBack(position)
                }
            }
        }

        /**
         * Mark the item at the given position as the only active one
         * @param: index: Int
         * */
        private fun setSelectedAsActive(index: Int) {
            // listItems holds the same list object as LessonFlow.activityList, so this changes the
            // shared states. Afterwards only the row at index is active, or none if index is out
            // of range.
            listItems?.forEachIndexed { localIndex, state ->
                state.active = false
                if(localIndex == index) {
                    state.active = true
                }
            }
            // Two rows change at once (the old active row and the new one), so the whole list is
            // redrawn.
            notifyDataSetChanged()
        }
    }

    // Create Pop up view holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = PopupListBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    // Get list size
    override fun getItemCount(): Int {
        // LessonFlow.activityList must not be null when the adapter is built. The reference is
        // taken once, at construction.
        return listItems!!.size
    }

    // Bind view to data
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindViewToData(listItems?.get(position), position)
    }
}
