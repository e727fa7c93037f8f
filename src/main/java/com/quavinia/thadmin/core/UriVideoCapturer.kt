/*
 * Plays a local video with MediaPlayer into the SurfaceTexture owned by the WebRTC
 * SurfaceTextureHelper, so decoded frames reach the CapturerObserver as if from a camera.
 * initialize only stores the helper and observer. startCapture, stopCapture and dispose post their
 * work to the main looper, so player, surface and listening change only on that thread. The
 * volatile disposed flag is set at once by dispose and checked in every late callback, so
 * prepared, error and frame events that arrive afterwards are dropped. Failures go to lastError
 * and onError.
 */
package com.quavinia.thadmin.core

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

/**
 * 把本地**视频文件(Uri)**当作摄像头源注入 WebRTC。
 * 核心:MediaPlayer 把视频解码到一个 SurfaceTexture 表面 → 注册给 SurfaceTextureHelper,
 * 由 WebRTC 把输出纹理转成 VideoFrame 交给 CapturerObserver。
 */
class UriVideoCapturer(
    private val appContext: Context,
    private val uri: Uri,
) : VideoCapturer {

    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Makes sure the frame sink is registered with the helper at most once, and tells
     * releasePlayer whether stopListening must be called.
     */
    private var listening = false

    /** 文件打不开/解码失败时的错误说明。 */
    @Volatile var lastError: String? = null
        private set
    /** true 表示已 dispose,所有延迟回调(prepared/error/listen)都直接丢弃。 */
    @Volatile private var disposed = false
    /**
     * Called by fail. On the shown paths this runs on the main thread, because the player is
     * created there and its listeners use that looper.
     */
    var onError: ((String) -> Unit)? = null

    /** 出错:记下错误并通知 onError。 */
    private fun fail(msg: String, e: Exception? = null) {
        lastError = msg
        Log.w(TAG, "$msg ${e?.message ?: ""}")
        onError?.invoke(msg)
    }

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        applicationContext: Context,
        capturerObserver: CapturerObserver,
    ) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    override fun startCapture(width: Int, height: Int, fps: Int) {
        // If initialize has not run, helper or observer is null and the posted work does nothing,
        // leaving lastError unset.
        main.post {
            if (disposed) return@post
            val h = helper ?: return@post
            val obs = observer ?: return@post
            try {
                val mp = MediaPlayer()
                player = mp
                mp.setDataSource(appContext, uri)
                mp.isLooping = true          // 视频放完自动循环
                mp.setVolume(0f, 0f)         // 静音(只要画面)
                mp.setOnPreparedListener { prepared ->
                    if (disposed) return@setOnPreparedListener   // 防 dispose 后迟到回调复活
                    try {
                        // 输出纹理按长边不超过 MAX_EDGE 等比缩小,宽高取偶数且至少为 2。
                        val srcW = prepared.videoWidth
                        val srcH = prepared.videoHeight
                        if (srcW > 0 && srcH > 0) {
                            // The factor is capped at 1, so small videos are never enlarged. For
                            // 1920x1080, s = 1280/1920 ≈ 0.667, which gives 1280x720. For 640x361,
                            // s stays 1 and the odd 361 becomes 360 through the and with 1.inv().
                            val s = minOf(1f, MAX_EDGE.toFloat() / maxOf(srcW, srcH))
                            val outW = maxOf(2, (srcW * s).toInt() and 1.inv())
                            val outH = maxOf(2, (srcH * s).toInt() and 1.inv())
                            h.setTextureSize(outW, outH)
                        }
                        val st = h.getSurfaceTexture()
                        // The decode buffer uses the full source size, not the scaled texture
                        // size, and falls back to 1280x720 when the player reports no size.
                        st.setDefaultBufferSize(if (srcW > 0) srcW else 1280, if (srcH > 0) srcH else 720)
                        val s = Surface(st).also { surface = it }
                        prepared.setSurface(s)
                        // 解码帧 → VideoFrame → 交给 observer(只注册一次)
                        if (!listening) {
                            listening = true
                            // The helper releases each frame after this returns; frames that
                            // arrive after dispose are dropped.
                            h.startListening { frame ->
                                if (!disposed) obs.onFrameCaptured(frame)
                            }
                        }
                        prepared.start()
                    } catch (e: Exception) {
                        fail("视频启动失败", e)
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                mp.setOnErrorListener { _, what, extra ->
                    fail("视频无法播放（$what/$extra）")
                    true
                }
                // Preparation is asynchronous, and playback only begins inside the prepared
                // listener above.
                mp.prepareAsync()
            } catch (e: Exception) {
                fail("视频打不开", e)
            }
        }
    }

    override fun stopCapture() {
        main.post { releasePlayer() }
    }

    private fun releasePlayer() {
        // Stops the frame sink before the player is torn down. Each step is wrapped in runCatching
        // so that one failing release does not skip the rest.
        if (listening) { listening = false; runCatching { helper?.stopListening() } }
        // 防异步 prepared/error 回调在 release 后再触发把残骸绑回去
        runCatching { player?.setOnPreparedListener(null) }
        runCatching { player?.setOnErrorListener(null) }
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { surface?.release() }
        surface = null
    }

    override fun dispose() {
        // Set before posting, so callbacks already queued ahead of the release see it and return
        // early.
        disposed = true
        main.post {
            releasePlayer()
            // 只解引用 helper,不在这里释放它
            helper = null
            observer = null
        }
    }

    override fun isScreencast(): Boolean = false
    override fun changeCaptureFormat(width: Int, height: Int, fps: Int) {}

    companion object {
        private const val TAG = "UriVideoCapturer"
        // 输出纹理长边上限
        private const val MAX_EDGE = 1280
    }
}
