/*
 * Shows the exercise's category names as a horizontal row of cards inside a bottom sheet dialog.
 * newInstance stores the names in a companion field that the inner adapter reads, so it has to run
 * before the fragment shows its list. When a card is tapped, the adapter reports the category to
 * the hosting activity through Callback.positionClick. The card shows a dropped look for one
 * second, then the adapter calls canceled. Cancelling the dialog itself calls canceled as well.
 */
package com.veldazo.sdk.interaction.dragAndDrop.categoriseWords.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.veldazo.sdk.R
import com.veldazo.sdk.utils.HelperFunctions

class CategoryBottomSheetFragment : BottomSheetDialogFragment(){

    var callback: Callback? = null
    var adapter: BottomSheetAdapter? = null

    var isDisable = false

    companion object {
        /**
         * Shared by all instances and kept only in memory; it is not stored in the fragment's
         * arguments.
         */
        private var categoryList: ArrayList<String> = ArrayList()

        fun newInstance(categoryList: ArrayList<String>): CategoryBottomSheetFragment {
            this.categoryList = categoryList
            return CategoryBottomSheetFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isDisable = false
        // Stays null when the hosting activity does not implement Callback, and in that case taps
        // and cancels notify nobody.
        callback = activity as? Callback
        return inflater.inflate(R.layout.fragment_categorise_words, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // On tablets, once the dialog is shown, the sheet is forced to the half-expanded state.
        if (resources.getBoolean(R.bool.is_tablet)) {
            dialog.setOnShowListener {
                val bottomSheetInternal =
                    dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? FrameLayout
                bottomSheetInternal?.let {
                    val behaviour = BottomSheetBehavior.from(it)
                    behaviour.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                }
            }
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = BottomSheetAdapter(context!!)
        (this.view?.findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        (this.view?.findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = adapter
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        callback?.canceled()
    }

    inner class BottomSheetAdapter(val context: Context) : RecyclerView.Adapter<BottomSheetAdapter.CustomViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Blocks further taps on any card while the one-second feedback for an earlier tap is
         * still running.
         */
        var isClicked = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
            val view: View = inflater.inflate(R.layout.item_category_box, parent, false)
            return CustomViewHolder(view)
        }

        override fun getItemCount(): Int {
            return categoryList.size
        }

        override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

            setItemSpacing(holder.cardView,position)

            categoryList.let {
                holder.textView.text = HelperFunctions.setHtml(it[position])
                holder.textView.tag = position
                holder.textView.contentDescription = HelperFunctions.setHtml(it[position])
                holder.cardView.contentDescription = "category_title_$position"
            }

            // Resets the background on every bind, because a recycled card may still show the
            // dropped look.
            holder.cardView.setBackgroundResource(R.drawable.categorise_drop_down_bg_selected)
        }

        /**
         * Margins are in pixels and the checks run in order, so with 3 items: position 0 gets left
         * 40, position 1 gets left 24, and position 2 gets left 24 and right 32. A single item
         * matches the last-item branch first and gets 24 and 32.
         */
        private fun setItemSpacing(cardView: CircularRevealCardView, position: Int) {
            val layoutParams = cardView.layoutParams as RecyclerView.LayoutParams

            when (position){
                categoryList.size - 1 -> { layoutParams.setMargins(24,0,32,0) }
                0 -> { layoutParams.setMargins(40,0,0,0) }
                else -> { layoutParams.setMargins(24,0,0,0) }
            }

            cardView.layoutParams = layoutParams
        }


        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.category)
            val cardView: CircularRevealCardView = itemView.findViewById(R.id.cardView)

            init {
                itemView.setOnClickListener {
                    if (!isClicked)
                    {
                        isClicked = true

                        // The host is notified right away; the visual feedback and the later
                        // canceled call come after.
                        callback?.positionClick(categoryList[adapterPosition])

                        textView.visibility = View.GONE
                        cardView.setBackgroundResource(R.drawable.dropped_category_selected)

                        // The Handler is created on the main thread during the click, so the
                        // restore code also runs on the main thread one second later.
                        Handler().postDelayed( {
                            cardView.setBackgroundResource(R.drawable.categorise_drop_down_bg_selected)
                            callback?.canceled()
                            textView.visibility = View.VISIBLE
                            isClicked = false
                        }, 1000)
                    }
                }
            }
        }
    }

    interface Callback{
        fun positionClick(category:String)
        fun canceled()
    }

}
