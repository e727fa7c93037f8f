/*
 * Runs the WebRTC side of a call. It holds one PeerConnectionFactory with an EGL context and one
 * local audio track. It also holds at most one video capturer (camera, a video file or the screen)
 * feeding one video track, and one PeerConnection per remote peer in peers. init must run before
 * peers or video can be created, and dispose tears everything down again. handleSignal feeds
 * remote offers, answers and candidates in, while outgoing SDP and candidates leave through
 * listener. A peer that offers adds video when its connection is created. Later video changes go
 * through renegotiate, which swaps the video sender and sends a new offer, paced by makingOffer
 * and the signaling state.
 */
package com.quavinia.thadmin.core

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * 音视频核心：一个 factory、本地音轨与视频源（摄像头 / 虚拟画面 / 屏幕），每个对端一条 PeerConnection。
 * SDP 与 candidate 经 listener 交给信令。公开方法都在主线程调用。
 */
class RtcClient(private val context: Context, val listener: Listener) {
    interface Listener {
        fun onPeerVideo(peerId: String, track: VideoTrack?)
        fun onConnectionState(state: String)
        /**
         * Called from micError, which runs on the audio thread rather than the main thread.
         */
        fun onMicError(message: String)
        fun onSignal(to: String, type: String, sdp: String)
        fun onCandidate(to: String, candidate: JSONObject)
        fun onVcamError(message: String)
        fun onScreenStoppedBySystem()
    }

    /** 一个对端：连接、远端画面与协商状态。 */
    class Peer(val id: String) {
        var name = ""
        var pc: PeerConnection? = null
        var remoteVideo: VideoTrack? = null
        var videoOn = false
        /**
         * Set in sendOffer while an offer is being created. sendOffer keeps retrying later while
         * this is true.
         */
        var makingOffer = false
        /**
         * Until this is true, incoming candidates are queued in pending instead of added. closePc
         * resets it.
         */
        var remoteSet = false
        /** 远端描述设好之前到达的 candidate。 */
        val pending = ArrayList<IceCandidate>()
    }

    /** 空实现的 SdpObserver，按需覆盖。 */
    open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    /** 一次麦克风采样：本地音轨、是否接入已连通的对端、上行统计与电平。 */
    data class AudioProbe(
        val hasTrack: Boolean, val attached: Boolean, val outboundSeen: Boolean,
        val hasLevel: Boolean, val level: Double, val bytesSent: Long, val packetsSent: Long,
    )

    /**
     * Posts work back to the main thread from WebRTC and camera callbacks, and schedules delayed
     * offer retries.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Insertion order decides which connected peer connectedPc picks for audio stats.
     */
    val peers = LinkedHashMap<String, Peer>()
    /** 每个对端单独的画面，由 ensurePeerView 按需创建。 */
    val peerViews = HashMap<String, SurfaceViewRenderer>()
    /**
     * Set and cleared together with capturer, in startVideo and stopVideo.
     */
    var videoTrack: VideoTrack? = null
        private set

    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Remembered so that a track created later starts with the same mute state: init applies it
     * directly, and healAudio applies it through ensureAudioAttached.
     */
    private var micOn = true
    private var remoteRenderer: SurfaceViewRenderer? = null
    private var localRenderer: SurfaceViewRenderer? = null
    /**
     * The remote track currently drawn in remoteRenderer. It is compared by identity to avoid
     * adding the same sink twice.
     */
    private var boundRemote: VideoTrack? = null
    private var capturer: VideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    /**
     * Incremented for every new track so that each track id is unique, e.g. audio1, then video2,
     * then audio3.
     */
    private var trackNo = 0
    /**
     * Whether the running camera is front-facing. It is false for the video file.
     */
    private var front = false
    /** 共享屏幕前摄像头的朝向，停止共享后按它重开；null 表示不重开。 */
    private var resumeFront: Boolean? = null

    /**
     * Volatile because it is written on the audio thread and may be read from others.
     */
    @Volatile var lastMicError: String? = null
        private set

    /** 有视频在发：摄像头、虚拟画面或屏幕。 */
    val camOn get() = capturer != null
    val vcamOn get() = capturer is UriVideoCapturer
    val screenOn get() = capturer is ScreenCapturerAndroid

