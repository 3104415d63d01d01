package com.veldazo.ls.lib.webServices

/** An error body of the server. */
data class ErrorMessage(val errorMessage: String?, val message: String?)
