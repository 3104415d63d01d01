package com.veldazo.sdk.interaction.onboarding.model.data

/**
 * Gson model of the onboarding contents the host receives for the student: the languages the
 * onboarding is offered in, where each language's content is, and the territories that speak it.
 */
class OnboardingContents(val languages: List<Language>?) {
    class Language(val name: String, val url: String, val territories: List<String>?)
}
