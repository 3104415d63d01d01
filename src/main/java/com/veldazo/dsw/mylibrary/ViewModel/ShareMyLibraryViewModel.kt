package com.veldazo.dsw.mylibrary.ViewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldazo.dsw.mylibrary.BookListDataClass
import com.veldazo.dsw.mylibrary.LevelListDataClass
import com.veldazo.dsw.mylibrary.repository.MyLibraryRepository
import com.veldazo.ls.lib.webServices.CustomVolley

/** The library's data, shared by the book carousel and the level list. */
class ShareMyLibraryViewModel : ViewModel() {
    private val repository = MyLibraryRepository()

    val liveBookList = MutableLiveData<List<BookListDataClass>>()
    val liveLevelList = MutableLiveData<List<LevelListDataClass>>()
    val loadingScreen = MutableLiveData(false)
    var firstTimeScreenLoad = true

    /** Loads the progress; both the covers and the level rows are updated from it. */
    fun getLevelImageForBookView(error: (CustomVolley.ErrorMsg) -> Unit) {
        loadingScreen.postValue(true)
        repository.getBookListData({
            liveBookList.postValue(it)
            loadingScreen.postValue(false)
            getLevelListProgress(error)
        }, error)
    }

    fun getLevelListProgress(error: (CustomVolley.ErrorMsg) -> Unit) {
        repository.getLevelListData({ liveLevelList.postValue(it) }, error)
    }
}
