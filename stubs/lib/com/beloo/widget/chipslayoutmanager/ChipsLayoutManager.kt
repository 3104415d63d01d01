// Stand-in for ChipsLayoutManager (com.beloo.widget, a RecyclerView layout manager the registry does not serve):
// lays the items out as wrapping rows of chips, handing the work on to flexbox's FlexboxLayoutManager.
package com.beloo.widget.chipslayoutmanager

import android.content.Context
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager

class ChipsLayoutManager private constructor(context: Context) :
    FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP) {

    class Builder(private val context: Context) {
        fun build(): ChipsLayoutManager = ChipsLayoutManager(context)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
