// Stand-in for the cloud account service (the /api/v1/auth/* API the app's CloudAccountTransport
// calls). Real accounts with salted password hashes, access tokens that expire and refresh tokens
// that rotate, email codes "delivered" to the log and to [mail], and the error codes the app maps.
package cn.pridevik.astraremote.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: HTTP [status] with {error:{code,message}}. */
class Refusal(val status: Int, val code: String, message: String = code) : Exception(message)

class StandInCloud(private val clock: () -> Long = System::currentTimeMillis) {
    var accessTtlMillis = 15 * 60_000L

    /** Every code "sent", oldest first, as (email, code). */
    val mail = mutableListOf<Pair<String, String>>()

    private class Account(val id: String, var username: String, var email: String, var salt: ByteArray, var hash: ByteArray)
    private class Session(val id: String, val accountId: String, val label: String, var refresh: String) {
        val retiredRefresh = mutableSetOf<String>()
        var revoked = false
    }
    private class Access(val sessionId: String, val expiresAt: Long)
    private class Challenge(val id: String, val email: String, val code: String, val expiresAt: Long, val accountId: String?) {
        var attempts = 0
        var used = false
    }

    private val random = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val access = mutableMapOf<String, Access>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val tickets = mutableMapOf<String, String>()
    private val lastRequest = mutableMapOf<String, Long>()

    @Synchronized
    fun lastCode(email: String): String? = mail.lastOrNull { it.first.equals(email, ignoreCase = true) }?.second

    /** Registers an account as another phone would (code requested, verified, then the account); returns its tokens. */
    fun registerAccount(username: String, email: String, password: String): JSONObject {
        val challenge = handle("POST", "/api/v1/auth/email/request", JSONObject().put("email", email), null).getString("id")
        val ticket = handle("POST", "/api/v1/auth/email/verify", JSONObject().put("challengeId", challenge).put("code", lastCode(email)), null)
        return handle("POST", "/api/v1/auth/register", JSONObject().put("username", username).put("email", email)
            .put("password", password).put("verificationTicket", ticket.getString("ticket")), null)
    }

    /** Makes every access token handed out so far expire now (refresh tokens stay valid). */
    @Synchronized
    fun expireAccessTokens() = access.keys.toList().forEach { access[it] = Access(access.getValue(it).sessionId, 0) }

    /** The account id behind a valid access token, or a session refusal. */
    @Synchronized
    fun accountIdFor(accessToken: String?): String = session(accessToken).accountId

    @Synchronized
    fun handle(method: String, path: String, body: JSONObject, bearer: String?): JSONObject = when ("$method $path") {
        "POST /api/v1/auth/email/request" -> requestCode(body, bearer)
        "POST /api/v1/auth/email/verify" -> verify(body)
        "POST /api/v1/auth/register" -> register(body)
        "POST /api/v1/auth/login" -> login(body)
        "POST /api/v1/auth/refresh" -> refresh(body)
        "POST /api/v1/auth/logout" -> JSONObject().also { session(bearer).revoked = true }
        "GET /api/v1/auth/me" -> JSONObject().put("user", userJson(account(session(bearer).accountId)))
        "GET /api/v1/auth/sessions" -> listSessions(session(bearer))
        "POST /api/v1/auth/sessions/revoke" -> revoke(session(bearer), body.optString("sessionId"))
        "POST /api/v1/auth/profile" -> profile(session(bearer), body)
        "POST /api/v1/auth/password" -> password(session(bearer), body)
        else -> throw Refusal(404, "not_found")
    }

    private fun requestCode(body: JSONObject, bearer: String?): JSONObject {
        val email = body.optString("email").trim()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"))) throw Refusal(400, "invalid_email")
        val accountId = if (body.optString("purpose") == "change") {
            val account = account(session(bearer).accountId)
            checkPassword(account, body.optString("currentPassword"))
            account.id
        } else null
        if (accounts.any { it.email.equals(email, ignoreCase = true) }) throw Refusal(409, "email_exists")
        val now = clock()
        lastRequest[email.lowercase()]?.let { if (now - it < 60_000) throw Refusal(429, "email_cooldown") }
        lastRequest[email.lowercase()] = now
        val code = (random.nextInt(900_000) + 100_000).toString()
        val challenge = Challenge(UUID.randomUUID().toString(), email, code, now + 10 * 60_000, accountId)
        challenges[challenge.id] = challenge
        mail += email to code
        println("[stand-in cloud] verification code for $email: $code")
        return JSONObject().put("id", challenge.id).put("email", email).put("expiresAt", challenge.expiresAt)
            .put("retryAfterSeconds", 60)
    }

    /** Checks a challenge's code; five wrong tries use it up. */
    private fun consume(challengeId: String, code: String, accountId: String?): Challenge {
        val challenge = challenges[challengeId]
        if (challenge == null || challenge.used || challenge.expiresAt <= clock() || challenge.accountId != accountId) {
            throw Refusal(400, "challenge_expired")
        }
        if (challenge.attempts >= 5) throw Refusal(400, "verification_attempts_exceeded")
        if (challenge.code != code) {
            challenge.attempts++
            throw Refusal(400, "invalid_code")
        }
        challenge.used = true
        return challenge
    }

    private fun verify(body: JSONObject): JSONObject {
        val challenge = consume(body.optString("challengeId"), body.optString("code"), null)
        val ticket = token()
        tickets[ticket] = challenge.email
        return JSONObject().put("ticket", ticket)
    }

