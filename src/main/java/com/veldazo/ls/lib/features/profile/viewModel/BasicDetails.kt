/*
 * Basic profile fields: the birthday is required, and every other field is null when unset.
 */
package com.veldazo.ls.lib.features.profile.viewModel

data class BasicDetails(val birthDay: String,
                        val gender: String? = null,
                        val territory: String? = null,
                        val nativeLanguage: String? = null,
                        val secondaryLanguage: String? = null,
                        val profession: String? = null)
