/*
 * Hosts the workbook library screen: two tabs swap a cover carousel fragment and a level list
 * fragment in one container, and the back button leaves for the dashboard. A ViewModel scoped to
 * this activity drives a loading overlay, and a fresh launch opens on the carousel tab.
 */
package com.veldazo.dsw

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.veldazo.dsw.mylibrary.Fragment.BookListFragment
import com.veldazo.dsw.mylibrary.Fragment.LevelListFragment
import com.veldazo.dsw.mylibrary.ViewModel.ShareMyLibraryViewModel
import com.veldazo.ls.lib.features.dashboard.DashboardActivity

/** The workbook library: the levels as a cover carousel or as a list. */
class MyLibraryActivity : AppCompatActivity() {
    private val sharedMyLibraryViewModel: ShareMyLibraryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_library)
        // The overlay follows loadingScreen: true shows it, and false removes it from the layout
        // with GONE.
        sharedMyLibraryViewModel.loadingScreen.observe(this) {
            findViewById<View>(R.id.libraryLoadingScreen).visibility = if (it) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.libraryBackButton).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.bookViewTab).setOnClickListener { showView(BookListFragment(), true) }
        findViewById<TextView>(R.id.listViewTab).setOnClickListener { showView(LevelListFragment(), false) }
        // When the activity is re-created, the FragmentManager restores the fragment that was
        // showing, so only a fresh start installs the carousel.
        if (savedInstanceState == null) showView(BookListFragment(), true)
    }

    /**
     * Marks exactly one tab as selected and replaces whatever fragment the container holds; the
     * commit is applied asynchronously.
     */
    private fun showView(fragment: Fragment, isBookView: Boolean) {
        findViewById<View>(R.id.bookViewTab).isSelected = isBookView
        findViewById<View>(R.id.listViewTab).isSelected = !isBookView
        supportFragmentManager.beginTransaction().replace(R.id.libraryFragmentContainer, fragment).commit()
    }

    /** The dashboard closed itself when it opened the library, so Back opens it again. */
    override fun onBackPressed() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }
}
