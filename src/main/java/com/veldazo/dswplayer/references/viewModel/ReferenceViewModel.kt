/*
 * onCreate stores the callbacks and the reference list and returns this, so creation and the first
 * call can be chained. getAllTabList then builds tab items from the stored list and hands them to
 * setTabList. Call getAllTabList after onCreate; before that, callbacks is null and nothing is
 * delivered.
 */
package com.veldazo.dswplayer.references.viewModel

import com.veldazo.dswplayer.customViews.CustomTabLayout
import com.veldazo.dswplayer.lesson.model.DSWReference
import com.veldazo.dswplayer.references.view.CommonReferenceFragment

/** Turns an activity's reference screens into the tabs of the reference page. */
class ReferenceViewModel {

    private var callbacks: CallBacks? = null
    private var references: ArrayList<DSWReference>? = null

    fun onCreate(callbacks: CallBacks, references: ArrayList<DSWReference>?): ReferenceViewModel {
        this.callbacks = callbacks
        this.references = references
        return this
    }

    /** One tab per reference screen of a known type; a screen without a place keeps its list position. */
    fun getAllTabList() {
        val list = arrayListOf<CustomTabLayout.CustomTabItem>()
        // Example: an untitled "grammar" screen with no order at index 0, a "video" screen at 1
        // and "vocabulary" with order 2 give the tabs (Grammar, 0) and (its title, 2). An unknown
        // type is skipped, but the index still counts it.
        references?.forEachIndexed { index, reference ->
            val (screenType, title) = when (reference.type) {
                "vocabulary" -> CommonReferenceFragment.VOCABULARY to "Vocabulary"
                "grammar" -> CommonReferenceFragment.GRAMMAR to "Grammar"
                "communication" -> CommonReferenceFragment.COMMUNICATION to "Communication"
                else -> return@forEachIndexed
            }
            list.add(
                CustomTabLayout.CustomTabItem(
                    reference.title ?: title,
                    reference.order ?: index,
                    reference.contents?.firstOrNull(),
                    screenType
                )
            )
        }
        // A null reference list still delivers an empty tab list.
        callbacks?.setTabList(list)
    }

    interface CallBacks {
        fun setTabList(list: ArrayList<CustomTabLayout.CustomTabItem>)
    }
}
