/*
 * Inflates a tab strip above a ViewPager2 and fills both from one list of tab items: each page is
 * a CommonReferenceFragment built from its item's content and screen type, and the mediator titles
 * each tab from the same position. setDataToView must run once the view is attached inside a
 * fragment, because that fragment owns the pager adapter.
 */
package com.veldazo.dswplayer.customViews

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.veldazo.dswplayer.R
import com.veldazo.dswplayer.lesson.model.DSWReferenceContent
import com.veldazo.dswplayer.references.view.CommonReferenceFragment

/** The reference page's tabs (vocabulary, grammar, communication), one page per tab. */
class CustomTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** A tab: its [title], its place [order], and the content shown as [screenType]. */
    class CustomTabItem(
        val title: String,
        val order: Int,
        val content: DSWReferenceContent?,
        val screenType: Int
    )

    private val tabLayout: TabLayout
    private val pager: ViewPager2

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.custom_tab_layout_dsw, this, true)
        tabLayout = findViewById(R.id.referenceTabs)
        pager = findViewById(R.id.referencePager)
    }

    fun setDataToView(list: ArrayList<CustomTabItem>) {
        // findFragment walks up from this view to the fragment holding it and throws if there is
        // none; the adapter then follows that fragment's lifecycle.
        val host = FragmentManager.findFragment<Fragment>(this)
        pager.adapter = object : FragmentStateAdapter(host) {
            // The list is held, not copied: counts, pages and titles are all read from it by
            // position each time.
            override fun getItemCount(): Int = list.size

            override fun createFragment(position: Int): Fragment {
                return CommonReferenceFragment().apply {
                    arguments = Bundle().also {
                        it.putParcelable(CommonReferenceFragment.KEY_JSONDATA, list[position].content)
                        it.putInt(CommonReferenceFragment.SCREEN_TYPE, list[position].screenType)
                    }
                }
            }
        }
        // attach ties each tab to the page at the same index, e.g. tab 1 shows list[1].title and
        // its page shows list[1].content.
        TabLayoutMediator(tabLayout, pager) { tab, position -> tab.text = list[position].title }.attach()
    }

    /**
     * Jumps back to the first tab without a scroll animation.
     */
    fun resetPagerPosition() {
        pager.setCurrentItem(0, false)
    }
}
