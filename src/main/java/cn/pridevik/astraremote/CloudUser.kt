package cn.pridevik.astraremote

import org.json.JSONObject

/**
 * The signed-in cloud account as the account API returns it.
 */
data class CloudUser(
    val id: String,
    val username: String,
    val email: String?,
    val emailVerified: Boolean,
    val displayName: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("username", username)
        .put("email", email ?: JSONObject.NULL)
        .put("emailVerified", emailVerified)
        .put("displayName", displayName)

    companion object {
        fun from(json: JSONObject): CloudUser {
            val username = json.getString("username")
            return CloudUser(
                id = json.getString("id"),
                username = username,
                email = json.optString("email").takeIf { it.isNotBlank() && it != "null" },
                emailVerified = json.optBoolean("emailVerified"),
                displayName = json.optString("displayName").takeIf { it.isNotBlank() && it != "null" } ?: username,
            )
        }
    }
}

/**
 * A code sent to [email]: [id] goes back with the code, [expiresAt] is epoch milliseconds and
 * [retryAfterSeconds] is how long until another code may be requested.
 */
data class CloudEmailChallenge(
    val id: String,
    val email: String,
    val expiresAt: Long,
    val retryAfterSeconds: Long,
) {
    companion object {
        fun from(json: JSONObject) = CloudEmailChallenge(
            id = json.getString("id"),
            email = json.getString("email"),
            expiresAt = json.getLong("expiresAt"),
            retryAfterSeconds = json.optLong("retryAfterSeconds", 60),
        )
    }
}

/**
 * One signed-in device of the account; [current] marks this phone's own session.
 */
data class CloudLoginSession(
    val id: String,
    val clientLabel: String,
    val current: Boolean,
) {
    companion object {
        /**
         * clientLabel is empty and current false when the fields are absent.
         */
        fun from(json: JSONObject) = CloudLoginSession(
            id = json.getString("id"),
            clientLabel = json.optString("clientLabel"),
            current = json.optBoolean("current"),
        )
    }
}
