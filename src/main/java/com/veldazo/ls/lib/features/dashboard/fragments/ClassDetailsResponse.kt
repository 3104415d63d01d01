package com.veldazo.ls.lib.features.dashboard.fragments

/**
 * The booked-class list as the server sends it: a JSON array of ClassDetailsResponseItem.
 */
class ClassDetailsResponse : ArrayList<ClassDetailsResponseItem>()
