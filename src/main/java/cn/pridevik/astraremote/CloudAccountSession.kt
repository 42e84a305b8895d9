/*
 * Holds the relay server settings and the client-side account rules: which origin to call, how
 * server error codes become user messages, how status and code pairs are classed, and how form
 * input is checked before sending. serverOrigin feeds both the saved-record migration and the
 * pairing-origin check, so both follow the astra.server property.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

const val CLOUD_ACCOUNT_NAMESPACE = "cloud_account"
const val LEGACY_SERVER = "https://lite.relay.example"
const val SERVER = "https://ar.relay.example"
const val SESSION_HEADER = "X-Astra-Session"

/**
 * The one server setting: the Java system property astra.server, else [SERVER]. Every origin the
 * app calls or trusts comes from here.
 */
fun serverOrigin(): String = System.getProperty("astra.server")?.trimEnd('/') ?: SERVER

/**
 * Maps a server error code to a user-facing message; aliases of one error share a message, and any
 * unlisted code falls to else, which returns an empty string like several listed codes.
 */
fun cloudAccountErrorMessage(code: String): String = when (code) {
    "verification_failed", "invalid_code", "invalid_verification_code", "email_code_invalid" ->
        "邮箱验证码不正确或已失效"
    "invalid_verification_ticket", "verification_ticket_invalid", "verification_expired",
    "challenge_expired" ->
        "邮箱验证已过期，请重新获取验证码"
    "invalid_email" -> "请输入有效邮箱"
    "verification_attempts_exceeded", "challenge_locked" -> "验证次数已用完，请重新获取验证码"
    "verification_required", "email_verification_required", "email_not_verified" -> ""
    "email_exists" -> "邮箱不可用，请使用其他邮箱或登录已有账户"
    "email_unavailable" -> "邮箱不可用，请使用其他邮箱或登录已有账户"
    "username_exists" -> "用户名已被注册，请更换用户名"
    "username_unavailable" -> "用户名已被注册，请更换用户名"
    "invalid_credentials" -> "用户名、邮箱或密码不正确"
    "account_disabled" -> "云账户已停用，请联系管理员"
    "email_rate_limited" -> "验证码请求过于频繁，请稍后再试"
    "email_cooldown" -> "请稍后再发送验证码"
    "rate_limited" -> "请求过于频繁，请稍后再试"
    "invalid_refresh_token" -> ""
    "refresh_reused" -> ""
    "refresh_expired", "session_expired", "session_revoked" -> ""
    "device_reset_required" -> ""
    "account_auth_required" -> ""
    "device_account_mismatch" -> "手机和电脑需登录同一个云账户"
    "account_mismatch" -> "手机和电脑需登录同一个云账户"
    "current_password_incorrect" -> "当前密码不正确"
    "invalid_current_password" -> "当前密码不正确"
    "email_delivery_failed" -> "邮件暂时无法发送，请稍后再试"
    "mail_delivery_failed" -> "邮件暂时无法发送，请稍后再试"
    "email_delivery_unavailable" -> "邮件暂时无法发送，请稍后再试"
    "mail_unavailable" -> "邮件暂时无法发送，请稍后再试"
    "too_many_requests" -> "请求过于频繁，请稍后再试"
    "username_taken" -> "用户名已被注册，请更换用户名"
    "email_taken" -> "邮箱不可用，请使用其他邮箱或登录已有账户"
    "relay_storage_full" -> "云服务器存储空间不足，请稍后再试"
    "account_changed" -> "账户状态已变化，请刷新后重试"
    "session_metadata_capacity", "auth_metadata_capacity",
    "session_budget_unavailable", "email_capacity" -> ""
    "busy", "authentication_busy" -> ""
    else -> ""
}

private val cloudAuthenticationRejectionCodes =
    setOf("account_auth_required", "session_expired", "session_revoked")

/**
 * True only for status 401 with one of the three codes above; 401 with refresh_expired gives
 * false.
 */
fun isAccountSessionRejection(status: Int, code: String): Boolean =
    status == 401 && code in cloudAuthenticationRejectionCodes

/**
 * Since && binds tighter than ||, this reads as (429 and a first-set code) or (503 and a
 * second-set code); 503 with rate_limited gives false.
 */
fun refreshWasRejectedBeforeRotation(status: Int, code: String): Boolean =
    status == 429 &&
        code in setOf("rate_limited", "session_metadata_capacity") ||
        status == 503 && code in setOf(
            "busy",
            "authentication_busy",
            "auth_metadata_capacity",
            "session_budget_unavailable",
            "relay_storage_full",
        )

internal fun validCloudUsername(value: String): Boolean =
    Regex("[A-Za-z][A-Za-z0-9_-]{2,31}").matches(value)

internal fun validCloudEmail(value: String): Boolean {
    // Rejects spaces, control and non-ASCII characters up front, as well as any length outside
    // 3..254.
    if (value.length !in 3..254 || value.any { it.code !in 0x21..0x7e }) return false
    if (!Regex("[^@]+@[^@.]+(\\.[^@.]+)+").matches(value)) return false
    val local = value.substringBefore('@')
    return local.length <= 64 && value.substringAfter('@').split('.').all { it.length <= 63 }
}

internal fun validCloudLogin(value: String): Boolean =
    validCloudUsername(value) || validCloudEmail(value)

internal fun validCloudVerificationCode(value: String): Boolean = value.matches(Regex("[0-9]{6}"))

internal fun validCloudPassword(value: String): Boolean =
    value.codePointCount(0, value.length) in 12..128 && value.encodeToByteArray().size <= 512

/**
 * Points saved relay origins (and a pending pairing's origin) that still use the
 * legacy server at the current one. Returns whether the record was changed.
 */
internal fun migrateSavedRelayOrigin(record: JSONObject): Boolean {
    var needsSave = false
    // optString gives an empty string when server is absent, so such records stay unchanged;
    // trimming lets a legacy origin with a trailing slash match too.
    record.optString("server").takeIf { it.trimEnd('/') == LEGACY_SERVER }?.let {
        record.put("server", serverOrigin())
        needsSave = true
    }
    // The pending pairing is checked separately, so the result is true when either origin was
    // rewritten.
    record.optJSONObject("pendingPairing")?.let { pending ->
        pending.optString("server").takeIf { it.trimEnd('/') == LEGACY_SERVER }?.let {
            pending.put("server", serverOrigin())
            needsSave = true
        }
    }
    return needsSave
}

/**
 * Trailing slashes are dropped before comparing, so an origin ending in / still matches
 * serverOrigin().
 */
internal fun trustedPairingOrigin(value: String): Boolean = value.trimEnd('/') == serverOrigin()
