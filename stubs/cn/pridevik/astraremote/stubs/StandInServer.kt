// The stand-in for the servers the app talks to, on one loopback port: the cloud account API
// ([StandInCloud]), the relay ([StandInRelay]) and, behind the relay's mailbox, the desktop
// ([StandInDesktop]; several can be added). start() points the app's one server setting
// (astra.server) at it.
package cn.pridevik.astraremote.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class StandInServer private constructor(projectRoot: File) {
    val cloud = StandInCloud()
    val relay = StandInRelay(cloud)
    val desktops = CopyOnWriteArrayList(listOf(StandInDesktop(relay, projectRoot)))

    /** The newest desktop. */
    val desktop get() = desktops.last()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
        desktop.server = origin
        relay.onClaim = { pairing, mobile, body -> desktops.any { it.approveClaim(pairing, mobile, body) } }
        relay.onDelivered = { recipient -> desktops.forEach { it.delivered(recipient) } }
        relay.onUnlinked = { link -> desktops.forEach { it.unlinked(link) } }
        println("[stand-in] serving $origin")
    }

    /** Another desktop, with its own keys, device, mailbox and [projectRoot]. */
    fun addDesktop(projectRoot: File = createTempDir()) =
        StandInDesktop(relay, projectRoot, "Stand-in desktop ${desktops.size + 1}").also { it.server = origin; desktops += it }

    /** Offers [apk] as release [versionCode]: the release check describes it, and its url serves the bytes. */
    fun publish(versionCode: Int, apk: ByteArray) {
        val path = "/downloads/astra-remote-$versionCode.apk"
        http.createContext(path) { exchange -> exchange.use { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.write(apk) } }
        relay.release = JSONObject().put("available", true).put("versionCode", versionCode).put("versionName", "0.1.$versionCode")
            .put("url", path).put("size", apk.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }

    fun stop() {
        desktops.forEach { it.stop() }
        http.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = try {
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val session = exchange.requestHeaders.getFirst("X-Astra-Session")
            200 to when {
                path == "/api/v1/auth/devices/claim" -> relay.claim(cloud.accountIdFor(bearer), body.optString("deviceToken"))
                path.startsWith("/api/v1/auth/") -> cloud.handle(method, path, body, bearer)
                else -> relay.handle(method, path, query, body, session, bearer)
            }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", JSONObject().put("code", refusal.code).put("message", refusal.message))
        } catch (error: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "invalid_request").put("message", error.toString()))
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /**
         * Starts the whole stand-in on a free loopback port, with [projectRoot] as the desktop's
         * project folder, and points the app's server setting at it.
         */
        fun start(projectRoot: File = createTempDir()): StandInServer {
            AndroidKeyStoreStandIn.install()
            return StandInServer(projectRoot).also { System.setProperty("astra.server", it.origin) }
        }

        private fun createTempDir(): File = kotlin.io.path.createTempDirectory("astra-desktop").toFile()
    }
}
