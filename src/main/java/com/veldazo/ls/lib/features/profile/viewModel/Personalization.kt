/*
 * Personalization answers; each one is null until the student gives one.
 */
package com.veldazo.ls.lib.features.profile.viewModel

data class Personalization(val personalMotivate: String? = null,
                           val iStudyEnglish: String? = null)
