package com.veldazo.sdk.utils.commonData

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Reads a medium of the content JSON. Its "path" is a string for an image, audio or document
 * and an array of renditions ({"aspectRatio": "720", "sourcePath": url}) for a video, e.g.
 * {"type": "video", "path": [...], "imagePath": url, "captionPath": [{"path": url, "language": "en"}]}.
 */
class CustomMediaTypeAdapter : JsonDeserializer<CustomMediaViewData> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): CustomMediaViewData {
        val obj = json.asJsonObject
        val data = CustomMediaViewData(type = obj.string("type"), imagePath = obj.string("imagePath"))
        val path = obj.get("path")
        when {
            path != null && path.isJsonArray -> data.pathArray = path.asJsonArray.map {
                val p = it.asJsonObject
                CustomMediaViewData.VideoPath(p.string("aspectRatio"), p.string("sourcePath"))
            }
            path != null && path.isJsonPrimitive -> data.pathString = path.asString
        }
        obj.get("captionPath")?.takeIf { it.isJsonArray }?.let { captions ->
            data.captionPath = captions.asJsonArray.map {
                val c = it.asJsonObject
                CustomMediaViewData.Caption(c.string("path"), c.string("language"))
            }
        }
        return data
    }

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
