package com.veldazo.dswplayer.interactions.dnd.categorise.model

/**
 * The words placed by the user in one category; position i matches master category i.
 */
class CategoryByUser(categoryName: String?, val words: ArrayList<AnswerByUser>?) {
    val categorytitle: String? = categoryName
}
