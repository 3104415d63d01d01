/*
 * Shows each level's progress in a RecyclerView, fed by the same activity-scoped view model as the
 * book carousel. The observer rebuilds the adapter and layout manager for each new list. The load
 * is requested on every view creation, not only the first.
 */
package com.veldazo.dsw.mylibrary.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.veldazo.dsw.databinding.FragmentLevelListBinding
import com.veldazo.dsw.mylibrary.Adapter.LevelListAdapter
import com.veldazo.dsw.mylibrary.ViewModel.ShareMyLibraryViewModel

class LevelListFragment : Fragment()
{

    private val sharedMyLibraryViewModel : ShareMyLibraryViewModel by activityViewModels()
    private lateinit var binding: FragmentLevelListBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the load starts so the resulting list is caught; binding is already
        // set because onCreateView runs first.
        sharedMyLibraryViewModel.liveLevelList.observe(viewLifecycleOwner) {
            binding.levelListRecyclerView.adapter = LevelListAdapter(it)
            binding.levelListRecyclerView.layoutManager = LinearLayoutManager(activity)
            binding.levelListRecyclerView.setHasFixedSize(true)
        }
        loadLevelListView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding= FragmentLevelListBinding.inflate(inflater,container,false)
        return binding.root
    }

    private fun loadLevelListView() {
        // The callback is empty, so nothing reported through it is acted on in this fragment.
        sharedMyLibraryViewModel.getLevelListProgress { }
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
