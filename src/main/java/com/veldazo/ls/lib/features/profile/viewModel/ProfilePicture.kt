package com.veldazo.ls.lib.features.profile.viewModel

/**
 * userImage is the photo address, or the text "null" when the student has no photo.
 */
data class ProfilePicture(val name: String, val userImage: String?)
