/*
 * Shows the level's units and lessons. It observes the table of contents held by the
 * activity-scoped TOCViewModel and builds a new TocAdapter for each list it receives.
 */
package com.veldazo.dsw.tableofcontent.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.dsw.R
import com.veldazo.dsw.tableofcontent.Adapter.TocAdapter
import com.veldazo.dsw.tableofcontent.ViewModel.TOCViewModel

/** The level's units and lessons. */
class TocFragment : Fragment() {
    /**
     * Scoped to the hosting activity, so the instance outlives this fragment's view and is shared
     * with anything else in the activity that asks for TOCViewModel.
     */
    private val tocViewModel: TOCViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_toc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.tocRecyclerView)
        list.layoutManager = LinearLayoutManager(requireContext())
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, and
        // LiveData hands the latest list straight to a re-created view.
        tocViewModel.liveTocList.observe(viewLifecycleOwner) {
            list.adapter = TocAdapter(it)
        }
    }
}