    private fun register(body: JSONObject): JSONObject {
        val email = tickets.remove(body.optString("verificationTicket")) ?: throw Refusal(400, "invalid_verification_ticket")
        if (!email.equals(body.optString("email").trim(), ignoreCase = true)) throw Refusal(400, "invalid_verification_ticket")
        val username = validUsername(body.optString("username"))
        if (accounts.any { it.username.equals(username, ignoreCase = true) }) throw Refusal(409, "username_exists")
        val password = validPassword(body.optString("password"))
        if (accounts.any { it.email.equals(email, ignoreCase = true) }) throw Refusal(409, "email_exists")
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(UUID.randomUUID().toString(), username, email, salt, hash(password, salt))
        accounts += account
        return newSession(account, body.optString("deviceLabel"))
    }

    private fun login(body: JSONObject): JSONObject {
        val login = body.optString("login").trim()
        val account = accounts.firstOrNull { it.username.equals(login, ignoreCase = true) || it.email.equals(login, ignoreCase = true) }
        if (account == null || !hash(body.optString("password"), account.salt).contentEquals(account.hash)) {
            throw Refusal(401, "invalid_credentials")
        }
        return newSession(account, body.optString("deviceLabel"))
    }

    private fun refresh(body: JSONObject): JSONObject {
        val presented = digest(body.optString("refreshToken"))
        sessions.values.firstOrNull { presented in it.retiredRefresh }?.let {
            // A rotated refresh token used again: the session may be stolen, so it ends.
            it.revoked = true
            throw Refusal(401, "refresh_reused")
        }
        val session = sessions.values.firstOrNull { it.refresh == presented && !it.revoked } ?: throw Refusal(401, "invalid_refresh_token")
        session.retiredRefresh += session.refresh
        return tokens(session, account(session.accountId))
    }

    private fun listSessions(current: Session) = JSONObject().put(
        "sessions",
        JSONArray(sessions.values.filter { it.accountId == current.accountId && !it.revoked }.map {
            JSONObject().put("id", it.id).put("clientLabel", it.label).put("current", it === current)
        }),
    )

    private fun revoke(current: Session, id: String): JSONObject {
        val target = sessions[id]?.takeIf { it.accountId == current.accountId && !it.revoked }
        target?.revoked = true
        return JSONObject().put("revoked", target != null)
    }

    private fun profile(session: Session, body: JSONObject): JSONObject {
        val account = account(session.accountId)
        checkPassword(account, body.optString("currentPassword"))
        body.optString("username").takeIf { it.isNotBlank() }?.let { wanted ->
            val username = validUsername(wanted)
            if (accounts.any { it !== account && it.username.equals(username, ignoreCase = true) }) throw Refusal(409, "username_exists")
            account.username = username
        }
        body.optString("email").takeIf { it.isNotBlank() }?.let { wanted ->
            val challenge = consume(body.optString("challengeId"), body.optString("code"), account.id)
            if (!challenge.email.equals(wanted.trim(), ignoreCase = true)) throw Refusal(400, "invalid_verification_ticket")
            if (accounts.any { it !== account && it.email.equals(challenge.email, ignoreCase = true) }) throw Refusal(409, "email_exists")
            account.email = challenge.email
        }
        return JSONObject().put("user", userJson(account))
    }

    private fun password(session: Session, body: JSONObject): JSONObject {
        val account = account(session.accountId)
        checkPassword(account, body.optString("currentPassword"))
        account.salt = ByteArray(16).also(random::nextBytes)
        account.hash = hash(validPassword(body.optString("newPassword")), account.salt)
        return JSONObject()
    }

    private fun newSession(account: Account, label: String): JSONObject {
        val session = Session(UUID.randomUUID().toString(), account.id, label.ifBlank { "Android" }, "")
        sessions[session.id] = session
        return tokens(session, account)
    }

    private fun tokens(session: Session, account: Account): JSONObject {
        val refreshToken = token()
        val accessToken = token()
        val expiresAt = clock() + accessTtlMillis
        session.refresh = digest(refreshToken)
        access[digest(accessToken)] = Access(session.id, expiresAt)
        return JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken)
            .put("accessExpiresAt", expiresAt).put("user", userJson(account))
    }

    private fun session(accessToken: String?): Session {
        if (accessToken.isNullOrBlank()) throw Refusal(401, "account_auth_required")
        val grant = access[digest(accessToken)] ?: throw Refusal(401, "session_revoked")
        val session = sessions.getValue(grant.sessionId)
        if (session.revoked) throw Refusal(401, "session_revoked")
        if (grant.expiresAt <= clock()) throw Refusal(401, "session_expired")
        return session
    }

    private fun account(id: String) = accounts.first { it.id == id }

    private fun checkPassword(account: Account, password: String) {
        if (!hash(password, account.salt).contentEquals(account.hash)) throw Refusal(403, "current_password_incorrect")
    }

    private fun validUsername(value: String): String {
        val username = value.trim()
        if (!username.matches(Regex("[A-Za-z][A-Za-z0-9_-]{2,31}"))) throw Refusal(400, "invalid_username")
        return username
    }

    private fun validPassword(value: String): String {
        if (value.codePointCount(0, value.length) !in 12..128) throw Refusal(400, "invalid_password")
        return value
    }

    private fun userJson(account: Account) = JSONObject().put("id", account.id).put("username", account.username)
        .put("email", account.email).put("emailVerified", true).put("displayName", account.username)

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun digest(value: String) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
}
