package com.veldazo.ls.lib.onboarding.view

import androidx.appcompat.app.AppCompatActivity

/** First compiling form; the onboarding area replaces it. */
class OnboardingActivityLS : AppCompatActivity()