    // 采集出错（在音频线程上报）
    private val micErrors = object : JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(msg: String?) = micError("初始化失败 ${msg.orEmpty()}")
        override fun onWebRtcAudioRecordStartError(
            code: JavaAudioDeviceModule.AudioRecordStartErrorCode?, msg: String?,
        ) = micError("启动失败 ${msg.orEmpty()}")
        override fun onWebRtcAudioRecordError(msg: String?) = micError("采集出错 ${msg.orEmpty()}")
    }

    private fun micError(msg: String) {
        lastMicError = msg.trim()
        listener.onMicError(msg.trim())
    }

    /** 建 factory（编解码器 H264 优先）、初始化两个渲染器、建本地音轨。只做一次。 */
    fun init() {
        // A second call returns here. Renderers set after the first call are not initialised by
        // init.
        if (factory != null) return
        val e = EglBase.create().also { egl = it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        // The audio device module reports recording failures through micErrors.
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setAudioRecordErrorCallback(micErrors).createAudioDeviceModule()
        val h264 = H264FirstComparator()
        // Hardware encoder factory, with Intel VP8 and H264 High profile enabled.
        val enc = DefaultVideoEncoderFactory(e.eglBaseContext, true, true)
        val dec = DefaultVideoDecoderFactory(e.eglBaseContext)
        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(object : VideoEncoderFactory {
                override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = enc.createEncoder(info)
                // Both codec lists are sorted with H264FirstComparator, which sets the order in
                // which codecs are offered.
                override fun getSupportedCodecs() = enc.supportedCodecs.sortedWith(h264).toTypedArray()
            })
            .setVideoDecoderFactory(object : VideoDecoderFactory {
                override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = dec.createDecoder(info)
                override fun getSupportedCodecs() = dec.supportedCodecs.sortedWith(h264).toTypedArray()
            })
            .createPeerConnectionFactory()
        // The factory keeps its own reference to the module, so the local reference is released
        // right after creation.
        adm.release()
        factory = f
        // Only renderers already passed to setRemoteRenderer or setLocalRenderer are initialised
        // with the EGL context here.
        remoteRenderer?.init(e.eglBaseContext, null)
        localRenderer?.init(e.eglBaseContext, null)
        val src = f.createAudioSource(MediaConstraints()).also { audioSource = it }
        // The track starts enabled or muted to match micOn.
        audioTrack = f.createAudioTrack("audio${++trackNo}", src).apply { setEnabled(micOn) }
    }

    fun dispose() {
        // Peers are closed first so that no connection still uses the tracks. Then video and audio
        // are released, and last the factory and the EGL context they were built on. Each release
        // is wrapped so that one failure does not stop the rest.
        releasePeers()
        stopVideo()
        resumeFront = null
        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        audioTrack = null; audioSource = null
        runCatching { factory?.dispose() }
        runCatching { egl?.release() }
        factory = null; egl = null
    }

    fun setIceServers(servers: List<PeerConnection.IceServer>) {
        iceServers = servers
    }

    fun setRemoteRenderer(r: SurfaceViewRenderer) { remoteRenderer = r }

    fun setLocalRenderer(r: SurfaceViewRenderer) { localRenderer = r }

    fun detachRenderers() {
        localRenderer?.let { r -> videoTrack?.removeSink(r) }
        // Only unhooks the renderers; nothing is released. Clearing boundRemote lets a later
        // bindRemote attach the track again.
        remoteRenderer?.let { r -> boundRemote?.removeSink(r) }
        boundRemote = null
    }

    /** 全屏画面换成该对端的远端视频。 */
    fun bindRemote(peerId: String) {
        val r = remoteRenderer ?: return
        val t = peers[peerId]?.remoteVideo
        // The same track, including both being null, means there is nothing to do.
        if (t === boundRemote) return
        boundRemote?.let { runCatching { it.removeSink(r) } }
        boundRemote = t
        // If the peer has no remote video yet, the full-screen view is left empty.
        t?.addSink(r)
    }

    /** 该对端的独立画面：没有就建一个，再挂上它的远端视频。 */
    fun ensurePeerView(peerId: String): SurfaceViewRenderer? {
        val p = peers[peerId] ?: return null
        val v = peerViews.getOrPut(peerId) {
            // The renderer is initialised only if init has already created the EGL context.
            SurfaceViewRenderer(context).also { r -> egl?.let { r.init(it.eglBaseContext, null) } }
        }
        // addSink runs on every call, so calling again after the peer's remote track arrives hooks
        // the new track to the existing view.
        p.remoteVideo?.addSink(v)
        return v
    }

    // —— 对端 ——

    /**
     * 取（或建）对端及其 PeerConnection，挂上本地音轨。offer 为 true 时本端发 offer，并直接带上视频；
     * 应答方的视频在应答之后经 renegotiate 附加（见 AcceptOfferSdpObserver）。
     */
    fun ensurePeer(peerId: String, offer: Boolean): Peer {
        val p = peers.getOrPut(peerId) { Peer(peerId) }
        if (p.pc == null) {
            // Implicit rollback lets an incoming offer replace a local offer in progress instead
            // of failing when both sides offer at once.
            val config = PeerConnection.RTCConfiguration(iceServers).apply { enableImplicitRollback = true }
            // Without a factory (before init or after dispose), the peer entry is kept but has no
            // connection.
            val pc = factory?.createPeerConnection(config, PeerObserver(this, peerId)) ?: return p
            p.pc = pc
            // Audio and video share the stream id "local", so the remote side groups them as one
            // stream.
            audioTrack?.let { pc.addTrack(it, listOf(STREAM)) }
            if (offer) videoTrack?.let { pc.addTrack(it, listOf(STREAM)) }
        }
        // An offer is sent on every call with offer true, also for a connection that already
        // existed.
        if (offer) sendOffer(p)
        return p
    }

    fun setPeerName(peerId: String, name: String) { peers[peerId]?.name = name }

    fun peerName(peerId: String): String = peers[peerId]?.name.orEmpty()

    fun closePeer(peerId: String) {
        val p = peers.remove(peerId) ?: return
        // The peer's own view is detached and released before the connection is closed.
        peerViews.remove(peerId)?.let { v ->
            p.remoteVideo?.let { runCatching { it.removeSink(v) } }
            runCatching { v.release() }
        }
        closePc(p)
    }

    fun releasePeers() {
        // The keys are copied because closePeer removes entries while the loop runs.
        for (id in peers.keys.toList()) closePeer(id)
    }

    fun activePeers(): List<Peer> = peers.values.filter { it.pc != null }

    fun peerCount() = peers.size

    /** FAILED 的对端：换一条新连接，由本端重新 offer。 */
    fun recoverPeer(peerId: String) {
        val p = peers[peerId] ?: return
        // Only a connection in FAILED is replaced. Any other state returns untouched.
        if (p.pc?.connectionState() != PeerConnection.PeerConnectionState.FAILED) return
        closePc(p)
        // The peer entry, its name and its view stay. Only the connection is new, and this side
        // makes the offer.
        ensurePeer(peerId, true)
    }

    private fun closePc(p: Peer) {
        val pc = p.pc ?: return
        val t = p.remoteVideo
        // If this peer's video is on the full screen, it is unbound so the renderer is not left on
        // a disposed track.
        if (t != null && t === boundRemote) {
            remoteRenderer?.let { runCatching { t.removeSink(it) } }
            boundRemote = null
        }
        // Resets the negotiation state and drops queued candidates, so a new connection for the
        // same peer starts fresh.
        p.pc = null; p.remoteVideo = null; p.videoOn = false
        p.makingOffer = false; p.remoteSet = false; p.pending.clear()
        runCatching { pc.dispose() }
    }

    // —— 信令 ——

    /** 远端来的 {"sdp":{type,sdp}} 或 {"candidate":{candidate,sdpMid,sdpMLineIndex}}。 */
    fun handleSignal(from: String, data: JSONObject) {
        val sdp = data.optJSONObject("sdp")
        val cand = data.optJSONObject("candidate")
        if (sdp != null) {
            val text = sdp.optString("sdp")
            when (sdp.optString("type")) {
                "offer" -> {
                    // An offer creates the peer if needed, as the answering side without video.
                    // The answer and later video are handled through AcceptOfferSdpObserver.
                    val p = ensurePeer(from, false)
                    val pc = p.pc ?: return
                    pc.setRemoteDescription(
                        AcceptOfferSdpObserver(p, this, pc), SessionDescription(SessionDescription.Type.OFFER, text),
                    )
                }
                "answer" -> {
                    // An answer for an unknown peer is ignored.
                    val p = peers[from] ?: return
                    p.pc?.setRemoteDescription(
                        HandleSignalSdpObserver(p, this), SessionDescription(SessionDescription.Type.ANSWER, text),
                    )
                }
            }
        } else if (cand != null) {
            // A candidate for an unknown peer is dropped.
            val p = peers[from] ?: return
            // Missing fields fall back to an empty string and index 0.
            val c = IceCandidate(cand.optString("sdpMid"), cand.optInt("sdpMLineIndex"), cand.optString("candidate"))
            // 远端描述设好之前先排队
            if (p.remoteSet) p.pc?.addIceCandidate(c) else p.pending.add(c)
        }
    }

    /**
     * Adds the queued candidates in arrival order, then empties the queue. A missing connection
     * leaves the queue as it is.
     */
    fun flushCandidates(peer: Peer) {
        val pc = peer.pc ?: return
        for (c in peer.pending) pc.addIceCandidate(c)
        peer.pending.clear()
    }

    /** 把本地视频轨挂上（attach）或摘下该对端的视频发送端；有变化才重发 offer。 */
    fun renegotiate(peer: Peer, attach: Boolean) {
        val pc = peer.pc ?: return
        // If attach is requested but there is no local track, nothing changes. Otherwise want is
        // the track to send, or null to stop sending.
        val want = if (attach) videoTrack ?: return else null
        val tr = pc.transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        when {
            // With no video transceiver yet, a track to send is added. When detaching, there is
            // nothing to remove, and no offer is sent.
            tr == null -> if (want != null) pc.addTrack(want, listOf(STREAM)) else return
            // The sender already carries the wanted track, so no offer is sent.
            tr.sender.track() === want -> return
            else -> {
                // false leaves ownership of the track with this client, so the same track can feed
                // every peer.
                tr.sender.setTrack(want, false)
                // The direction becomes send-receive while sending and receive-only after
                // detaching, so remote video keeps arriving.
                tr.setDirection(
                    if (want != null) RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    else RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                )
            }
        }
        sendOffer(peer)
    }

    private fun sendOffer(p: Peer) {
        val pc = p.pc ?: return
        // 上一轮协商未完：稍后再发，免得两份 offer 交叉
        if (p.makingOffer || pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            // Retries every 800 ms until the connection is stable, but only while the peer still
            // has the same connection. A closed or replaced connection ends the loop.
            main.postDelayed({ if (p.pc === pc) sendOffer(p) }, 800)
            return
        }
        p.makingOffer = true
        pc.createOffer(MakeOfferSdpObserver(p, this, pc), MediaConstraints())
    }

    /** 视频 PT 的 a=fmtp 行写入码率（kbps）。 */
    fun pinBitrate(sdp: String): String {
        // Collects the payload types of real video codecs. For example, a=rtpmap:96 VP8/90000
        // gives 96, while a=rtpmap:97 rtx/90000 is skipped.
        val pts = VIDEO_RTPMAP.findAll(sdp)
            .filter { it.groupValues[2].uppercase() !in NOT_CODECS }
            .mapTo(HashSet()) { it.groupValues[1] }
        val filter = PinBitrateFilter(FMTP, pts, BITRATE)
        // Rewrites the SDP line by line and keeps CRLF. PinBitrateFilter handles each line against
        // those payload types and the BITRATE values.
        return sdp.split("\r\n").joinToString("\r\n") { filter(it) }
    }

    // —— 音频 ——

    fun setMicOn(on: Boolean) {
        micOn = on
        audioTrack?.setEnabled(on)
    }

    /** 每个对端的音频发送端都挂上当前本地音轨。 */
    fun ensureAudioAttached() {
        val a = audioTrack ?: return
        // Re-applies the mute state so that a newly created track matches micOn.
        a.setEnabled(micOn)
        for (p in peers.values) {
            val tr = p.pc?.transceivers?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
            // Only the first audio transceiver of each connection is checked. Connections without
            // one are skipped.
            if (tr != null && tr.sender.track() !== a) tr.sender.setTrack(a, false)
        }
    }

    /** 重建本地音轨（重启采集）并换到每个对端上；没有 factory 时返回 false。 */
    fun healAudio(): Boolean {
        val f = factory ?: return false
        val oldTrack = audioTrack
        val oldSource = audioSource
        // The new source and track are created and attached before the old ones are disposed, so
        // each sender moves to the new track first.
        val src = f.createAudioSource(MediaConstraints()).also { audioSource = it }
        audioTrack = f.createAudioTrack("audio${++trackNo}", src)
        ensureAudioAttached()
        runCatching { oldTrack?.dispose() }
        runCatching { oldSource?.dispose() }
        return true
    }

    /** 第一个已连通对端的音频上行与电平；没有已连通对端时 attached=false。 */
    fun sampleAudioStats(cb: (AudioProbe) -> Unit) {
        val a = audioTrack
        val pc = connectedPc()
        if (pc == null) {
            // With no connected peer, the probe reports only whether a local track exists, and cb
            // runs at once on the caller's thread.
            cb(AudioProbe(a != null, false, false, false, 0.0, 0, 0))
            return
        }
        // Compares the current track by identity with every sender of that connection.
        val attached = a != null && pc.transceivers.any { it.sender.track() === a }
        pc.getStats { report ->
            var out = false; var bytes = 0L; var packets = 0L; var level: Double? = null
            for (s in report.statsMap.values) {
                if (s.members["kind"] != "audio") continue
                when (s.type) {
                    "outbound-rtp" -> {
                        out = true
                        bytes += (s.members["bytesSent"] as? Number)?.toLong() ?: 0
                        packets += (s.members["packetsSent"] as? Number)?.toLong() ?: 0
                    }
                    "media-source" -> level = (s.members["audioLevel"] as? Number)?.toDouble() ?: level
                }
            }
            val probe = AudioProbe(a != null, attached, out, level != null, level ?: 0.0, bytes, packets)
            // The result is posted to the main thread.
            main.post { cb(probe) }
        }
    }

    /** 诊断用：第一个已连通对端的全部音频统计，按统计 id 分行（含 type）。 */
    fun dumpAudioStats(cb: (Map<String, Map<String, Any?>>) -> Unit) {
        // With no connected peer, cb receives an empty map at once on the caller's thread.
        val pc = connectedPc() ?: return cb(emptyMap())
        pc.getStats { report ->
            val rows = report.statsMap.filterValues { it.members["kind"] == "audio" }
                .mapValues { (_, s) -> s.members + ("type" to s.type) }
            main.post { cb(rows) }
        }
    }

    /**
     * Picks the first peer, in insertion order, whose connection is CONNECTED.
     */
    private fun connectedPc(): PeerConnection? = peers.values.firstNotNullOfOrNull { p ->
        p.pc?.takeIf { it.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
    }

    // —— 视频 ——

    /**
     * 打开摄像头；登录用户开了虚拟画面且文件夹里有 vcam.mp4 时，改用该视频文件。
     * 共享屏幕期间只记下朝向，共享结束后再开。
     */
    fun openCamera(front: Boolean): Boolean {
        // While the screen is shared, only the facing is stored, and closeScreenShare reopens the
        // camera with it.
        if (screenOn) { resumeFront = front; return true }
        // A running camera or video file is kept as it is, and the requested facing is ignored.
        if (capturer != null) return true
        val file = File(context.filesDir, VCAM_FILE)
        // The video file is used only when the stored user has virtualCam and the file exists in
        // filesDir. Otherwise the first Camera2 device with the requested facing is used.
        val cap: VideoCapturer = if (Prefs.user(context)?.virtualCam == true && file.exists()) {
            UriVideoCapturer(context.applicationContext, Uri.fromFile(file)).also { v ->
                v.onError = { msg -> listener.onVcamError(msg) }
            }
        } else {
            val en = Camera2Enumerator(context)
            // No device with that facing, or a capturer that fails to build, gives false.
            val name = en.deviceNames.firstOrNull { en.isFrontFacing(it) == front } ?: return false
            runCatching { en.createCapturer(name, null) }.getOrNull() ?: return false
        }
        if (!startVideo(cap)) return false
        // The video file is never mirrored, whatever front was asked for.
        this.front = front && cap !is UriVideoCapturer
        localRenderer?.setMirror(this.front)
        return true
    }

    fun closeCamera() {
        // While the screen is shared, closing the camera only cancels its later reopen.
        if (screenOn) { resumeFront = null; return }
        stopVideo()
        // Detaches video from every peer and renegotiates where a sender changed.
        syncVideo()
    }

    fun closeVcam() {
        if (vcamOn) closeCamera()
    }

    fun switchCamera() {
        (capturer as? CameraVideoCapturer)?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                // The switch result arrives on the camera thread, so the facing and mirroring are
                // updated on the main thread.
                main.post { front = isFront; localRenderer?.setMirror(isFront) }
            }
            override fun onCameraSwitchError(error: String?) {}
        })
    }

    fun hasLocalVideo() = videoTrack != null

    /** 屏幕替换摄像头的画面；系统停止投屏时通知 listener。 */
    fun openScreenShare(data: Intent): Boolean {
        if (screenOn) return true
        // null means no capturer was running, so nothing is reopened after sharing. For the video
        // file the stored value is false.
        val back = if (camOn) front else null
        val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() {
                // screenOn filters out a stop caused by closeScreenShare itself, because stopVideo
                // clears capturer before stopping the capture.
                main.post { if (screenOn) listener.onScreenStoppedBySystem() }
            }
        })
        // startVideo stops the camera only after screen capture has started. If it fails, the
        // camera keeps running.
        if (!startVideo(cap)) return false
        // Set only on success, so a failed attempt leaves resumeFront unchanged.
        resumeFront = back
        localRenderer?.setMirror(false)
        return true
    }

    /** 停止共享；共享前开着摄像头就重新打开它。 */
    fun closeScreenShare() {
        if (!screenOn) return
        val back = resumeFront
        resumeFront = null
        stopVideo()
        // openCamera syncs peers through startVideo when it succeeds. With nothing to reopen, or
        // when reopening fails, syncVideo tells every peer that video is gone.
        if (back == null || !openCamera(back)) syncVideo()
    }

    /** 启动新的视频源并替换旧的（先起新、再停旧），再同步到每个对端。 */
    private fun startVideo(cap: VideoCapturer): Boolean {
        // Nothing starts before init or after dispose.
        val f = factory ?: return false
        val e = egl ?: return false
        // Each source gets its own texture helper, and stopVideo releases the old one.
        val h = SurfaceTextureHelper.create("video", e.eglBaseContext)
        val src = f.createVideoSource(cap.isScreencast)
        try {
            cap.initialize(h, context.applicationContext, src.capturerObserver)
            // Capture is requested at 1280x720 and 30 fps. Any exception disposes the three new
            // objects and leaves the old video running.
            cap.startCapture(1280, 720, 30)
        } catch (ex: Exception) {
            runCatching { cap.dispose() }
            runCatching { src.dispose() }
            runCatching { h.dispose() }
            return false
        }
        // The old video is stopped only after the new capturer has started, so a failed start
        // never interrupts video that was already running.
        stopVideo()
        capturer = cap; helper = h; videoSource = src
        // The new track gets the next trackNo and is shown in the local renderer right away.
        videoTrack = f.createVideoTrack("video${++trackNo}", src).also { t -> localRenderer?.let { t.addSink(it) } }
        // Replaces or adds the video sender on every peer and renegotiates.
        syncVideo()
        return true
    }

    /** 停掉当前视频源与视频轨；对端的发送端由随后的 syncVideo 处理。 */
    private fun stopVideo() {
        val cap = capturer ?: return
        // Cleared first, so camOn and screenOn are already false while the capturer stops and its
        // callbacks run.
        capturer = null
        runCatching { cap.stopCapture() }
        runCatching { cap.dispose() }
        videoTrack?.let { t ->
            localRenderer?.let { r -> runCatching { t.removeSink(r) } }
            runCatching { t.dispose() }
        }
        runCatching { videoSource?.dispose() }
        // UriVideoCapturer 的释放是投递到主线程的，helper 排在它之后再释放
        val h = helper
        main.post { runCatching { h?.dispose() } }
        videoTrack = null; videoSource = null; helper = null
    }

    private fun syncVideo() {
        // attach is true exactly while a track exists. renegotiate skips peers whose sender
        // already matches.
        for (p in peers.values) renegotiate(p, videoTrack != null)
    }

    companion object {
        private const val STREAM = "local"
        private const val VCAM_FILE = "vcam.mp4"
        /**
         * The 90000 clock rate limits matches to video payloads. Group 1 is the payload type and
         * group 2 the codec name.
         */
        private val VIDEO_RTPMAP = Regex("a=rtpmap:(\\d+) ([\\w-]+)/90000")
        // 视频段里不是编解码器本身的负载类型
        private val NOT_CODECS = setOf("RTX", "RED", "ULPFEC", "FLEXFEC-03")
        private val FMTP = Regex("^a=fmtp:(\\d+) (.*)$")
        /**
         * Bitrates in kbps written for each video codec payload type: minimum 300, start 800,
         * maximum 1500.
         */
        private val BITRATE = listOf(
            "x-google-min-bitrate" to "300",
            "x-google-start-bitrate" to "800",
            "x-google-max-bitrate" to "1500",
        )
    }
}
