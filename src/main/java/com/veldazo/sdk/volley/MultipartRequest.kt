/*
 * Builds a multipart/form-data body in memory from two sources that a subclass supplies, the text
 * fields of Volley's getParams and the files of getByteData, and hands the response on unparsed.
 * Every part opens with a "--boundary" line and ends with CRLF, text parts first, then file parts
 * with their name and Content-Type, and the body closes with "--boundary--". The same boundary
 * string goes into getBodyContentType, so both must come from this one instance.
 */
package com.veldazo.sdk.volley

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * A Volley request that posts a multipart/form-data body: the text fields of [getParams] and the
 * files of [getByteData]. The raw response is handed on.
 */
open class MultipartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * Fixed once per request, so the header and every delimiter in the body share one value.
     */
    private val boundary = "apiclient-" + System.currentTimeMillis()

    class DataPart(val fileName: String, val content: ByteArray, val type: String)

    /**
     * The default null gives a body with no file parts.
     */
    protected open fun getByteData(): Map<String, DataPart>? = null

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    override fun getBody(): ByteArray {
        val out = ByteArrayOutputStream()
        // Volley's default getParams returns null, which leaves out the text parts; values are
        // written as UTF-8.
        params?.forEach { (name, value) ->
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
            out.write(value.toByteArray(Charsets.UTF_8))
            out.write("\r\n".toByteArray())
        }
        getByteData()?.forEach { (name, part) ->
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: ${part.type}\r\n\r\n").toByteArray())
            out.write(part.content)
            out.write("\r\n".toByteArray())
        }
        // With no fields and no files, the body is only this closing delimiter.
        out.write("--$boundary--\r\n".toByteArray())
        return out.toByteArray()
    }

    /**
     * Cache headers are taken from the response, so Volley may cache it like any other reply.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }
}
