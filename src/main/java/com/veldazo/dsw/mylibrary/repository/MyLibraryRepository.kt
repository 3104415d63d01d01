/*
 * Holds the library's level and book state for twenty levels and fills it from the level progress
 * response. Both lists start with one placeholder per level, and the book entries show disabled
 * covers. The cached response JSON links the two calls: getBookListData fetches and stores it,
 * while getLevelListData only parses whatever was stored last. Entries are replaced in place by
 * level id, so slots missing from a response keep their earlier or default values, and callers
 * receive copies of the lists.
 */
package com.veldazo.dsw.mylibrary.repository

import com.google.gson.Gson
import com.veldazo.dsw.R
import com.veldazo.dsw.common.APIService
import com.veldazo.dsw.common.HelperObjects
import com.veldazo.dsw.mylibrary.BookListDataClass
import com.veldazo.dsw.mylibrary.LevelListDataClass
import com.veldazo.dsw.mylibrary.Model.LevelProgressModel
import com.veldazo.ls.lib.webServices.CustomVolley
import org.json.JSONObject

class MyLibraryRepository
{
    private val gson = Gson()
    private lateinit var bookLevelProgressModel : LevelProgressModel

    //=============================for BookListView=========================================

    fun getBookListData(response :((List<BookListDataClass>) -> Unit), error: ((CustomVolley.ErrorMsg) -> Unit)) {
        // The JSON is cached before parsing so getLevelListData can rebuild its entries later
        // without a new request. Each level id must be 1 to 20 to index its slot: id 3 replaces
        // slot 2 and takes its cover from the second element of bookImages[2].
        APIService.getBookData(
            response = {
                levelProgressResponseData = it
                bookLevelProgressModel = assignLevelProgressToDataClass()
                bookLevelProgressModel.levels.forEach { level ->
                    levelMapImage[(level.id - 1)] = BookListDataClass(
                        level.id,
                        HelperObjects.bookImages[(level.id - 1)][1],
                        level.progress,level.reviewMode,true)
                }
                response(levelMapImage.toList())
            },
            error = { error(it) },
            tag
        )

    }

    // Stays null until the first successful book list request, which is why getLevelListData
    // checks it.
    var levelProgressResponseData: JSONObject? = null

    var levelMapImage = mutableListOf<BookListDataClass>()

    var levelList = mutableListOf<LevelListDataClass>()


    init {
        // One placeholder per level 1 to 20, with zero in the progress and review positions and
        // the last flag false; progress data later sets that flag to true.
        for (i in 0..19) levelList.add(
            LevelListDataClass(
                i + 1, 0, 0,
                false
            )
        )
        levelMapImage =  mutableListOf(
            BookListDataClass(1, R.drawable.wse_dsm_cover_disabled_1, 0, 0,false),
            BookListDataClass(2, R.drawable.wse_dsm_cover_disabled_2, 0, 0,false),
            BookListDataClass(3, R.drawable.wse_dsm_cover_disabled_3, 0, 0,false),
            BookListDataClass(4, R.drawable.wse_dsm_cover_disabled_4, 0, 0,false),
            BookListDataClass(5, R.drawable.wse_dsm_cover_disabled_5, 0, 0,false),
            BookListDataClass(6, R.drawable.wse_dsm_cover_disabled_6, 0, 0,false),
            BookListDataClass(7, R.drawable.wse_dsm_cover_disabled_7, 0, 0,false),
            BookListDataClass(8, R.drawable.wse_dsm_cover_disabled_8, 0, 0,false),
            BookListDataClass(9, R.drawable.wse_dsm_cover_disabled_9, 0, 0,false),
            BookListDataClass(10, R.drawable.wse_dsm_cover_disabled_10, 0, 0,false),
            BookListDataClass(11, R.drawable.wse_dsm_cover_disabled_11, 0, 0,false),
            BookListDataClass(12, R.drawable.wse_dsm_cover_disabled_12, 0, 0,false),
            BookListDataClass(13, R.drawable.wse_dsm_cover_disabled_13, 0, 0,false),
            BookListDataClass(14, R.drawable.wse_dsm_cover_disabled_14, 0, 0,false),
            BookListDataClass(15, R.drawable.wse_dsm_cover_disabled_15, 0, 0,false),
            BookListDataClass(16, R.drawable.wse_dsm_cover_disabled_16, 0, 0,false),
            BookListDataClass(17, R.drawable.wse_dsm_cover_disabled_17, 0, 0,false),
            BookListDataClass(18, R.drawable.wse_dsm_cover_disabled_18, 0, 0,false),
            BookListDataClass(19, R.drawable.wse_dsm_cover_disabled_19, 0, 0,false),
            BookListDataClass(20, R.drawable.wse_dsm_cover_disabled_20, 0, 0,false)
        )
    }

     private fun assignLevelProgressToDataClass(): LevelProgressModel{
         // Converts the JSONObject back to text because Gson parses a string into the model class.
         val mapData = levelProgressResponseData?.toString()
        return gson.fromJson(mapData, LevelProgressModel::class.java)
    }


    fun getLevelListData(response: (List<LevelListDataClass>) -> Unit, error : (CustomVolley.ErrorMsg) -> Unit){
        // Without a cached response the twenty defaults are returned unchanged, so the level list
        // shows zero progress until the book list has been fetched once.
        if(levelProgressResponseData != null) {
            bookLevelProgressModel = assignLevelProgressToDataClass()
            bookLevelProgressModel.levels?.forEach {level ->
                levelList[(level.id - 1)] = LevelListDataClass(
                    level.id ,
                    level.progress,
                    level.reviewMode,
                    true
                )
            }
        }
        response(levelList.toList())
    }
    companion object{
        const val tag = "MyLibraryServices"
    }

}
