/*
 * Holds the drawable ids for the library covers: twenty disabled covers, one per level, each
 * paired with a single enabled cover that every level shares.
 */
package com.veldazo.dsw.common

import com.veldazo.dsw.R

object HelperObjects {
    /**
     * Order matters: position n holds the cover for level n + 1, so a level above 20 has no entry
     * in bookImages.
     */
    private val disabledCovers = listOf(
        R.drawable.wse_dsm_cover_disabled_1, R.drawable.wse_dsm_cover_disabled_2, R.drawable.wse_dsm_cover_disabled_3,
        R.drawable.wse_dsm_cover_disabled_4, R.drawable.wse_dsm_cover_disabled_5, R.drawable.wse_dsm_cover_disabled_6,
        R.drawable.wse_dsm_cover_disabled_7, R.drawable.wse_dsm_cover_disabled_8, R.drawable.wse_dsm_cover_disabled_9,
        R.drawable.wse_dsm_cover_disabled_10, R.drawable.wse_dsm_cover_disabled_11, R.drawable.wse_dsm_cover_disabled_12,
        R.drawable.wse_dsm_cover_disabled_13, R.drawable.wse_dsm_cover_disabled_14, R.drawable.wse_dsm_cover_disabled_15,
        R.drawable.wse_dsm_cover_disabled_16, R.drawable.wse_dsm_cover_disabled_17, R.drawable.wse_dsm_cover_disabled_18,
        R.drawable.wse_dsm_cover_disabled_19, R.drawable.wse_dsm_cover_disabled_20
    )

    /** Per level (index level − 1): its disabled cover, then its enabled cover. */
    val bookImages: List<List<Int>> = disabledCovers.map { listOf(it, R.drawable.wse_dsm_cover_enabled) }

    fun getLevelImageByLevelId(levelId: Int): Int = R.drawable.wse_dsm_level_image
}
