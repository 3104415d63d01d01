package com.veldazo.sdk.interaction.ordering.orderingWord.view

/** What the host activity asks of the ordering-word fragment on Back. */
interface OrderingWordFragmentCallback {
    fun isBottomExpanded(): Boolean
    fun hideBottom()
}
