package com.veldazo.ls.lib.features.about.imageCredits

/** One level of the asset image_credits.json; [collapsed] true = the level's credit tabs are open. */
data class ImageCreditsModelItem(
    var collapsed: Boolean?,
    val credit: List<CreditItem?>?
)
