/*
 * Shows the selectable options as a bottom-sheet list and reports the one the user taps to the
 * host activity. The host must implement Callback, because onCreateView takes the callback from
 * the activity. The adapter reads optionList from getData on every count and bind, so the list
 * follows live data and is empty when there is no host. A tap marks the row selected, blocks
 * further taps and reports word.index after 300 ms. Cancelling the sheet removes that pending
 * report before calling canceled, and on tablets the sheet opens fully expanded.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.fragment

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
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsData
import com.veldazo.sdk.utils.HelperFunctions

class PoolIntoGapsBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Null when the activity does not implement Callback; the list then shows nothing and taps do
     * nothing.
     */
    var callback: Callback? = null

    var adapter: BottomSheetAdapter? = null
    /**
     * The first accepted tap sets this, so a second tap during the delay cannot report another
     * option; only onCreateView clears it.
     */
    var isDisable = false

    /**
     * Kept so that onCancel can remove the delayed report if the sheet is dismissed before it
     * fires.
     */
    var runnable: Runnable? = null
    val handler = Handler()

    companion object {

        fun newInstance(): PoolIntoGapsBottomSheetFragment {

            return PoolIntoGapsBottomSheetFragment()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Cleared here so that a newly created view accepts taps again.
        isDisable = false

        callback = activity as? Callback?

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_match_response_bottom_sheet, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        if (resources.getBoolean(R.bool.is_tablet)) {
            // The bottom-sheet view can only be found once the dialog is shown, so expanding it
            // waits for the show listener.
            dialog.setOnShowListener {
                val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? FrameLayout?
                bottomSheet?.let {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = BottomSheetAdapter(context!!)

        getView()?.findViewById<RecyclerView>(R.id.recyclerView)!!.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapter
        }
    }

    inner class BottomSheetAdapter(val context: Context) :
        RecyclerView.Adapter<BottomSheetAdapter.CustomViewHolder>() {

        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {

            val view = inflater.inflate(R.layout.item_ordering_paragraph_movable, parent, false)

            return CustomViewHolder(view)
        }

        override fun getItemCount(): Int {

            return callback?.getData()?.optionList?.size ?: 0
        }

        override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

            callback?.getData()?.optionList?.get(position)?.let { word ->

                holder.textView.text = HelperFunctions.setHtml(HelperFunctions.decodeBase64(word.text))

                // Storing the adapter position in the tag lets onClick find the tapped word in
                // optionList.
                holder.textView.tag = position

                // Options already placed (isSelected) are shown greyed out with no ripple, and
                // onClick ignores them.
                if (word.isSelected) {
                    holder.disable()
                } else {
                    holder.enable()
                    holder.textView.contentDescription = word.desc
                }
            }
        }

        inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            val textView: TextView = itemView.findViewById(R.id.text)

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

            override fun onClick(v: View?) {

                if (isDisable) return

                // Nothing happens when the tag is missing or the word is already selected, and
                // isDisable is left untouched.
                val tag = v?.tag as? Int

                tag?.let {
                    callback?.getData()?.optionList?.get(tag)?.let { word ->

                        if (!word.isSelected) {

                            isDisable = true

                            (v as? TextView)?.let { textView ->

                                textView.setBackgroundResource(R.drawable.bg_paragraph_selected)
                                textView.setTextColor(context.getColor(R.color.white_iap))
                                textView.foreground = context.getDrawable(R.drawable.bg_empty)

                                // report the choice after a short delay so the selected state is visible
                                runnable = Runnable {
                                    // Reports word.index rather than the list position, so the
                                    // host gets the option's own index.
                                    callback?.positionClick(word.index)
                                }

                                // The 300 ms delay lets the selected styling show before the host
                                // reacts; the handler runs it on the looper of the thread that
                                // created it.
                                handler.postDelayed(runnable!!, 300L)
                            }
                        }
                    }
                }
            }
        }
    }

    interface Callback {

        fun canceled()

        fun positionClick(position: Int)

        fun getData(): PoolIntoGapsData
    }

    /**
     * The pending runnable is removed first, so a cancelled sheet never reports a tap; the host
     * hears of the cancel only after the dialog's own cancel handling.
     */
    override fun onCancel(dialog: DialogInterface) {

        runnable?.let {
            handler.removeCallbacks(it)
        }

        super.onCancel(dialog)

        callback?.canceled()
    }
}
