/*
 * Socket.IO signaling client for a meeting room. connect() builds one socket, registers handlers
 * that turn incoming JSON events into Listener calls, and then opens the connection. Every handler
 * delivers through dispatch, which runs the callback on the main looper. join, sendChat and the
 * host actions send a request and wait for an ack, with a timeout as fallback. A shared
 * AtomicBoolean makes sure each request's callback fires at most once. joinGeneration is bumped on
 * each join, each disconnect event and each disconnect() call, so late join replies are dropped.
 * connect() must run before any send, and disconnect() resets the client so connect() can build a
 * fresh socket.
 */
package com.quavinia.thadmin.core

import android.os.Handler
import android.os.Looper
import com.quavinia.thadmin.BuildConfig
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** 信令客户端：Socket.IO 连接 + 房间事件处理。 */
class Signaling(
    private val token: String?,
    private val clientId: String,
    private val listener: Listener,
) {
    /**
     * Each event handler in connect() calls into this interface through dispatch, so
     * implementations run on the main thread. Members with empty default bodies are optional to
     * implement.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onConnectError(message: String)
        /**
         * The peer:joined handler always passes region and device, using empty strings when the
         * nested peer object lacks them.
         */
        fun onPeerJoined(peerId: String, name: String, region: String = "", device: String = "")
        fun onPeerLeft(peerId: String, reason: String)
        fun onSignal(from: String, data: JSONObject)
        fun onPeerMedia(peerId: String, audio: Boolean, video: Boolean)
        fun onMeetingEnded(by: String)
        fun onChat(message: JSONObject) {}      // chat:new
        fun onSessionReplaced()                 // session:revoked / session:replaced
        fun onKicked()                          // host:kick
        fun onScreenDenied() {}                 // screen:denied
        fun onScreenBusy(peerId: String) {}     // screen:busy：已有人共屏
        fun onWaitList(list: List<JSONObject>, count: Int, locked: Boolean) {} // wait:list：待审核列表
        fun onWaitResult(payload: JSONObject) {}  // wait:result：等待区审核结果
        fun onRoomLocked(locked: Boolean) {}     // room:locked：会议锁定状态变化
        fun onRoomSecurity(hasPassword: Boolean) {} // 房间安全变化（事件 room:security）
        fun onHostChanged(hostPeerId: String) {}    // 管理权移交（事件 host:changed）
    }

    /**
     * Null until connect() and again after disconnect(). Most senders quietly do nothing while it
     * is null.
     */
    private var socket: Socket? = null
    /**
     * Used for every callback post, every timeout and the bulk removal in disconnect().
     */
    private val main = Handler(Looper.getMainLooper())

    fun connect() {
        // Returns even when the existing socket is disconnected, so a fresh connection needs
        // disconnect() first.
        if (socket != null) return
        val opts = IO.Options().apply {
            path = BuildConfig.SOCKET_PATH
            // WebSocket is tried first, with HTTP long-polling as the fallback.
            transports = arrayOf("websocket", "polling")
            reconnection = true
            // Reconnect waits start at 800 ms and are capped at 4000 ms. The connection attempt
            // itself times out after 15000 ms.
            reconnectionDelay = 800
            reconnectionDelayMax = 4000
            timeout = 15_000
            // 有 token 时放进 auth.token
            if (!token.isNullOrBlank()) auth = mapOf("token" to token)
        }
        // IO.socket only creates the client. All handlers below are attached before s.connect() at
        // the end, so no early event is missed.
        val s = IO.socket(BuildConfig.SERVER_ORIGIN, opts)
        socket = s

        s.on(Socket.EVENT_CONNECT) { dispatch { listener.onConnected() } }
        s.on(Socket.EVENT_DISCONNECT) { args ->
            val r = args.firstOrNull()?.toString() ?: ""
            // joinGeneration is bumped inside the posted block, so it changes on the main thread
            // in order with pending join results.
            dispatch {
                // 连接已断：作废所有进行中的入会回执，避免晚到的 ack 被误投给上层
                joinGeneration++
                listener.onDisconnected(r)
            }
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val msg = args.firstOrNull()?.toString().orEmpty()
            // A blank error text is replaced by a default message.
            dispatch { listener.onConnectError(msg.ifBlank { "无法连接服务器" }) }
        }

        // Accepts either a nested "peer" object or flat fields. For example,
        // {"peer":{"peerId":""},"peerId":"x"} gives peerId "x", because optString returns "" for
        // missing keys and takeIf then falls back.
        s.on("peer:joined") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val peer = p.optJSONObject("peer")
            val peerId = peer?.optString("peerId")?.takeIf { it.isNotBlank() } ?: p.optString("peerId")
            if (peerId.isBlank()) return@on
            val name = peer?.optString("name")?.takeIf { it.isNotBlank() } ?: p.optString("name")
            // region and device are read only from the nested object and are empty otherwise.
            val region = peer?.optString("region").orEmpty()
            val device = peer?.optString("device").orEmpty()
            dispatch { listener.onPeerJoined(peerId, name, region, device) }
        }
        s.on("peer:left") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val peerId = p.optString("peerId")
            if (peerId.isBlank()) return@on
            val reason = p.optString("reason")
            dispatch { listener.onPeerLeft(peerId, reason) }
        }
        s.on("rtc:signal") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val from = p.optString("from")
            // Signals without a data object or a sender are dropped.
            val data = p.optJSONObject("data") ?: return@on
            if (from.isBlank()) return@on
            dispatch { listener.onSignal(from, data) }
        }
        s.on("peer:media") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val peerId = p.optString("peerId")
            if (peerId.isBlank()) return@on
            // Missing flags read as false.
            val audio = p.optBoolean("audio")
            val video = p.optBoolean("video")
            dispatch { listener.onPeerMedia(peerId, audio, video) }
        }
        s.on("meeting:ended") { args ->
            val p = args.firstOrNull() as? JSONObject
            val by = p?.optString("by").orEmpty()
            dispatch { listener.onMeetingEnded(by.ifBlank { "主持人" }) }
        }
        s.on("chat:new") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onChat(p) }
        }
        // Both session events map to the same callback.
        s.on("session:revoked") { dispatch { listener.onSessionReplaced() } }
        s.on("session:replaced") { dispatch { listener.onSessionReplaced() } }
        s.on("host:kick") { dispatch { listener.onKicked() } }
        s.on("screen:denied") { dispatch { listener.onScreenDenied() } }
        s.on("screen:busy") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            // peerId is not checked here and may reach the listener as an empty string.
            val peerId = p.optString("peerId")
            dispatch { listener.onScreenBusy(peerId) }
        }
        s.on("wait:list") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val arr = p.optJSONArray("list")
            // Non-object entries are skipped. When "count" is absent it equals the kept size, so
            // three valid entries with no count give 3.
            val list = buildList {
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) }
            }
            val count = p.optInt("count", list.size)
            val locked = p.optBoolean("locked")
            dispatch { listener.onWaitList(list, count, locked) }
        }
        s.on("wait:result") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onWaitResult(p) }
        }
        s.on("room:locked") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onRoomLocked(p.optBoolean("locked")) }
        }
        s.on("room:security") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onRoomSecurity(p.optBoolean("hasPassword")) }
        }
        s.on("host:changed") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            // An absent hostPeerId is passed on as an empty string.
            dispatch { listener.onHostChanged(p.optString("hostPeerId")) }
        }

        s.connect()
    }

    // 回调统一切回主线程执行，并捕获、记录回调中的异常。
    private fun dispatch(block: () -> Unit) {
        // Wrapping block in runCatching means an exception in one listener call is logged to
        // CrashHandler instead of propagating out of the looper.
        main.post {
            runCatching(block).onFailure { CrashHandler.note("signaling", it) }
        }
    }

    /**
     * Locally built failures use the codes NO_SOCKET, TIMEOUT and EMIT. A null ack reply gives
     * ok=false with a null code.
     */
    data class JoinResult(
        val ok: Boolean,
        val error: String?,
        val code: String?,
        val selfPeerId: String?,
        val meetingNo: String?,
        val peers: List<JSONObject>,
        val messages: List<JSONObject> = emptyList(),
        val role: String = "",
        // 等待区 / 安全状态
        val locked: Boolean = false,
        val waitId: String = "",
        val hasPassword: Boolean = false,
    )

    // 入会回执的"会话代号"：每次 join 自增。断线/断开时也自增，
    // 用来让上一会话里晚到/超时的 ack 失效。
    @Volatile private var joinGeneration = 0

    /**
     * The result arrives through cb, normally on the main thread. Only one of timeout, ack or emit
     * failure can deliver it, and only while gen still matches joinGeneration.
     */
    fun join(
        no: String,
        name: String,
        password: String,
        admit: String = "",
        cb: (JoinResult) -> Unit,
    ) {
        // With no socket, cb runs at once on the caller's thread. Unlike sendChat, this does not
        // check connected().
        val s = socket ?: return cb(JoinResult(false, "连接未建立", "NO_SOCKET", null, null, emptyList()))
        val payload = JSONObject().apply {
            put("no", no)
            if (name.isNotBlank()) put("name", name)
            if (password.isNotBlank()) put("password", password)
            if (admit.isNotBlank()) put("admit", admit)
            if (clientId.isNotBlank()) put("clientId", clientId)
            // 入会初始媒体状态：麦克风开启，摄像头与共屏关闭
            put("media", JSONObject().apply {
                put("audio", true); put("video", false); put("screen", false)
            })
        }
        // Invalidates the previous join. If join A takes gen 1 and join B takes gen 2, A's late
        // ack sees 1 != 2 and is ignored.
        joinGeneration++
        val gen = joinGeneration
        val done = AtomicBoolean(false)
        // 超时兜底：只在 ack 未先到达时生效，避免双触发导致上层二次处理
        val timeout = Runnable {
            // The timeout runs on the main thread and gives up if a newer join or a disconnect has
            // bumped the generation.
            if (gen != joinGeneration) return@Runnable
            if (done.compareAndSet(false, true)) {
                cb(JoinResult(false, "入会超时，请重试", "TIMEOUT", null, null, emptyList()))
            }
        }
        // Join waits 15000 ms, compared with 8000 ms for host actions.
        main.postDelayed(timeout, 15_000)
        val ack = Ack { args ->
            if (gen != joinGeneration) return@Ack
            // Whichever of ack and timeout flips done first wins. The loser does nothing.
            if (!done.compareAndSet(false, true)) return@Ack
            main.removeCallbacks(timeout)
            // ack 不在主线程：结果统一投递回主线程再回调
            val reply = args.firstOrNull() as? JSONObject
            // A reply that is not a JSON object is reported as a generic failure with no code.
            if (reply == null) {
                main.post {
                    if (gen == joinGeneration) {
                        cb(JoinResult(false, "入会失败，请重试", null, null, null, emptyList()))
                    }
                }
                return@Ack
            }
            // A missing "ok" reads as false. selfPeerId is null without a self object, and
            // meetingNo is null without a meeting object.
            val ok = reply.optBoolean("ok")
            val self = reply.optJSONObject("self")
            val selfPeerId = self?.optString("peerId")
            val role = self?.optString("role").orEmpty()
            val meetingNo = reply.optJSONObject("meeting")?.optString("no")
            val peers = mutableListOf<JSONObject>()
            val arr = reply.optJSONArray("peers")
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { peers.add(it) }
            // Blank error and code values become null, so callers can test for presence.
            val error = reply.optString("error").takeIf { it.isNotBlank() }
            val code = reply.optString("code").takeIf { it.isNotBlank() }
            val msgs = mutableListOf<JSONObject>()
            val msgArr = reply.optJSONArray("messages")
            if (msgArr != null) for (i in 0 until msgArr.length()) msgArr.optJSONObject(i)?.let { msgs.add(it) }
            val locked = reply.optBoolean("locked")
            val waitId = reply.optString("waitId")
            // Defaults to false when the meeting object is missing.
            val hasPassword = reply.optJSONObject("meeting")?.optBoolean("hasPassword") ?: false
            val result = JoinResult(ok, error, code, selfPeerId, meetingNo, peers, msgs, role, locked, waitId, hasPassword)
            // The generation is checked again on the main thread, because a disconnect may bump it
            // between the ack arriving and this post running.
            main.post { if (gen == joinGeneration) cb(result) }
        }
        // If emit throws, the failure is reported only if the ack or timeout has not already
        // claimed done.
        runCatching { s.emit("room:join", payload, ack) }
            .onFailure {
                if (done.compareAndSet(false, true)) {
                    main.removeCallbacks(timeout)
                    main.post {
                        if (gen == joinGeneration) {
                            cb(JoinResult(false, "发送入会请求失败", "EMIT", null, null, emptyList()))
                        }
                    }
                }
            }
    }

    /** 发送文字/图片消息。attachmentId 为已上传的图片。 */
    fun sendChat(
        content: String,
        type: String = "text",
        attachmentId: String? = null,
        cb: (JSONObject) -> Unit,
    ) {
        val s = socket
        // Requires a live connection. Otherwise cb runs at once on the caller's thread.
        if (s == null || !s.connected()) {
            return cb(JSONObject().put("ok", false).put("error", "连接中断，请重连后发送"))
        }
        // 15 秒超时兜底：ack 未返回时回调失败结果
        val done = AtomicBoolean(false)
        // Posted on main, so on timeout cb runs there directly rather than through dispatch.
        val timeout = Runnable { if (done.compareAndSet(false, true)) cb(JSONObject().put("ok", false).put("error", "发送超时，请重试")) }
        main.postDelayed(timeout, 15_000)
        // ack 在读线程返回 → 切主线程后再执行 cb，并兜底防崩
        val payload = JSONObject().put("content", content).put("type", type)
        if (attachmentId != null) payload.put("attachmentId", attachmentId)
        runCatching {
            // The ack reply is passed through unchanged. A missing or non-object reply becomes
            // {"ok":false,...}.
            s.emit("chat:send", payload, Ack { args ->
                if (done.compareAndSet(false, true)) {
                    main.removeCallbacks(timeout)
                    dispatch { cb((args.firstOrNull() as? JSONObject) ?: JSONObject().put("ok", false).put("error", "发送失败")) }
                }
            })
        }.onFailure {
            if (done.compareAndSet(false, true)) {
                main.removeCallbacks(timeout)
                // On an emit exception, cb runs synchronously on the caller's thread.
                cb(JSONObject().put("ok", false).put("error", "发送失败，请重试"))
            }
        }
    }

    /** 本端 socket id */
    val peerId: String? get() = socket?.id()

    /**
     * Wraps the description as {"sdp":{"type","sdp"}} inside rtc:signal. That is the same data
     * object the receiving handler hands to onSignal.
     */
    fun sendSdp(to: String, type: String, sdp: String) {
        val data = JSONObject().put("sdp", JSONObject().put("type", type).put("sdp", sdp))
        emitSignal(to, data)
    }

    fun sendCandidate(to: String, candidate: JSONObject) {
        emitSignal(to, JSONObject().put("candidate", candidate))
    }

    /**
     * Fire-and-forget: there is no ack, a missing socket returns silently, and emit errors are
     * swallowed.
     */
    private fun emitSignal(to: String, data: JSONObject) {
        val s = socket ?: return
        val payload = JSONObject().put("to", to).put("data", data)
        runCatching {
            s.emit("rtc:signal", payload)
        }
    }

    /**
     * Reports local media flags to the room, with screen defaulting to false.
     */
    fun mediaState(audio: Boolean, video: Boolean, screen: Boolean = false) {
        val s = socket ?: return
        val payload = JSONObject().put("audio", audio).put("video", video).put("screen", screen)
        runCatching {
            s.emit("media:state", payload)
        }
    }

    /** 请求目标补发一个视频关键帧。 */
    fun requestKeyFrame(to: String) {
        val s = socket ?: return
        runCatching { s.emit("media:keyframe", JSONObject().put("to", to)) }
    }

    // —— 主持人控制 ——

    /** 主持切换会议锁定。 */
    fun setLock(locked: Boolean, cb: (JSONObject) -> Unit) {
        // The reply and errors follow emitAckJson's shape.
        emitAckJson("host:lock", JSONObject().put("locked", locked), cb)
    }

    /** 主持设置房间密码。 */
    fun setPassword(password: String, cb: (JSONObject) -> Unit) {
        emitAckJson("host:password", JSONObject().put("password", password), cb)
    }

    /** 主持审核等待区：allow=true 放入/false 拒绝 */
    fun judgeWaiting(waitId: String, allow: Boolean, cb: (JSONObject) -> Unit) {
        emitAckJson("host:admit", JSONObject().put("waitId", waitId).put("allow", allow), cb)
    }

    /** 主持把成员移出会议。无回执 */
    fun kick(peerId: String) {
        // No ack, so the outcome reaches this side only through room events.
        val s = socket ?: return
        runCatching { s.emit("host:kick", JSONObject().put("peerId", peerId)) }
    }

    /** 成员取消等待（wait:cancel，无 ack） */
    fun cancelWait() {
        val s = socket ?: return
        runCatching { s.emit("wait:cancel", JSONObject()) }
    }

    /** 统一 ack 形状：兜底超时，单次 ack，回调切主线程 + 异常隔离 */
    private fun emitAckJson(event: String, payload: JSONObject, cb: (JSONObject) -> Unit) {
        // Shared helper for host requests. It has the same single-callback rule as sendChat, with
        // an 8000 ms timeout and its own error messages.
        val s = socket
        if (s == null || !s.connected()) {
            return cb(JSONObject().put("ok", false).put("error", "连接已断开，请稍后重试"))
        }
        val done = AtomicBoolean(false)
        val timeout = Runnable {
            if (done.compareAndSet(false, true)) cb(JSONObject().put("ok", false).put("error", "操作超时，请重试"))
        }
        // On timeout, cb runs on the main thread with an error object.
        main.postDelayed(timeout, 8_000)
        runCatching {
            s.emit(event, payload, Ack { args ->
                if (done.compareAndSet(false, true)) {
                    main.removeCallbacks(timeout)
                    // The reply goes through dispatch, so an exception in cb is logged rather than
                    // thrown on the main looper.
                    dispatch { cb((args.firstOrNull() as? JSONObject) ?: JSONObject().put("ok", false).put("error", "操作失败")) }
                }
            })
        }.onFailure {
            if (done.compareAndSet(false, true)) {
                main.removeCallbacks(timeout)
                cb(JSONObject().put("ok", false).put("error", "操作失败，请重试"))
            }
        }
    }

    /**
     * Only tells the server; the socket stays open. Call disconnect() to tear the connection down.
     */
    fun leave() {
        val s = socket ?: return
        runCatching { s.emit("room:leave", JSONObject()) }
    }

    /**
     * The order matters. Bumping the generation and clearing posts first stops pending join
     * results, timeouts and dispatched events from reaching the listener after teardown.
     */
    fun disconnect() {
        // 作废在途的入会 ack / 超时，防止断开后晚到回调误清上层状态
        joinGeneration++
        // 作废所有在途的回执 / 超时投递，避免断开后对已销毁页面回调
        main.removeCallbacksAndMessages(null)
        // 先摘掉所有监听再断开，之后到达的断开事件不会再触发 onDisconnected。
        runCatching { socket?.off() }
        // disconnect() closes the link and close() releases the client. Clearing the field
        // afterwards lets a later connect() build a new socket.
        runCatching { socket?.disconnect() }
        runCatching { socket?.close() }
        socket = null
    }

    /**
     * False while no socket exists.
     */
    val connected: Boolean get() = socket?.connected() == true
}
