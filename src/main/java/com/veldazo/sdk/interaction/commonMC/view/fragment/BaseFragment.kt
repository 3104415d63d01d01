/*
 * Hosts a single child fragment below a shared header view, taking that child from the host
 * activity. In onViewCreated the activity is registered as the header's callback and, if it
 * implements Callbacks, as the source of children. loadFragment asks it for a child, and the
 * private overload either adds the first child or replaces the current one with a slide animation
 * and a back-stack entry. Pagination text and content id are kept in fields, so values set before
 * the view exists are applied once it is created.
 */
package com.veldazo.sdk.interaction.commonMC.view.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veldazo.sdk.R
import com.veldazo.sdk.customView.HeaderView

class BaseFragment : Fragment() {
    private val TAG = "BaseFragment"
    /**
     * Holds the child currently shown. Null until the first child is added, and that decides
     * between add and replace.
     */
    private var fragment: Fragment? = null
    private var callback: Callbacks? = null
    private var pageNumber = ""
    private var contentId = ""

    interface Callbacks {
        fun getFragmentLoad(): Fragment
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_common_header, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<HeaderView>(R.id.commonFragmentHeaderView).setHide(true)
        val args = arguments
        // Only arguments built by newInstance provide a title. Without them the header's title and
        // instructions view stay as the layout defines them.
        if (args != null) {
            requireView().findViewById<HeaderView>(R.id.commonFragmentHeaderView).setTitle(args.getString(TITLE_KEY) ?: "")
            requireView().findViewById<HeaderView>(R.id.commonFragmentHeaderView).findViewById<TextView>(R.id.instructions).visibility = View.GONE
        }
        val context = activity
        if (context is HeaderView.Callbacks) {
            requireView().findViewById<HeaderView>(R.id.commonFragmentHeaderView).setCallback(context)
        }
        if (context is Callbacks) {
            callback = context
        }
        // Skips asking for a child when this instance already holds one, so a recreated view does
        // not add a second child.
        if (fragment == null) {
            loadFragment()
        }
        // Replays values cached by calls made before the view existed.
        setPagination(pageNumber)
        setContentId(contentId)
        retainInstance = true
    }

    /**
     * Does nothing when the activity is not a Callbacks. Once a child exists, calling this swaps
     * in a new one.
     */
    fun loadFragment() {
        callback?.getFragmentLoad()?.let { loadFragment(it) }
    }

    fun setPagination(text: String) {
        Log.d(TAG, "setPagination $text")
        this.pageNumber = text
        // The null check lets callers set pagination before onCreateView or after the view is
        // gone. The value is still kept for later.
        if (view?.findViewById<View>(R.id.commonFragmentHeaderView) != null) {
            requireView().findViewById<HeaderView>(R.id.commonFragmentHeaderView)
                .setPagination(this.pageNumber)
        }
    }

    fun setContentId(contentId: String) {
        this.contentId = contentId
        if (view?.findViewById<View>(R.id.commonFragmentHeaderView) != null) {
            requireView().findViewById<HeaderView>(R.id.commonFragmentHeaderView).findViewById<TextView>(R.id.contentId).text = contentId
        }
    }

    private fun loadFragment(fragment: Fragment) {
        // The first child is a plain add with no back-stack entry. Later children replace it and
        // are pushed on the back stack, so Back restores the previous child.
        if (this.fragment == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.commonFragmentContainer, fragment)
            this.fragment = fragment
            transaction.commit()
        } else {
            val transaction = childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            transaction.addToBackStack(null)
            transaction.replace(R.id.commonFragmentContainer, fragment)
            this.fragment = fragment
            transaction.commit()
        }
    }

    companion object {
        private const val TITLE_KEY = "titleKey"
        private const val INSTRUCTION_KEY = "instructionKey"
        fun newInstance(title: String, instruction: String): BaseFragment {
            val fragment = BaseFragment()
            val args = Bundle()
            args.putString(TITLE_KEY, title)
            args.putString(INSTRUCTION_KEY, instruction)
            fragment.arguments = args
            return fragment
        }
    }
}
