/*
 * Hosts the reference tabs for an activity. It passes the DSWReference list from the
 * "referenceKey" argument to a ReferenceViewModel, which reports the built tabs back through
 * setTabList. Tabs are sorted by order and given to the CustomTabLayout, or a no-content view is
 * shown when the list is empty. The close button is forwarded to the hosting activity, which is
 * used as Callback.
 */
package com.veldazo.dswplayer.references.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.veldazo.dswplayer.customViews.CustomTabLayout
import com.veldazo.dswplayer.databinding.FragmentReferenceBinding
import com.veldazo.dswplayer.lesson.model.DSWReference
import com.veldazo.dswplayer.lesson.view.MainActivityPlayer
import com.veldazo.dswplayer.references.viewModel.ReferenceViewModel

class ReferenceFragment : Fragment(), ReferenceViewModel.CallBacks {


    private lateinit var binding: FragmentReferenceBinding
    private var referenceViewModel: ReferenceViewModel? = null
    private var callback: Callback? = null

    interface Callback {
        fun closeButtonClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentReferenceBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This fragment is passed as the CallBacks receiver, so the getAllTabList call below
        // delivers its result through setTabList.
        referenceViewModel = ReferenceViewModel().onCreate(this,
                requireArguments().getParcelableArrayList<DSWReference>("referenceKey"))
        // Requires the host to be a MainActivityPlayer; any other host makes this cast throw
        // ClassCastException.
        callback = activity as MainActivityPlayer
        referenceViewModel?.getAllTabList()
        binding.close.setOnClickListener {
            callback?.closeButtonClicked()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("resume", "resume")
        // The pager reset is posted to the main looper and runs 100 ms after onPause returns.
        Handler(Looper.getMainLooper()).postDelayed({ binding.customTab.resetPagerPosition() }, 100)
    }

    override fun setTabList(list: ArrayList<CustomTabLayout.CustomTabItem>) {
        if (list.size > 0) {
            // A single tab needs no sorting. sortBy is stable, so tabs with equal order keep their
            // original relative order.
            if (list.size > 1) {
                list.sortBy {
                    it.order
                }
            }
            binding.customTab.setDataToView(list)
        } else
            binding.noContent.visibility = View.VISIBLE
    }
}
