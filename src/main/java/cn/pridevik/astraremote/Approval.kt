/*
 * Bundles an id, a method name and JSON params into one value.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

/**
 * The id is typed Any, so equality relies on its own equals.
 */
data class Approval(val id: Any, val method: String, val params: JSONObject)
