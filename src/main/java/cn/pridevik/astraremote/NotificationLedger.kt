package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list; non-object entries are skipped.
 */
private fun JSONArray?.noticeObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)

/**
 * A JSON null, a missing key or a blank string all give null.
 */
private fun JSONObject.noticeString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
