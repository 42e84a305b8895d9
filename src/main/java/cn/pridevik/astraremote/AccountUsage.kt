/*
 * Validates desktop account JSON into DesktopAccountInfo and DesktopWeeklyUsage, then turns a
 * DesktopAccountSnapshot into display values. The parsers reject rather than repair: a bad field
 * becomes null, and a record left with nothing usable becomes null as a whole. The weekly figure
 * is shown only when desktopAccountIsFresh passes, the window is seven days and its reset time is
 * still ahead; otherwise remainingPercentLabel gets null and shows a placeholder. The remaining
 * helpers map known type, plan and state values to display strings and format epoch milliseconds
 * in a time zone.
 */
package cn.pridevik.astraremote

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.round
import org.json.JSONObject

/**
 * Non-strings give null. A string passes only if, after trimming, it is non-empty, no longer than
 * maximumLength and free of control characters; the trimmed form is returned.
 */
private fun safeText(value: Any?, maximumLength: Int): String? {
    val text = (value as? String)?.trim()
    if (text.isNullOrEmpty() || text.length > maximumLength || text.any(Char::isISOControl)) {
        return null
    }
    return text
}

internal fun parseAccount(value: JSONObject): DesktopAccountInfo? {
    val type = value.opt("type") as? String ?: return null
    // Any other type value drops the whole record, not just this field.
    if (type !in setOf("chatgpt", "apiKey", "unknown")) {
        return null
    }
    // An email is kept only with exactly one '@', not at either end, and no whitespace; a failing
    // email becomes null while the record can still be returned.
    val email = safeText(value.opt("email"), 254)
        ?.takeIf { candidate ->
            candidate.count { it == '@' } == 1 &&
                !candidate.startsWith('@') &&
                !candidate.endsWith('@') &&
                candidate.none(Char::isWhitespace)
        }
    val planType = safeText(value.opt("planType"), 32)
        ?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_-]*")) }
    val accountId = safeText(value.opt("accountId"), 256)
    // An "unknown" type with no surviving field carries nothing, so it is dropped; the two known
    // types are returned even when all three fields are null.
    return if (type == "unknown" && email == null && planType == null && accountId == null) {
        null
    } else {
        DesktopAccountInfo(type, email, planType, accountId)
    }
}

/**
 * Accepts any JSON Number but not numeric strings; NaN and infinities become null.
 */
private fun finiteNumber(value: Any?): Double? =
    (value as? Number)
        ?.toDouble()
        ?.takeIf { it.isFinite() }

/**
 * Whole numbers in 1..maximum pass; 0, negatives, fractions such as 2.5 and values above maximum
 * give null.
 */
internal fun positiveInteger(value: Any?, maximum: Long): Long? {
    val number = finiteNumber(value) ?: return null
    return if (number <= 0.0 || number > maximum || number % 1.0 != 0.0) {
        null
    } else {
        number.toLong()
    }
}

internal fun parseWeekly(value: JSONObject): DesktopWeeklyUsage? {
    // Only a window of exactly 10,080 minutes (seven days) is accepted.
    if (finiteNumber(value.opt("windowDurationMins")) != 10_080.0) {
        return null
    }
    // A present usedPercent wins: used 37.5 gives remaining 62.5 and remainingPercent is never
    // read; without it, remainingPercent is clamped instead, and with neither the record is null.
    val usedPercent = finiteNumber(value.opt("usedPercent"))
        ?.coerceIn(0.0, 100.0)
    val remainingPercent = usedPercent?.let { 100.0 - it }
        ?: finiteNumber(value.opt("remainingPercent"))
        ?.coerceIn(0.0, 100.0)
        ?: return null
    return DesktopWeeklyUsage(
        remainingPercent = remainingPercent,
        usedPercent = usedPercent,
        resetsAt = positiveInteger(value.opt("resetsAt"), 253_402_300_799L),
    )
}

