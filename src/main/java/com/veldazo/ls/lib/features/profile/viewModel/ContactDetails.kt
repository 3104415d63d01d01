/*
 * Holds one profile's contact fields: email is required, and every other field defaults to null
 * when it is not supplied.
 */
package com.veldazo.ls.lib.features.profile.viewModel

data class ContactDetails(val email:String ,
                          val mobile: String?=null,
                          val homeTelephone:String?=null,
                          val workTelephone:String?=null,
                          val preferContact:String?=null,
                          val socialNetworks: ArrayList<Map<String,String>>?=null)
