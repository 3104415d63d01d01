package com.veldazo.ls.lib.features.events.fragments

/**
 * The classes open for booking of one class type: a JSON array of ClassResponseItem.
 */
class AvailableClassResponse : ArrayList<ClassResponseItem>()
