/*
 * Shows a vertical list of content items in which items of view type 5 become pool-into-gaps
 * paragraphs, while every other type is built and bound by the inherited adapter. setData stores
 * the items, answers, type and shared pool data, then installs a fresh adapter. Binding reads
 * those stored fields, so setData must run before any paragraph binds. Each bound paragraph is
 * remembered by its adapter position, so notifyPoolIntoGapsItems can rebind all of them after the
 * shared answers change.
 */
package com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.view.customView

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldazo.sdk.R
import com.veldazo.sdk.customView.customMedia.BaseGenericView
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.model.PoolIntoGapsModel
import com.veldazo.sdk.interaction.dragAndDrop.poolIntoGaps.viewModel.PoolIntoGapsData
import com.veldazo.sdk.utils.HelperFunctions
import com.veldazo.sdk.utils.commonData.CustomMediaViewData

class PoolIntoGapsCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    BaseGenericView(context, attrs, defStyle) {

    // bound paragraph views, keyed by adapter position
    var paragraphArray: HashMap<Int, PoolIntoGapsCustomViewParagraph> = hashMapOf()

    var type: PoolIntoGapsCustomViewParagraph.Type? = null
    var callbackPoolIntoGaps: Callback? = null
    var poolData: PoolIntoGapsData? = null

    fun setData(
        data: ArrayList<CustomMediaViewAdapterData>,
        media: ArrayList<CustomMediaViewData>?,
        subtype: String,
        answerList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>,
        type: PoolIntoGapsCustomViewParagraph.Type,
        poolData: PoolIntoGapsData
    ) {

        this.media = media
        this.dataArray = data
        this.subtype = subtype
        this.answerList = answerList
        this.type = type
        this.poolData = poolData

        // A new adapter is made on each call, so every item from an earlier call is created and
        // bound again from scratch.
        customAdapter = PoolIntoGapsCustomViewAdapter()

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        adapter = customAdapter

        adapter?.notifyDataSetChanged()
    }

    fun notifyPoolIntoGapsItems() {
        // Rebinding each remembered position makes every paragraph run its setData again with the
        // current answerList and poolData.
        paragraphArray.forEach {
            adapter?.notifyItemChanged(it.key)
        }
    }

    var answerList: ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>? = null

    /**
     * Adapter that renders pool-into-gaps paragraphs and delegates all other item types to the base adapter
     * */
    inner class PoolIntoGapsCustomViewAdapter : CustomMediaViewAdapter() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return when (viewType) {

                // Type 5 gets the pool-into-gaps layout; any other value goes to the base adapter
                // unchanged.
                5 -> {

                    val viewCustomPoolIntoGaps = inflater.inflate(
                        R.layout.item_custom_view_pool_into_gaps,
                        parent,
                        false
                    )

                    CustomViewPoolIntoGaps(viewCustomPoolIntoGaps)
                }

                else -> {

                    super.onCreateViewHolder(parent, viewType)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            when (holder) {

                is CustomViewPoolIntoGaps -> {

                    // Recorded before binding so that notifyPoolIntoGapsItems can refresh this
                    // position later.
                    paragraphArray[position] = holder.recyclerView

                    // The item's otherData is cast to a word list without a check, and answerList,
                    // type and poolData are forced non-null, so binding before setData throws.
                    holder.recyclerView.setData(
                        dataArray[position].otherData as ArrayList<PoolIntoGapsModel.PoolIntoGapsWord>,
                        answerList!!,
                        type!!,
                        callbackPoolIntoGaps,
                        position,
                        poolData!!
                    )
                }
                else -> {
                    super.onBindViewHolder(holder, position)
                }
            }
        }

        /**
         * ViewHolder class for PoolIntoGaps
         * */
        inner class CustomViewPoolIntoGaps(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val recyclerView: PoolIntoGapsCustomViewParagraph =
                itemView.findViewById(R.id.poolIntoGapsRecyclerView)

            init {

                // On tablets the paragraph's width is replaced with the helper's portrait width,
                // once per holder when it is created.
                if (resources.getBoolean(R.bool.is_tablet)){
                    recyclerView.layoutParams.width = HelperFunctions.getWidthPortrait(context)
                }

            }
        }
    }

    /**
     * The owner sets this through callbackPoolIntoGaps and it is handed to every bound paragraph;
     * this view itself never calls it.
     */
    interface Callback {

        fun customViewPositionClicked(position: Int)

        fun notifyPool()

        fun checkAllAnswer()
    }
}
