package com.veldazo.sdk.interaction.onboarding.model.data

/** The onboarding contents the server sends (first form; the onboarding area adds its fields). */
class OnboardingContents