/**
 * Ready, positive updatedAt, not in the future and at most five minutes old: updatedAt 1,000,000
 * with now 1,300,000 is fresh, now 1,300,001 is not.
 */
internal fun desktopAccountIsFresh(snapshot: DesktopAccountSnapshot?, nowEpochMillis: Long): Boolean {
    val state = snapshot
    if (state?.state != DesktopAccountState.Ready) {
        return false
    }
    val updatedAt = state.updatedAt ?: return false
    return updatedAt > 0L &&
        nowEpochMillis >= updatedAt &&
        nowEpochMillis - updatedAt <= 5 * 60_000L
}

internal fun weeklyRemainingPercent(snapshot: DesktopAccountSnapshot?, nowEpochMillis: Long): Double? {
    if (!desktopAccountIsFresh(snapshot, nowEpochMillis)) {
        return null
    }
    val weekly = snapshot?.weekly ?: return null
    // The window length is checked on the snapshot itself, not only at parse time.
    if (weekly.windowDurationMins != 10_080) {
        return null
    }
    // A reset at or before the current second means the figure belongs to an expired window, so
    // nothing is shown.
    weekly.resetsAt?.let { resetSeconds ->
        if (resetSeconds <= nowEpochMillis / 1_000) {
            return null
        }
    }
    val remaining = weekly.usedPercent
        ?.takeIf(Double::isFinite)
        ?.let { 100.0 - it.coerceIn(0.0, 100.0) }
        ?: weekly.remainingPercent
            .takeIf(Double::isFinite)
    return remaining?.coerceIn(0.0, 100.0)
}

/**
 * Rounds to one decimal and drops a trailing .0: 62.46 gives "62.5%", 99.96 rounds to 100.0 and
 * gives "100%"; Locale.ROOT keeps the decimal point a dot.
 */
internal fun remainingPercentLabel(value: Double?): String {
    if (value == null || !value.isFinite()) {
        return "—%"
    }
    val clamped = value.coerceIn(0.0, 100.0)
    val rounded = round(clamped * 10.0) / 10.0
    val hasDecimal = rounded % 1.0 != 0.0
    return if (hasDecimal) {
        String.format(Locale.ROOT, "%.1f%%", rounded)
    } else {
        "${rounded.toInt()}%"
    }
}

/**
 * Branch order gives each snapshot one of four labels: SignedOut first, then any other non-Ready
 * state (null included), then stale Ready, then fresh Ready.
 */
internal fun desktopAccountStateLabel(snapshot: DesktopAccountSnapshot?, nowEpochMillis: Long): String =
    when {
        snapshot?.state == DesktopAccountState.SignedOut -> "未登录"
        snapshot?.state != DesktopAccountState.Ready -> "暂不可用"
        !desktopAccountIsFresh(snapshot, nowEpochMillis) -> "待更新"
        else -> "已获取"
    }

/**
 * Null tells the caller there is no label for this type.
 */
internal fun desktopAccountTypeLabel(type: String): String? =
    when (type) {
        "chatgpt" -> "ChatGPT"
        "apiKey" -> "API 账户"
        else -> null
    }

/**
 * Matches known plan codes case-insensitively; any other value is shown as received.
 */
internal fun desktopPlanLabel(planType: String): String =
    when (planType.lowercase(Locale.ROOT)) {
        "free" -> "Free"
        "plus" -> "Plus"
        "pro" -> "Pro"
        "go" -> "Go"
        "team" -> "Team"
        "business" -> "Business"
        "enterprise" -> "Enterprise"
        "edu" -> "Edu"
        else -> planType
    }

/**
 * Out-of-range millis give null before formatting, and any exception while formatting also gives
 * null.
 */
internal fun accountTimestampLabel(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
    if (epochMillis <= 0L || epochMillis > 253_402_300_799_999L) {
        return null
    }
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(zone)
            .format(Instant.ofEpochMilli(epochMillis))
    }.getOrNull()
}
