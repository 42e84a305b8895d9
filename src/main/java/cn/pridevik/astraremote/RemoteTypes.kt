/*
 * Returns a nullable JSONArray's object elements, skipping non-objects; null gives an empty list.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { optJSONObject(it) }.filterNotNull()
