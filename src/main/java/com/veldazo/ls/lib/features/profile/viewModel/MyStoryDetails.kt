/*
 * Profile story answers; each one is null when not filled in.
 */
package com.veldazo.ls.lib.features.profile.viewModel

data class MyStoryDetails(val aboutMe: String? = null,
                          val hobbies: String? = null,
                          val whyEnglish: String? = null)
