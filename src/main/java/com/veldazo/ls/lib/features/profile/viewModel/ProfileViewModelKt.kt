/*
 * Turns raw profile JSON values into display text: numeric gender and contact codes become labels,
 * and arrays become a joined string or a list of name/address maps. Both lookup maps are created
 * lazily once and refilled on every call, so key 4 holds the social network name from the latest
 * call.
 */
@file:JvmName("ProfileViewModelKt")

package com.veldazo.ls.lib.features.profile.viewModel

import org.json.JSONArray

val genderArray: MutableMap<Int, String> by lazy { mutableMapOf<Int, String>() }

/**
 * Codes 0, 1, 2 and 9 are mapped; any other code, such as 3, returns null.
 */
fun  genderDetails(gender:Int):String?{
    genderArray[0] = "Other"
    genderArray[1] = "Male"
    genderArray[2] = "Female"
    genderArray[9]="Prefer not to say"

    return genderArray[gender]
}

fun  preferContactDetails(preferType:String,data:JSONArray):String?{
    // A JSON null read with getString arrives as the text "null", so it is treated like an empty
    // choice and returns an empty string.
    if(preferType !="null" && preferType != "") {

        preferTypes[0] = "Mobile"
        preferTypes[1] = "Home Telephone"
        preferTypes[2] = "Work Telephone"
        preferTypes[4] = getPreferSocialNetwork(data)

        // Code 3 has no entry and returns null, and non-numeric text makes toInt throw
        // NumberFormatException.
        return preferTypes[preferType.toInt()]
    }
    return ""
}
val preferTypes: MutableMap<Int, String> by lazy { mutableMapOf<Int, String>() }
fun personalizationArray(data: JSONArray): String {

    val items = ArrayList<String>()

    var i = 0

    val len = data.length()


    if (len > 0) {
        do {
            val current = i++
            items.add(data.get(current).toString())
        } while (i < len)
    }

    // Joins with the default ", " separator, so ["Work", "Travel"] becomes "Work, Travel", and an
    // empty array gives an empty string.
    return items.joinToString()
}
fun socialIconsArray(data: JSONArray): ArrayList<Map<String,String>> {

    val items = ArrayList<Map<String,String>>()

    var i = 0

    val len = data.length()


    if (len > 0) {
        do {
            val current = i++
            val social = mutableMapOf<String,String>()

            social.put("Name",data.getJSONObject(current).getString("socialNetworkName"))
            social.put("Address",data.getJSONObject(current).getString("socialNetworkAddress"))
            items.add(social)
        } while (i < len)
    }

    return items
}
private fun getPreferSocialNetwork(data: JSONArray): String {

    var i = 0

    val len = data.length()

    if (len > 0) {
        do {
            val current = i++
            val isSelected = data.getJSONObject(current).getBoolean("isUserPreferred")
            if (isSelected){
                 return data.getJSONObject(current).getString("socialNetworkName")

            }

        } while (i < len)
    }

    return ""
}
