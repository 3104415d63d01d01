/*
 * Shows the student's books as a swipeable ViewPager2 carousel where the current page is full size
 * and its neighbours are shrunk and pulled inward to peek from the sides. It reads the book list
 * from a view model shared with the hosting activity, rebuilds the adapter on each emission and
 * jumps to the page for the student's current level. The network load starts only on the first
 * view creation, and a failure shows a snackbar whose action repeats the same load.
 */
package com.veldazo.dsw.mylibrary.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2
import com.veldazo.dsw.R
import com.veldazo.dsw.databinding.FragmentBookListBinding
import com.veldazo.dsw.mylibrary.Adapter.BookListAdapter
import com.veldazo.dsw.mylibrary.ViewModel.ShareMyLibraryViewModel
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.webServices.CustomVolley
import kotlin.math.abs

class BookListFragment : Fragment() {
    private lateinit var binding : FragmentBookListBinding
    private val sharedMyLibraryViewModel : ShareMyLibraryViewModel by activityViewModels()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding= FragmentBookListBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps up to three pages on each side attached, so the neighbours that peek in are
        // already laid out.
        binding.bookListViewPager.offscreenPageLimit = 3
        val mPageMargin =
            resources.getDimensionPixelOffset(R.dimen.pageMargin)
        val mOffset =
            resources.getDimensionPixelOffset(R.dimen.offset)
        // Shrinks neighbouring pages and pulls them in so they peek at the sides
        binding.bookListViewPager.setPageTransformer { page: View, position: Float ->
            val viewPager =
                page.parent.parent as ViewPager2
            // Pulls each page toward the centre in proportion to its distance: with an offset of
            // 20 px and a margin of 10 px, a page at position 1 moves by -50 px and one at -1 by
            // +50 px, while the next line scales both to 75% height.
            val offset = position * -(2 * mOffset + mPageMargin)
            page.scaleY = 1 - 0.25f * abs(position)
            if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                // Right-to-left layouts mirror the page order, so the shift is negated.
                if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    page.translationX = -offset
                } else {
                    page.translationX = offset
                }
            } else {
                page.translationY = offset
            }
        }

        sharedMyLibraryViewModel.liveBookList.observe(viewLifecycleOwner) {bookList->
            binding.bookListViewPager.adapter = BookListAdapter(bookList)
            binding.bookListViewPager.setCurrentItem(
                getLevelNumber(SharedContext.studentCurrentLevel) -1)
        }
        // LiveData hands its latest list to each new observer, so a recreated view is refilled
        // without another request.
        if (sharedMyLibraryViewModel.firstTimeScreenLoad)
        {
            loadBookView()
            sharedMyLibraryViewModel.firstTimeScreenLoad = false

        }

    }

    private fun loadBookView() {
        sharedMyLibraryViewModel.getLevelImageForBookView {
            sharedMyLibraryViewModel.loadingScreen.postValue(false)
            showError(it)
        }
    }
    private fun getLevelNumber(currentStudyLevel: String): Int {
        // Expects a value such as "L12": splitting on L gives "" and "12", so this returns 12 and
        // the observer turns it into page index 11.
        val levelNumber : String = currentStudyLevel.split("L")[1]
        return Integer.parseInt(levelNumber)

    }

    private fun showError(it: CustomVolley.ErrorMsg) {
        // A sync error is shown as an API problem, and any other error is shown as a connection
        // problem.
        val errorType = if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API
        else CustomSnackbar.Type.INTERNET
        val snackBar = CustomSnackbar.make(
            binding.bookListLayout,errorType
        ){
            loadBookView()
        }
            snackBar.show()

}

    override fun onDestroy() {
        super.onDestroy()
    }

}
