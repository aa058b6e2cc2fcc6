/*
 * Stand-in for the library's own backend, which can't be had here and grants subscriptions: a plain
 * billing stand-in for the tests and the example, an HTTP server on 127.0.0.1 (random port, served by
 * OkHttp's MockWebServer). It answers unpaid: it knows no redeemable token until a test registers one.
 */
package io.fenteno.stubs

import com.google.gson.Gson
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Each request is logged in requests, then routed by method and path: a POST to /redemptions reads
 * the form token and, for a non-empty X-Anonymous-User-Id, consumes it once, adds its plan to that
 * user and files a new receipt under them. Receipt and purchase lookups read those maps; each
 * failure is a JSON error code, plus any masked owner email when a token expired.
 */
class BackendStandIn {
    private class Token(val plan: String, val ownerEmail: String?, val expiresAtMs: Long)

    private val server = MockWebServer()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val plansByUser = ConcurrentHashMap<String, MutableList<String>>()
    private val receiptOwners = ConcurrentHashMap<String, String>()
    private val gson = Gson()

    /** Paths of the requests received, in order (`POST /redemptions`, ...). */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Starts serving; returns the API base URL. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    /** Makes [token] redeemable for [plan] until [expiresAtMs]. */
    fun registerToken(token: String, plan: String, ownerEmail: String?, expiresAtMs: Long = Long.MAX_VALUE) {
        tokens[token] = Token(plan, ownerEmail, expiresAtMs)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        requests.add("${request.method} $path")
        val user = request.getHeader("X-Anonymous-User-Id")
        return when {
            request.method == "POST" && path == "/redemptions" ->
                redeem(("http://form/?" + request.body.readUtf8()).toHttpUrl().queryParameter("token"), user)
            request.method == "GET" && path.startsWith("/receipts/") -> {
                val receiptId = path.removePrefix("/receipts/")
                val owner = receiptOwners[receiptId] ?: return error(404, "UNKNOWN_RECEIPT")
                json(200, mapOf("receipt" to mapOf("id" to receiptId, "status" to "COMPLETED"), "purchases" to purchasesOf(owner)))
            }
            request.method == "GET" && path == "/purchases" -> json(200, purchasesOf(user))
            else -> error(404, "NOT_FOUND")
        }
    }

    private fun redeem(tokenValue: String?, user: String?): MockResponse {
        if (user.isNullOrEmpty()) return error(422, "CANNOT_REGISTER_USER")
        val token = tokenValue?.let { tokens[it] } ?: return error(422, "INVALID_REDEMPTION_TOKEN")
        if (System.currentTimeMillis() > token.expiresAtMs) {
            return error(422, "EXPIRED_REDEMPTION_TOKEN", token.ownerEmail?.let(::mask))
        }
        tokens.remove(tokenValue)
        plansByUser.getOrPut(user) { mutableListOf() }.add(token.plan)
        val receiptId = UUID.randomUUID().toString()
        receiptOwners[receiptId] = user
        return json(201, mapOf("receipt" to mapOf("id" to receiptId, "status" to "TRANSMITTING")))
    }

    private fun purchasesOf(user: String?) = mapOf("plans" to plansByUser[user.orEmpty()].orEmpty().toList())

    /** `jane@example.com` becomes `j***@example.com`. */
    private fun mask(email: String) = email.take(1) + "***" + email.substring(email.indexOf('@').coerceAtLeast(1))

    private fun error(status: Int, code: String, emailHint: String? = null) =
        json(status, mapOf("error" to mapOf("code" to code, "email_hint" to emailHint)))

    private fun json(status: Int, body: Any) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
