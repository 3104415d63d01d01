package com.veldazo.sdk.interaction.dragAndDrop.placeWordInSentence.view

/** What the host activity asks of the place-word fragment on Back. */
interface PlaceWordFragmentCallback {
    fun isBottomExpanded(): Boolean
    fun hideBottom()
}
