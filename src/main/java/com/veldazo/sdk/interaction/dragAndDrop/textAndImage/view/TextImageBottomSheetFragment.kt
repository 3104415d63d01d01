/*
 * Shows answer options as a list in a bottom sheet and reports the one the user taps back to the
 * host activity. The host provides the options through the Callback interface, which onCreateView
 * picks up by casting the activity. The adapter asks getData for the option count and for each
 * option on every count and bind, drawing selected options as disabled and the rest as tappable.
 * Tapping an unselected option sets isDisable, restyles the tapped view and posts a runnable that
 * calls positionClick after 300 ms. Cancelling the sheet removes that runnable before calling
 * canceled on the host.
 */
package com.veldazo.sdk.interaction.dragAndDrop.textAndImage.view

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
import com.veldazo.sdk.R
import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.viewModel.TextAndImageViewModelDataCallback
import com.veldazo.sdk.utils.HelperFunctions

class TextImageBottomSheetFragment : BottomSheetDialogFragment() {

    var callback: Callback? = null
    /**
     * Shared by the click path and onCancel, so a click still waiting to be reported when the
     * sheet is cancelled can be removed.
     */
    val handler = Handler()
    var runnable: Runnable? = null
    /**
     * Set after the first accepted tap and cleared only in onCreateView, so at most one
     * positionClick is scheduled for each created view.
     */
    var isDisable = false
    var adapter: BottomSheetAdapter? = null

    companion object {

        fun newInstance(): TextImageBottomSheetFragment {
            return TextImageBottomSheetFragment()
        }

        const val OPTION_KEY = "option"

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isDisable = false
        // If the activity does not implement Callback, callback stays null, the list shows no rows
        // and taps report nothing.
        callback = activity as? Callback
        return inflater.inflate(R.layout.fragment_match_response_bottom_sheet, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)

        // The sheet view is looked up inside the show listener; on other devices the behaviour's
        // state is left as it is.
        if (resources.getBoolean(R.bool.is_tablet)) {

            // On tablets the sheet opens fully expanded
            dialog.setOnShowListener {

                val bottomSheet =
                    dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? FrameLayout
                val behavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter holds no data of its own; every count, bind and click goes back to
        // callback.getData().
        adapter = BottomSheetAdapter(context!!)
        (this.view?.findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        (this.view?.findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = adapter
    }

    override fun onCancel(dialog: DialogInterface) {
        // The pending runnable is removed first, so a tap made just before cancelling never
        // reaches positionClick after canceled has run.
        if (runnable != null) {
            handler.removeCallbacks(runnable!!)
        }

        super.onCancel(dialog)
        callback?.canceled()

    }

    interface Callback {

        fun getData(): TextAndImageViewModelDataCallback?
        fun positionClick(position: Int)
        fun canceled()
    }

    inner class BottomSheetAdapter(val context: Context) : RecyclerView.Adapter<BottomSheetAdapter.CustomViewHolder>() {

        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
            val view = inflater.inflate(R.layout.item_ordering_paragraph_movable, parent, false)
            return CustomViewHolder(view)
        }

        override fun getItemCount(): Int {

            // A null callback, null data or no options all give zero rows.
            return callback?.getData()?.getOptionCount() ?: 0

        }

        override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

            callback?.getData()?.run {
                getOption(position)?.run {

                    holder.textView.text = HelperFunctions.setHtml(HelperFunctions.decodeBase64(answerText))
                    // The tag carries the row index, and onClick uses it to look the option up
                    // again.
                    holder.textView.tag = position

                    if (isSelected) {
                        holder.disable()
                    } else {
                        holder.enable()

                        // Inside run the option is the receiver, so this.position is the option's
                        // own position field and not the row index. Only enabled rows set this
                        // description.
                        holder.textView.contentDescription = "answer${this.position}"

                    }
                }
            }


        }

        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val textView = itemView.findViewById<View>(R.id.text) as TextView

            init {
                textView.setOnClickListener(this)
            }

            fun disable() {
                textView.setBackgroundResource(R.drawable.bg_option_wrong_unselected)
                textView.setTextColor(context.getColor(R.color.text_match_response_disable_iap))
                textView.foreground = context.getDrawable(R.drawable.bg_empty)
            }

            fun enable() {
                textView.setBackgroundResource(R.drawable.bg_option_border)
                textView.setTextColor(context.getColor(R.color.content_iap))
                textView.foreground = context.getDrawable(R.drawable.ripple_white)
            }

            override fun onClick(view: View?) {

                // Taps are ignored once a selection is in progress. Taps on options that are
                // already selected also do nothing.
                if (!isDisable) {
                    view?.tag?.let { tag ->

                        (tag as? Int)?.let {
                            callback?.getData()?.run {
                                getOption(it)?.let { option ->

                                    if (!option.isSelected) {
                                        // Set before the runnable is posted, so a second tap
                                        // during the 300 ms delay is dropped.
                                        isDisable = true

                                        val currentTextView: TextView? = view as? TextView

                                        currentTextView?.run {
                                            setBackgroundResource(R.drawable.bg_paragraph_selected)
                                            setTextColor(this@BottomSheetAdapter.context.getColor(R.color.white_iap))
                                            foreground = this@BottomSheetAdapter.context.getDrawable(R.drawable.bg_empty)

                                            runnable = Runnable {
                                                // Reports option.position, the option's own field,
                                                // rather than the index of the tapped row.
                                                callback?.positionClick(option.position)

                                            }

                                            // The 300 ms delay leaves the selected styling visible
                                            // before the host is told. The runnable is kept in its
                                            // field so onCancel can remove it.
                                            this@TextImageBottomSheetFragment.handler.postDelayed(runnable!!, 300)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }
}
