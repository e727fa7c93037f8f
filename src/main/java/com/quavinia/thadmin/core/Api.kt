/*
 * Wraps the server's JSON HTTP endpoints for login, meeting lists, instant meetings, ICE servers
 * and fire-and-forget diagnostics. Each public suspend call runs its work inside io on
 * Dispatchers.IO, and io turns a malformed response into a BAD_RESPONSE ApiException. json sends
 * the request through open and reads the whole body as one JSON object. open builds the URL from
 * SERVER_ORIGIN plus PREFIX plus the path, adds a Bearer header when a token is given, and turns
 * non-2xx replies and network failures into ApiException.
 */
package com.quavinia.thadmin.core

import com.quavinia.thadmin.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 服务器 HTTP 接口：BuildConfig.SERVER_ORIGIN + PREFIX 下的 /api/…，网络操作都在 IO 线程。 */
object Api {
    /**
     * Scope used only by diag. SupervisorJob keeps one failed report from cancelling later ones,
     * and nothing here cancels the scope, so reports outlive any screen.
     */
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 员工登录，返回 (token, 用户)；账号绑定到 deviceId。 */
    suspend fun login(account: String, password: String, deviceId: String, model: String): Pair<String, ThUser> = io {
        val body = JSONObject().put("account", account).put("password", password)
            .put("deviceId", deviceId).put("model", model)
        val r = json("POST", "/api/login", null, body)
        val u = r.getJSONObject("user")
        // Missing user fields fall back to the opt defaults (0, empty string, false). A missing
        // token or user throws JSONException, which io reports as BAD_RESPONSE.
        r.getString("token") to ThUser(u.optLong("id"), u.optString("account"), u.optString("name"),
            u.optString("role"), u.optBoolean("virtualCam"))
    }

    /** 会议列表：scope 为 "upcoming" 或 "history"。 */
    suspend fun list(scope: String, token: String): List<ThMeeting> = io {
        val arr = json("GET", "/api/meetings?scope=$scope", token).getJSONArray("list")
        (0 until arr.length()).map { meeting(arr.getJSONObject(it)) }
    }

    /** 创建即时会议，发起人为主持人。 */
    suspend fun createInstant(topic: String, token: String): ThMeeting = io {
        meeting(json("POST", "/api/meetings/instant", token, JSONObject().put("topic", topic)).getJSONObject("meeting"))
    }

    /** ICE 服务器列表；urls 可为字符串或数组。 */
    suspend fun ice(): List<IceServer> = io {
        val arr = json("GET", "/api/ice", null).getJSONArray("iceServers")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // An array of urls is taken as it is. Otherwise getString reads a single string, which
            // becomes a one-element list.
            val urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: listOf(o.getString("urls"))
            IceServer(urls, str(o, "username"), str(o, "credential"))
        }
    }

    /** 诊断上报：后台发送，失败忽略。 */
    fun diag(kind: String, source: String, data: JSONObject) {
        val body = JSONObject().put("kind", kind).put("source", source).put("data", data)
        // runCatching swallows ApiException and any other failure, so the caller never sees a
        // diagnostics error.
        bg.launch { runCatching { json("POST", "/api/diag", null, body) } }
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        // Only JSONException is mapped here. An ApiException from open or json passes through
        // unchanged.
        try { block() } catch (e: org.json.JSONException) { throw ApiException("BAD_RESPONSE", "服务器响应异常，请稍后重试") }
    }

    private fun meeting(o: JSONObject) = ThMeeting(o.getString("no"), o.optString("title"), o.optString("status"),
        o.optInt("liveCount"), str(o, "startedAt"), str(o, "endedAt"), str(o, "createdAt"))

    /**
     * isNull is true both for an absent key and for JSON null, so either case gives Kotlin null
     * instead of a string.
     */
    private fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key)

    private fun json(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        val c = open(method, path, token, body?.toString()?.toByteArray(), "application/json; charset=utf-8")
        try {
            // An IOException while reading becomes NETWORK, and the connection is disconnected
            // whether parsing succeeds or not. A JSONException goes on to io.
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } catch (e: java.io.IOException) {
            throw ApiException("NETWORK", "网络连接失败，请检查网络后重试")
        } finally { c.disconnect() }
    }

    /** 发出请求；非 2xx 时抛出服务器给的 code 与 error，网络失败抛 NETWORK。 */
    internal fun open(method: String, path: String, token: String?, body: ByteArray? = null, type: String = ""): HttpURLConnection {
        val c = URL(BuildConfig.SERVER_ORIGIN + BuildConfig.PREFIX + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            // Allows 10 s to connect and 30 s for each read.
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            if (!token.isNullOrBlank()) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                // Fixed-length mode sends Content-Length and streams the body instead of buffering
                // it whole.
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            // Reading responseCode performs the request. Any I/O failure from here on is caught
            // below.
            val status = c.responseCode
            if (status !in 200..299) {
                val err = runCatching { JSONObject(c.errorStream.bufferedReader().use { it.readText() }) }.getOrNull()
                // The server's code and error are used when present. Otherwise, for example, a 503
                // with no JSON body gives code HTTP_503 and a generic message that contains 503.
                throw ApiException(err?.optString("code").orEmpty().ifBlank { "HTTP_$status" },
                    err?.optString("error").orEmpty().ifBlank { "服务器错误（$status），请稍后重试" })
            }
            return c
        } catch (e: Exception) {
            c.disconnect()
            // The connection is closed on every failure. An ApiException from above is rethrown as
            // it is, and any other exception becomes NETWORK. On success the caller receives an
            // open connection and must disconnect it.
            throw e as? ApiException ?: ApiException("NETWORK", "网络连接失败，请检查网络后重试")
        }
    }
}
