package com.veldazo.dswplayer.customViews

/** Kept by the gap rows of the fill-in and gap-fill views; they use none of its members. */
class CustomMediaPlayer
