/*
 * Runs the screen for one meeting call. Once microphone permission is settled, start() sets the
 * audio route and focus, initialises the RTC client, loads ICE servers and opens signaling.
 * Signaling's onConnected then calls doJoin, and the join result either admits the user through
 * onJoined or sends them to the waiting room, the password prompt or exit. Listener callbacks from
 * signaling and RTC update shared state such as peerVideo, joined, isHost, micOn and camOn. Each
 * media change is followed by syncControls, a mediaState broadcast and syncStage, which chooses
 * the full-screen remote view, the tile grid or an empty state. A repeating main-thread sampler
 * grades microphone health, and onDestroy tears everything down in a fixed order.
 */
package com.quavinia.thadmin.ui

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quavinia.thadmin.R
import com.quavinia.thadmin.core.Api
import com.quavinia.thadmin.core.CallGuard
import com.quavinia.thadmin.core.CallService
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.core.RtcClient
import com.quavinia.thadmin.core.Signaling
import com.quavinia.thadmin.databinding.ActivityCallBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import kotlin.math.ceil
import kotlin.math.min

/**
 * 通话界面：进会、音视频、网格、控制、聊天。
 */
class CallActivity : AppCompatActivity() {
  /**
   * Created only inside start(), after the ICE servers are loaded, so it is null until then and
   * every use goes through a safe call.
   */
  private var signaling: Signaling? = null
  private lateinit var rtc: RtcClient
  private var timer: Runnable? = null
  private lateinit var b: ActivityCallBinding

  /**
   * The ICE-fetch coroutine resumes on the main thread. Cancelling the scope in onDestroy stops it
   * before it can create signaling for an activity that is already gone.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * The delayed finish calls, the HUD timer, the mic sampler and all listener posts share this
   * handler. onDestroy clears every one of them with removeCallbacksAndMessages(null).
   */
  private val main = Handler(Looper.getMainLooper())

  private var meetingNo = ""
  private var displayName = ""
  /**
   * started makes start() run only once. joining blocks overlapping join requests. joined marks an
   * accepted join and gates stage rendering. ended turns hangup into a no-op and tells the chat
   * that the call is over.
   */
  private var started = false
  private var joining = false
  private var joined = false
  private var ended = false

  private var micOn = true
  private var camOn = false
  private var speakerOn = true
  /**
   * Wall-clock millis taken when the call timer starts; the HUD shows the time elapsed since then.
   */
  private var startedAt = 0L
  /**
   * Kept so abandonAudioFocus can release the same request later; it stays null if the request
   * threw.
   */
  private var focusRequest: AudioFocusRequest? = null
  private var chat: InCallChat? = null
  private var selfPreview: SelfPreviewController? = null
  private var meetingPassword = ""
  private var screenHeartbeat: Handler? = null
  /**
   * awaitMic is set while the system settings page is open, so that onResume checks the mic
   * permission again.
   */
  private var awaitMic = false
  /**
   * Set only by onPause when it closed a real camera, so that onResume knows to reopen it.
   */
  private var camSuspended = false
  private var micTick: Runnable? = null

  private var isHost = false
  internal var roomLocked = false
  internal var hasPassword = false
  internal var gate: RoomGateDialog? = null
  private var waitDialog: Dialog? = null
  /**
   * Latest waiting-room entries from the server. Every client stores them, but only the host's
   * panel shows them.
   */
  internal var waitingList: List<JSONObject> = emptyList()
  /**
   * Holds the waitId sent with the next join after the host admits this user. It is cleared on a
   * successful join and on the WAITING and WAIT_EXPIRED results.
   */
  private var waitTicket = ""
  /**
   * Comes from the join result. It decides whether a hostChanged event makes this device host, and
   * it hides the unnamed self entry from the member list.
   */
  private var selfPeerId: String? = null
  // peerId -> 对端是否开着视频
  private val peerVideo = HashMap<String, Boolean>()

  /**
   * On approval the returned Intent goes to startScreenShare. A refusal or a result without data
   * only shows a toast.
   */
  private val projectionLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult(),
  ) { res ->
    if (res.resultCode == RESULT_OK && res.data != null) {
      startScreenShare(res.data!!)
    } else toast("没有投屏授权，无法共享屏幕")
  }
  /**
   * A cancelled pick returns null and is ignored; otherwise the chosen document URI goes to the
   * chat.
   */
  private val pickChatMedia = registerForActivityResult(
    ActivityResultContracts.OpenDocument(),
  ) { uri -> if (uri != null) chat?.selected(uri) }

  /**
   * Handles socket lifecycle, peer events, chat, host controls and waiting-room events from
   * signaling.
   */
  private val signalListener = object : Signaling.Listener {
    override fun onConnected() {
      // Callbacks that arrive after the activity starts finishing are dropped, so views are not
      // touched during teardown.
      if (isFinishing || isDestroyed) return
      chat?.connection(false)
      b.banner.visibility = View.GONE
      // This is a reconnect after an accepted join. The old peers, video flags and grid tiles are
      // dropped, and gridSig is reset. Setting joined to false makes the next join result run
      // onJoined again.
      if (joined) {
        // 重连：清空旧会话的 peer 与舞台，再重新 join
        joined = false
        selfPeerId = null
        peerVideo.clear()
        rtc.releasePeers()
        b.stageGrid.visibility = View.GONE
        b.stageGrid.removeAllViews(); cells.clear(); gridSig = ""
        hideRemote()
      }
      // Runs on the first connect and on every reconnect.
      doJoin()
    }

    override fun onDisconnected(reason: String) {
      if (isFinishing || isDestroyed) return
      // Clearing joining lets the next onConnected send a fresh join even if the pending join
      // callback never arrived.
      joining = false
      chat?.connection(false)
      b.banner.visibility = View.VISIBLE
    }

    override fun onConnectError(message: String) {
      b.banner.visibility = View.VISIBLE
      // The HUD label changes only when no join is in flight or accepted; during a live call the
      // banner alone shows the drop.
      if (!joining && !joined) setQuality("连接失败")
    }

    override fun onPeerJoined(peerId: String, name: String, region: String, device: String) {
      rtc.ensurePeer(peerId, false)   // 对方会来 offer
      rtc.setPeerName(peerId, name)
      // 入会提示里带上对端的地区/终端
      val where = listOf(region, device).filter { it.isNotBlank() }.joinToString(" · ")
      val who = name.ifBlank { "有人" }
      toast(if (where.isBlank()) "$who 进入了通话" else "$who（$where）进入了通话")
      // Clearing the signature makes renderGrid redraw even when the item list looks unchanged.
      gridSig = ""
      syncStage()
      gate?.update(roomLocked, hasPassword, waitingList, hostMembers())
    }

    override fun onPeerLeft(peerId: String, reason: String) {
      rtc.closePeer(peerId)
      peerVideo.remove(peerId)
      gridSig = ""
      syncStage()
      gate?.update(roomLocked, hasPassword, waitingList, hostMembers())
    }

    override fun onSignal(from: String, data: JSONObject) {
      rtc.handleSignal(from, data)
    }

    override fun onPeerMedia(peerId: String, audio: Boolean, video: Boolean) {
      // A flag is recorded for every peer, but syncStage only uses entries whose peer is also
      // active in rtc.
      peerVideo[peerId] = video
      gridSig = ""
      syncStage()
    }

    override fun onChat(message: JSONObject) {
      chat?.message(message)
    }

    override fun onMeetingEnded(by: String) {
      ended = true
      chat?.connection(false)
      toast("$by 结束了这场通话")
      // finish is delayed by 900 ms rather than called at once. Because ended is already true,
      // hangup does nothing during the wait.
      main.postDelayed({ finish() }, 900L)
    }

    override fun onSessionReplaced() {
      ended = true
      chat?.connection(false)
      toast("你的账号在另一台设备上登录了，这里已断开")
      main.postDelayed({ finish() }, 1000L)
    }

    override fun onKicked() {
      ended = true
      chat?.connection(false)
      dismissWaitDialog()
      gate?.dialog?.dismiss()
      toast("你已被移出这场通话")
      main.postDelayed({ finish() }, 1000L)
    }

    // count drives the red dot, and the toast appears only while the host's gate panel is not on
    // screen.
    override fun onWaitList(list: List<JSONObject>, count: Int, locked: Boolean) {
      waitingList = list
      if (!isHost) return
      b.setDot.visibility = if (count > 0) View.VISIBLE else View.GONE
      gate?.update(roomLocked, hasPassword, waitingList, hostMembers())
      if (count > 0 && gate?.dialog?.isShowing != true) toast("$count 人正在等待进入")
    }

    override fun onWaitResult(payload: JSONObject) {
      handleWaitResult(payload)
    }

    override fun onRoomLocked(locked: Boolean) {
      roomLocked = locked
      gate?.update(roomLocked, hasPassword, waitingList, hostMembers())
    }

    override fun onRoomSecurity(hasPassword: Boolean) {
      this@CallActivity.hasPassword = hasPassword
      gate?.update(roomLocked, hasPassword, waitingList, hostMembers())
    }

    override fun onHostChanged(hostPeerId: String) {
      // This device is host only when the id matches its own peer id. A blank id, or a null self
      // id before joining, gives false.
      isHost = hostPeerId.isNotBlank() && hostPeerId == selfPeerId
      syncGateEntry()
    }

    override fun onScreenDenied() {
      // Posted to the main handler. If this device is sharing, sharing stops; otherwise only a
      // notice is shown.
      main.post {
        if (isFinishing || isDestroyed) return@post
        if (rtc.screenOn) stopScreenShare() else toast("主持人已关闭屏幕共享")
      }
    }

    override fun onScreenBusy(peerId: String) {
      main.post {
        if (isFinishing || isDestroyed) return@post
        if (rtc.screenOn) stopScreenShare() else toast("有人正在共享屏幕")
      }
    }
  }

  /**
   * View-touching callbacks are posted to the main handler first. SDP and candidate forwarding go
   * straight to signaling.
   */
  private val rtcListener = object : RtcClient.Listener {
    override fun onPeerVideo(peerId: String, track: VideoTrack?) {
      // 视频轨变化后刷新舞台；轨道消失则清除该对端的视频态
      main.post {
        // A lost track removes the peer's video flag, so syncStage falls back to the grid or an
        // empty state.
        if (track == null) peerVideo.remove(peerId)
        gridSig = ""; syncStage()
      }
    }

    override fun onConnectionState(state: String) {
      main.post {
        // Any other state string is ignored, and the last label stays.
        when (state) {
          "CONNECTED" -> setQuality("已连接")
          "CONNECTING" -> setQuality("连接中")
          "DISCONNECTED" -> setQuality("重连中")
          "FAILED" -> setQuality("连接失败")
        }
      }
    }

    override fun onMicError(message: String) {
      main.post {
        b.micDot.backgroundTintList = dot("#EF4444")
        b.micHint.text = "麦克风故障 · $message"
        // The diagnostic report is wrapped so that a failure to build or send it cannot affect the
        // mic indicator that was just set.
        runCatching {
          Api.diag("android-mic-error", "app", JSONObject().apply {
            put("msg", message); put("mic", hasMic()); put("meeting", meetingNo)
          })
        }
      }
    }

    // Outgoing SDP and ICE candidates are sent to the named peer through signaling. They are
    // dropped if signaling does not exist yet.
    override fun onSignal(to: String, type: String, sdp: String) {
      signaling?.sendSdp(to, type, sdp)
    }

    override fun onCandidate(to: String, candidate: JSONObject) {
      signaling?.sendCandidate(to, candidate)
    }

    override fun onVcamError(message: String) {
      main.post {
        if (isFinishing || isDestroyed) return@post
        toast("虚拟画面播放失败：$message")
        // camOn is read back from rtc instead of being forced to false, so the controls and the
        // broadcast show whatever rtc reports after the virtual feed closes.
        rtc.closeVcam(); camOn = rtc.camOn; syncControls()
        signaling?.mediaState(micOn, camOn); gridSig = ""; syncStage()
      }
    }

    override fun onScreenStoppedBySystem() {
      main.post {
        if (isFinishing || isDestroyed) return@post
        stopScreenShare(bySystem = true)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Paired with CallGuard.leave in onDestroy.
    CallGuard.enter(this)

    meetingNo = intent.getStringExtra(EXTRA_NO).orEmpty()
    displayName = intent.getStringExtra(EXTRA_NAME).orEmpty()
    // Without a meeting number the activity finishes at once. onDestroy then runs with rtc and the
    // binding never initialised, which is why it checks isInitialized.
    if (meetingNo.isBlank()) { finish(); return }

    // 前台服务保持通话后台存活
    CallService.start(this, meetingNo)

    b = ActivityCallBinding.inflate(layoutInflater)
    setContentView(b.root)

    // 沉浸：内容铺到系统栏下，HUD/控制区按刘海与手势条内缩
    val dp = (12 * resources.displayMetrics.density).toInt()
    // Example at density 2 with a 24 px status bar: the HUD top padding becomes 24 + 24 = 48, and
    // gridSafeTop becomes 24 + 108 = 132.
    ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      b.hud.setPadding(b.hud.paddingLeft, dp + bars.top, b.hud.paddingRight, b.hud.paddingBottom)
      val lp = b.controls.layoutParams as? ViewGroup.MarginLayoutParams
      if (lp != null) {
        lp.bottomMargin = bars.bottom + (14 * resources.displayMetrics.density).toInt()
        b.controls.layoutParams = lp
      }
      // These reserve the HUD band at the top and the controls band at the bottom. layoutGrid
      // subtracts them from the usable height.
      gridSafeTop = bars.top + px(54)
      gridSafeBottom = bars.bottom + (14 * resources.displayMetrics.density).toInt() + px(84)
      // The safe insets are part of gridSig, so the signature is cleared and the grid relaid at
      // once when it is on screen.
      if (b.stageGrid.visibility == View.VISIBLE) { gridSig = ""; renderGrid() }
      insets
    }

    b.hudNo.text = meetingNo
    b.selfAvatar.text = displayName.ifBlank { "我" }.take(1)
    // The grid's size is part of gridSig, so the tiles are placed again once the grid has been measured.
    b.stageGrid.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> b.stageGrid.post { renderGrid() } }

    rtc = RtcClient(this, rtcListener)
    rtc.setRemoteRenderer(b.remoteView)
    rtc.setLocalRenderer(b.selfView)

    bindControls()
    bindChatAndPreview()

    // Posted to the root view, so the permission flow runs after onCreate returns and not inside
    // it.
    b.root.post { ensureMicThenStart() }
  }

  // —— 权限 ——

  private fun hasMic() = ContextCompat.checkSelfPermission(
    this, Manifest.permission.RECORD_AUDIO,
  ) == PackageManager.PERMISSION_GRANTED

  private fun hasCam() = ContextCompat.checkSelfPermission(
    this, Manifest.permission.CAMERA,
  ) == PackageManager.PERMISSION_GRANTED

  /** Android 13+ 申请通知权限，用于前台服务通知 */
  private fun askNotify() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions return here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED) return
    runCatching {
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
    }
  }

  /**
   * This is the gate to start(). It starts directly when the mic is granted, shows the missing-mic
   * dialog on a permanent denial, and otherwise asks.
   */
  private fun ensureMicThenStart() {
    if (isFinishing || isDestroyed) return
    if (hasMic()) {
      start()
      return
    }
    // 系统级拒绝过（stop asking）→ requestPermissions 不再弹窗，改给用户明确提示
    val deniedHard = Prefs.micAsked(this) &&
      !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
    if (deniedHard) {
      showMicMissingDialog()
      return
    }
    Prefs.setMicAsked(this, true)
    requestPermissions()
  }

  private fun requestPermissions() {
    // Asks for the mic, the camera and, from API 31, Bluetooth connect in one prompt. Only the mic
    // result decides whether the call starts.
    val need = buildList {
      add(Manifest.permission.RECORD_AUDIO)
      add(Manifest.permission.CAMERA)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
    }.toTypedArray()
    ActivityCompat.requestPermissions(this, need, REQ_PERM)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Each request code names the flow that asked: startup, the camera button or the mic button.
    when (requestCode) {
      REQ_PERM -> {
        if (hasMic()) {
          if (!hasCam()) toast("摄像头未授权，需要时点一下摄像头按钮即可开启")
          start()
        } else {
          // 没给麦克风：对方听不到声音，明确告诉用户，并引导去设置或仅听不说
          showMicMissingDialog()
        }
      }
      REQ_CAM -> {
        // When the camera button's request is granted, toggleCam runs again to actually open the
        // camera.
        if (hasCam()) { if (!camOn) toggleCam() }
        else toast("未获得摄像头权限，可在系统设置里开启")
      }
      REQ_MIC -> {
        if (hasMic()) {
          // When the mic button's request is granted, the mic is turned on in rtc and the state is
          // broadcast. A second refusal sends the user to settings.
          micOn = true; rtc.setMicOn(true); signaling?.mediaState(true, camOn)
          syncControls(); toast("麦克风已开启")
        } else {
          toast("麦克风仍未授权，正在打开设置")
          openMicSettings()
        }
      }
    }
  }

  private fun showMicMissingDialog() {
    // The dialog never appears once the call has started, so later mic prompts from the mic button
    // cannot show it.
    if (isFinishing || isDestroyed || started) return
    MaterialAlertDialogBuilder(this)
      .setTitle("麦克风没有授权")
      .setMessage("没有麦克风权限，对方听不到你说话。\n\n可以到系统设置里为「穆会议」打开麦克风；也可以先进入会议，只听不说。")
      .setCancelable(false)
      .setPositiveButton("去设置") { _, _ -> openMicSettings() }
      .setNeutralButton("先只听") { _, _ -> micOn = false; start(); syncControls() }
      .setNegativeButton("退出") { _, _ -> finish() }
      .show()
  }

  private fun openMicSettings() {
    // Set before launching, so onResume rechecks the mic on return. If the launch throws, the flag
    // is reset and the dialog reappears before start.
    awaitMic = true
    val opened = runCatching {
      startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
      )
    }.isSuccess
    if (!opened) {
      awaitMic = false
      toast("请到 系统设置 → 应用 → 穆会议 → 权限 里打开麦克风")
      if (!started) showMicMissingDialog()
    }
  }

  /**
   * Runs once. The audio route and focus are set before rtc.init. The mic sampler's first tick
   * comes 1.5 s later, and signaling is created only after the ICE list is applied.
   */
  private fun start() {
    if (started) return
    started = true
    routeAudio()
    requestAudioFocus()
    rtc.init()
    rtc.setMicOn(micOn)
    startMicWatch()
    CallService.start(this, meetingNo)   // 保持前台服务
    askNotify()

    scope.launch {
      // A failed ICE fetch yields an empty list, and each malformed server entry is dropped on its
      // own, so the call still proceeds.
      val ice = runCatching { Api.ice() }.getOrElse { emptyList() }
      val servers = ice.mapNotNull { s ->
        runCatching {
          // This local b is the ICE builder and shadows the view binding inside this block.
          val b = PeerConnection.IceServer.builder(s.urls)
          s.username?.takeIf { it.isNotBlank() }?.let { b.setUsername(it) }
          s.credential?.takeIf { it.isNotBlank() }?.let { b.setPassword(it) }
          b.createIceServer()
        }.getOrNull()
      }
      rtc.setIceServers(servers)
      // Creating signaling after setIceServers means every peer created during join already has
      // the server list.
      signaling = Signaling(Prefs.token(this@CallActivity), Prefs.clientId(this@CallActivity), signalListener)
      signaling?.connect()
    }
  }

  // —— 进会 ——

  private fun doJoin() {
    // joining prevents a second join request while one is in flight.
    if (joining) return
    joining = true
    // The ticket is captured at send time. Later changes to waitTicket do not affect this request.
    val ticket = waitTicket
    signaling?.join(
      meetingNo,
      displayName,
      meetingPassword,
      ticket,
    ) { res ->
      if (isFinishing || isDestroyed) return@join
      joining = false
      if (!res.ok) {
        when (res.code) {
          "WAITING" -> { waitTicket = ""; showWaitDialog(res.waitId) }
          "WAIT_EXPIRED" -> {
            waitTicket = ""; dismissWaitDialog()
            showWaitFailed("等待已失效", "请重新申请进入")
          }
          "BAD_PASSWORD" -> askPassword(res.error ?: "该会议需要入会密码")
          else -> {
            toast(res.error ?: "无法进入这个会议")
            // During a reconnect the call stays open, showing only the toast, because joined is
            // still true from the earlier accept.
            if (!joined) main.postDelayed({ finish() }, 1200)
          }
        }
        return@join
      }
      waitTicket = ""; dismissWaitDialog()
      // Role, lock and password state are refreshed on every successful join, including rejoins
      // after a reconnect.
      isHost = res.role == "host"
      roomLocked = res.locked
      hasPassword = res.hasPassword
      // After a reconnect, onConnected has reset joined, so peers and chat history are set up
      // again; the timer keeps running.
      if (!joined) {
        joined = true; ended = false
        selfPeerId = res.selfPeerId
        onJoined(res.peers)
        chat?.history(res.messages); chat?.connection(true)
      }
      syncGateEntry()
    }
  }

  private fun syncGateEntry() {
    // The settings button appears only for a host who has joined. Losing host status also closes
    // the gate panel and hides its dot.
    b.btnSet.visibility = if (isHost && joined) View.VISIBLE else View.GONE
    if (!isHost) { gate?.dialog?.dismiss(); b.setDot.visibility = View.GONE }
  }

  /** 成员列表（名字从 rtc 的 peerName 取；无名的自己不列出）*/
  internal fun hostMembers(): List<Pair<String, String>> {
    // Order follows rtc.peers. A self entry with a blank name is skipped, but a self entry with a
    // name is listed.
    val arr = ArrayList<Pair<String, String>>()
    for (pid in rtc.peers.keys) {
      val name = rtc.peerName(pid)
      if (name.isBlank() && pid == selfPeerId) continue
      arr.add(pid to name)
    }
    return arr
  }

  private fun openRoomGate() {
    if (!isHost) return
    // The gate panel is created lazily once; its callbacks go to signaling. A password must be
    // empty, which clears it, or 4 to 12 characters long, so "123" only shows a toast.
    if (gate == null) gate = RoomGateDialog(
      this,
      { locked -> signaling?.setLock(locked, RoomGateSetupCallback(this)) },
      { pw -> if (pw.isEmpty() || pw.length in 4..12) signaling?.setPassword(pw, RoomGatePasswordCallback(this)) else toast("会议密码需为 4-12 位") },
      { id, admit -> signaling?.judgeWaiting(id, admit, RoomGateActionCallback(this)) },
      { peerId -> signaling?.kick(peerId) },
    )
    gate?.show(roomLocked, hasPassword, waitingList, hostMembers())
  }

  /**
   * Any earlier wait dialog is replaced. The only way out is the button, which sends cancelWait
   * before finishing.
   */
  private fun showWaitDialog(waitId: String) {
    if (isFinishing || isDestroyed) return
    dismissWaitDialog()
    waitTicket = ""
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(px(22), px(10), px(22), px(2))
    }
    val title = TextView(this).apply {
      text = "已进入等待室"; textSize = 17f; setTextColor(0xFF111827.toInt()); setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
    val hint = TextView(this).apply {
      text = "主持人已锁定会议，已通知主持人，请稍候…"; textSize = 13f; setTextColor(0xFF6B7280.toInt())
      setPadding(0, px(6), 0, px(6))
    }
    content.addView(title); content.addView(hint)
    val dialog = MaterialAlertDialogBuilder(this)
      .setView(content).setCancelable(false)
      .setNegativeButton("取消并退出") { _, _ ->
        signaling?.cancelWait(); finish()
      }
      .create()
    dialog.setCanceledOnTouchOutside(false)
    waitDialog = dialog
    // show() is wrapped so that a failure to attach the window does not crash the join callback.
    runCatching { dialog.show() }
  }

  private fun showWaitFailed(title: String, message: String) {
    if (isFinishing || isDestroyed) return
    dismissWaitDialog()
    // The retry button calls doJoin with the current waitTicket, which the failure paths leave
    // empty, so it starts a fresh request.
    MaterialAlertDialogBuilder(this).setTitle(title).setMessage(message).setCancelable(false)
      .setNegativeButton("退出") { _, _ -> finish() }
      .setPositiveButton("重新申请") { _, _ -> doJoin() }
      .show()
  }

  /** 等待者收到主持人放行/拒绝的结果。放行时带上 waitId 重新 join（已解锁则不带）。*/
  private fun handleWaitResult(payload: JSONObject) {
    // Example: ok with waitId "w1" and unlocked false gives ticket "w1". If unlocked is true the
    // ticket is empty, because the room no longer needs it.
    if (payload.optBoolean("ok")) {
      waitTicket = payload.optString("waitId").takeIf { !payload.optBoolean("unlocked") }.orEmpty()
      dismissWaitDialog()
      doJoin()
      return
    }
    when {
      payload.optBoolean("denied") -> showWaitFailed("主持人未允许进入", "可以稍后重新申请，或联系主持人")
      payload.optBoolean("timeout") -> showWaitFailed("等待已超时", "请重新申请进入")
      payload.optBoolean("ended") -> showWaitFailed("会议已结束", "这场通话已经结束")
      else -> showWaitFailed("未能进入会议", payload.optString("error").ifBlank { "请稍后重试" })
    }
  }

  private fun dismissWaitDialog() {
    // The field is cleared before dismissing, so a repeat call returns early instead of dismissing
    // twice.
    val dialog = waitDialog ?: return
    waitDialog = null
    runCatching { if (dialog.isShowing) dialog.dismiss() }
  }

  private fun askPassword(msg: String) {
    if (isFinishing || isDestroyed) return
    val et = EditText(this).apply {
      hint = "入会密码"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setPadding(56, 28, 56, 28)
    }
    MaterialAlertDialogBuilder(this).setTitle("需要入会密码").setMessage(msg)
      .setView(et)
      .setCancelable(false)
      .setPositiveButton("进入") { _, _ ->
        meetingPassword = et.text?.toString().orEmpty(); doJoin()
      }
      .setNegativeButton("退出") { _, _ -> finish() }
      .show()
  }

  /**
   * Runs only when a join is accepted. It starts the HUD timer, creates peers for everyone already
   * in the room, and broadcasts this device's media state.
   */
  private fun onJoined(peers: List<JSONObject>) {
    b.hudNo.text = meetingNo
    startTimer()
    for (p in peers) {
      val pid = p.optString("peerId")
      if (pid.isNotBlank()) {
        // Peers already in the room get true, the opposite flag from onPeerJoined, where the
        // newcomer's side is expected to send the offer.
        rtc.ensurePeer(pid, true)
        // Only true flags are stored. A peer with no entry counts as having no video.
        if (p.optBoolean("video")) peerVideo[pid] = true
      }
    }
    signaling?.mediaState(micOn, camOn)
    syncControls()
    gridSig = ""; syncStage()
  }

  private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()

  // —— 舞台 ——

  /**
   * 入会后刷新整个舞台，由 peer 进出/媒体变化/自己开关镜头等触发。
   * 有对端视频 → 全屏对端画面 + 自己小窗；否则按自己是否有画面决定网格或空态。
   */
  private fun syncStage() {
    // Does nothing before joining, so reconnect cleanup and early events cannot draw the stage.
    if (isFinishing || isDestroyed || !joined) return
    val others = rtc.activePeers()
    val activePeerIds = others.map { it.id }.toHashSet()
    // If several peers have video, HashMap iteration order decides which one goes full screen.
    val video = peerVideo.entries.firstOrNull { (id, hasVideo) -> hasVideo && id in activePeerIds }?.key
    // Own video counts only when the camOn flag is set and rtc actually holds a local video track.
    val myVideo = camOn && rtc.hasLocalVideo()

    if (video == null) b.remoteView.visibility = View.GONE   // 没有对端视频：收起全屏画面，不留最后一帧
    if (video != null) {
      // 有对端视频 → 全屏对端画面 + 自己小窗；网格让位
      b.stageGrid.visibility = View.GONE; gridSig = ""
      rtc.bindRemote(video); showRemote(); setSelfBoxShown(true)
    } else if (myVideo) {
      // 没有对端视频但自己开着镜头
      if (others.isEmpty()) {
        b.stageGrid.visibility = View.GONE; gridSig = ""
        showEmpty(R.string.call_empty_title, R.string.call_empty_sub)   // 一个人开镜头，等对方
      } else {
        b.stageGrid.visibility = View.VISIBLE; b.emptyState.visibility = View.GONE
        renderGrid()
      }
      setSelfBoxShown(true)
    } else {
      // 纯语音 → 隐藏自己小窗，多人时显示网格
      setSelfBoxShown(false)
      if (others.isEmpty()) {
        b.stageGrid.visibility = View.GONE; gridSig = ""
        showEmpty(R.string.call_waiting_title, R.string.call_waiting_sub)
      } else {
        b.stageGrid.visibility = View.VISIBLE; b.emptyState.visibility = View.GONE
        renderGrid()
      }
    }
  }

  private fun showEmpty(title: Int, sub: Int) {
    b.emptyTitle.setText(title); b.emptySub.setText(sub)
    b.emptyState.visibility = View.VISIBLE
  }

  /** 自己的小窗显隐；没有预览控制器时直接改透明度与可点击。 */
  private fun setSelfBoxShown(show: Boolean) {
    // The preview controller, when present, owns the self box. The alpha and clickable fallback is
    // used only before it exists.
    val preview = selfPreview
    if (preview != null) preview.show(show)
    else {
      b.selfBox.alpha = if (show) 1f else 0f
      b.selfBox.isClickable = show
    }
  }

  /**
   * One grid tile per key. The own tile uses the key "self", and remote tiles use the peer id.
   */
  private class Cell(val key: String, val root: FrameLayout, val avatar: TextView, val name: TextView, val mic: ImageView)
  /**
   * Tiles are kept across renders and reused by key. Their on-screen position comes from the item
   * order in layoutGrid, not from this map.
   */
  private val cells = LinkedHashMap<String, Cell>()
  /**
   * gridSig is the signature of the last render; setting it to "" forces the next renderGrid to
   * redraw. gridSafeTop and gridSafeBottom are filled by the insets listener.
   */
  private var gridSig = ""
  private var gridSafeTop = 0
  private var gridSafeBottom = 0

  internal class GridItem(val key: String, val name: String, val micOn: Boolean, val self: Boolean)

  private fun renderGrid() {
    if (isFinishing || isDestroyed || !joined) return
    if (b.stageGrid.visibility != View.VISIBLE) return

    val items = ArrayList<GridItem>()
    /**
     * The own tile is always first. Remote tiles always pass micOn true, so their mute icon stays
     * hidden.
     */
    items.add(GridItem("self", displayName.ifBlank { "我" }, micOn, true))
    for (p in rtc.activePeers()) items.add(GridItem(p.id, rtc.peerName(p.id).ifBlank { "对方" }, true, false))

    /**
     * Example signature: "self,Ann,1|p1,Bob,1#1080x1920@132,300". Any change in members,
     * names, mic state, grid size or insets triggers a redraw.
     */
    val sig = items.joinToString("|", transform = GridItemSignature) +
      "#${b.stageGrid.width}x${b.stageGrid.height}@$gridSafeTop,$gridSafeBottom"
    if (sig == gridSig) return
    gridSig = sig
    val keys = items.map { it.key }.toHashSet()
    /**
     * Tiles whose key is no longer present are removed from both the map and the grid view.
     */
    for (k in cells.keys.toList()) if (k !in keys) cells.remove(k)?.let { b.stageGrid.removeView(it.root) }
    for (item in items) {
      val c = cells[item.key] ?: buildCell(item.key)
      c.name.text = if (item.self) "${item.name}（你）" else item.name
      c.avatar.text = item.name.take(1)
      c.avatar.textSize = 34f
      c.mic.visibility = if (item.micOn) View.GONE else View.VISIBLE
    }
    /**
     * Placement runs only after every item has a tile, so place() finds a tile for each key.
     */
    layoutGrid(items)
  }

  /**
   * Builds a rounded tile with a full-size avatar letter, a name chip at the bottom-start and a
   * mute icon at the bottom-end. It registers the tile in cells.
   */
  private fun buildCell(key: String): Cell {
    val frame = FrameLayout(this).apply {
      background = GradientDrawable().apply { cornerRadius = 12 * resources.displayMetrics.density; setColor(0xFF151A20.toInt()) }
    }
    val avatar = TextView(this).apply {
      gravity = Gravity.CENTER; setTextColor(0xE6FFFFFF.toInt()); setBackgroundColor(0xFF1B2027.toInt())
    }
    frame.addView(avatar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

    val name = TextView(this).apply {
      setTextColor(0xE6FFFFFF.toInt()); textSize = 10.5f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
      setPadding(px(7), px(2), px(7), px(2))
      background = GradientDrawable().apply { cornerRadius = 5 * resources.displayMetrics.density; setColor(0x8F090C10.toInt()) }
    }
    frame.addView(name, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.BOTTOM or Gravity.START; setMargins(px(7), 0, 0, px(7))
    })

    val mic = ImageView(this).apply {
      setImageResource(R.drawable.ic_mic_off)
      setColorFilter(0xFFFF8A8A.toInt()); visibility = View.GONE
      setPadding(px(2), px(2), px(2), px(2))
      background = GradientDrawable().apply { cornerRadius = 5 * resources.displayMetrics.density; setColor(0x8F090C10.toInt()) }
    }
    frame.addView(mic, FrameLayout.LayoutParams(px(17), px(17)).apply {
      gravity = Gravity.BOTTOM or Gravity.END; setMargins(0, 0, px(7), px(7))
    })

    // Added at match_parent; place() later sets the exact size and margins.
    b.stageGrid.addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    val c = Cell(key, frame, avatar, name, mic)
    cells[key] = c
    return c
  }

  /**
   * Tiles are positioned by hand using the left and top margins inside the grid's FrameLayout.
   */
  private fun layoutGrid(items: List<GridItem>) {
    val n = items.size
    if (n == 0) return
    val W = b.stageGrid.width
    val H = b.stageGrid.height
    // Before the grid is measured nothing is placed. Size is part of gridSig, so a later
    // renderGrid call at the real size is not skipped.
    if (W <= 0 || H <= 0) return

    val widthDp = W / resources.displayMetrics.density
    // The gap is 8 dp when the grid is narrower than 560 dp, and 12 dp otherwise.
    val gapDp = if (widthDp < 560f) 8 else 12
    val g = (gapDp * resources.displayMetrics.density).toInt()
    val pad = (8 * resources.displayMetrics.density).toInt()
    val areaW = W - g * 2
    val areaH = H - gridSafeTop - gridSafeBottom - g * 2
    if (areaW <= 0 || areaH <= 0) return

    // 1-2 人每行一个；3 人单行；4-6 首行 3 个；更多按每行约 3 个均分。
    val rows = ArrayList<Int>()
    // Row counts, examples: n=5 gives [3,2], and n=6 gives [3,3]. For n=7, rc=3, base=2 and rem=1,
    // giving [3,2,2]. For n=10, rc=4, base=2 and rem=2, giving [3,3,2,2].
    if (n == 1) rows.add(1)
    else if (n == 2) { rows.add(1); rows.add(1) }
    else if (n == 3) rows.add(3)
    else if (n <= 6) { rows.add(3); var rest = n - 3; while (rest > 0) { val c = min(3, rest); rows.add(c); rest -= c } }
    else {
      val rc = ceil(n / 3.0).toInt()
      val base = n / rc; var rem = n - base * rc
      repeat(rc) { rows.add(base + if (rem > 0) 1 else 0); if (rem > 0) rem-- }
    }
    // All rows share one height. Width comes from the widest row, so narrower rows keep the same
    // tile size and are centred. Example: areaW 1000, pad 16, maxCol 3 gives cellW (1000 - 32) / 3
    // = 322.
    val cellH = (areaH - pad * (rows.size - 1)) / rows.size
    val maxCol = rows.maxOrNull() ?: 1
    val cellW = (areaW - pad * (maxCol - 1)) / maxCol

    var y = gridSafeTop + g
    var idx = 0
    for (r in rows) {
      val rowW = r * cellW + (r - 1) * pad
      // Centres the row. With a 2-tile row of width 660 in an area of 1000, x0 = g + 170.
      val x0 = g + (areaW - rowW) / 2
      for (c in 0 until r) {
        // Stops if the row plan ever holds more slots than there are items.
        val item = items.getOrNull(idx) ?: break
        place(cells[item.key], x0 + c * (cellW + pad), y, cellW, cellH); idx++
      }
      y += cellH + pad
    }
  }

  private fun place(c: Cell?, x: Int, y: Int, w: Int, h: Int) {
    if (c == null) return
    // The existing layout params are reused when possible; gravity top-start makes the margins
    // absolute offsets.
    val lp = (c.root.layoutParams as? FrameLayout.LayoutParams)
      ?: FrameLayout.LayoutParams(w, h)
    lp.width = w; lp.height = h; lp.leftMargin = x; lp.topMargin = y; lp.gravity = Gravity.TOP or Gravity.START
    c.root.layoutParams = lp
  }

  // —— 控制 ——

  private fun bindControls() {
    b.btnMic.setOnClickListener { toggleMic() }
    b.btnCam.setOnClickListener { toggleCam() }
    b.btnFlip.setOnClickListener { rtc.switchCamera() }
    b.btnLeave.setOnClickListener { hangup() }
    b.btnScreen.setOnClickListener { onScreenClick() }
    b.btnSpeaker.setOnClickListener { toggleSpeaker() }
    b.btnInvite.setOnClickListener { InviteDialog.show(this, meetingNo) }
    b.btnSet.setOnClickListener { openRoomGate() }
    // The empty listener consumes taps on the self box so they do not reach the views behind it.
    b.selfBox.setOnClickListener { }   // 消费点击，不做处理
  }

  private fun bindChatAndPreview() {
    // Builds a HUD text button with at least a 44 dp touch target.
    fun hudButton(text: String) = android.widget.TextView(this).apply {
      this.text = text; textSize = 12f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
      setPadding(px(8), 0, px(8), 0); minHeight = px(44); minWidth = px(44)
      isClickable = true; isFocusable = true; setBackgroundResource(R.drawable.bg_hud_btn)
    }
    val window = hudButton("显示小窗")
    val message = hudButton("消息")
    // Both buttons are inserted at btnInvite's current index, so the final order is the window
    // button, the message button, then invite.
    b.hud.addView(window, b.hud.indexOfChild(b.btnInvite))
    b.hud.addView(message, b.hud.indexOfChild(b.btnInvite))
    selfPreview = SelfPreviewController(
      b.selfBox, b.root, b.hud, b.controls, window,
    )
    // Signaling is read lazily through the lambda, because it does not exist until start() has
    // loaded ICE servers. The chat counts as live only while joined and not ended.
    chat = InCallChat(
      this,
      message,
      { signaling },
      { joined && !ended },
      {
        pickChatMedia.launch(arrayOf("image/jpeg", "image/png", "image/gif", "image/webp", "video/mp4", "video/webm"))
      },
    )
  }

  /** 开始/停止屏幕共享。 */
  private fun onScreenClick() {
    // Toggles sharing. When sharing is off, it asks the system for capture consent first.
    if (rtc.screenOn) { stopScreenShare(); return }
    try {
      val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // Devices without a projection service throw here, and only a toast is shown.
      projectionLauncher.launch(mpm.createScreenCaptureIntent())
    } catch (e: Exception) { toast("这台设备不支持屏幕录制") }
  }

  /**
   * Waits for either the service's ready broadcast or a 2-second timeout before opening the
   * capture. The fired flag lets only the first of the two go on to openScreenNow.
   */
  private fun startScreenShare(projectionData: Intent) {
    var receiver: BroadcastReceiver? = null
    var fired = false
    val onReady = Runnable {
      if (fired) return@Runnable; fired = true
      runCatching { receiver?.let { unregisterReceiver(it) } }
      openScreenNow(projectionData)
    }
    receiver = ScreenShareReceiver(onReady)
    // The receiver is registered before the service is asked to start, so the service's signal
    // cannot arrive unheard.
    runCatching {
      registerReceiver(
        receiver,
        IntentFilter(CallService.ACTION_PROJECTION_READY),
        Context.RECEIVER_NOT_EXPORTED,
      )
    }
    // The same runnable is used as the timeout. Whichever runs second sees fired and returns, and
    // the receiver is unregistered by the first run.
    main.postDelayed(onReady, 2000)           // 兜底：服务没发信号也不卡住
    CallService.startForProjection(this, meetingNo)
  }

  private fun openScreenNow(projectionData: Intent) {
    if (!rtc.openScreenShare(projectionData)) { toast("屏幕共享没起来，请再试一次"); return }
    // camOn is read back from rtc, which may have changed it while the screen took over the video.
    // The heartbeat then keeps re-announcing the share.
    camOn = rtc.camOn; syncControls(); startScreenHeartbeat()
    // The third argument true marks this device as sharing its screen in the broadcast state.
    signaling?.mediaState(micOn, camOn, true); gridSig = ""; syncStage()
    toast("已开启屏幕共享，对方看到的是你的屏幕")
  }

  private fun stopScreenShare(bySystem: Boolean = false) {
    // Does nothing when not sharing, so onScreenDenied and the system-stop path can call it
    // without checks.
    if (!rtc.screenOn) return
    stopScreenHeartbeat()
    rtc.closeScreenShare()
    camOn = rtc.camOn; syncControls()
    signaling?.mediaState(micOn, camOn); gridSig = ""; syncStage()
    toast(if (bySystem) "投屏被系统停止，已切回摄像头" else "已停止屏幕共享")
  }

  /**
   * Re-sends the sharing state every 6 s and stops by itself once rtc reports the screen is off.
   * It uses its own handler, so stopping clears only this loop.
   */
  private fun startScreenHeartbeat() {
    stopScreenHeartbeat()
    val handler = Handler(Looper.getMainLooper())
    screenHeartbeat = handler
    val tick = object : Runnable {
      override fun run() {
        if (!rtc.screenOn) return
        signaling?.mediaState(micOn, camOn, true)
        handler.postDelayed(this, 6_000)
      }
    }
    handler.post(tick)
  }

  private fun stopScreenHeartbeat() {
    screenHeartbeat?.removeCallbacksAndMessages(null)
    screenHeartbeat = null
  }

  private fun toggleMic() {
    if (!hasMic()) {
      // 用户主动点麦克风 → 申请单个权限
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
      } else {
        // 系统不再弹窗 → 引导到设置
        Prefs.setMicAsked(this, true)
        toast("麦克风未授权，正在打开设置")
        openMicSettings()
      }
      return
    }
    // Reaches here only with permission granted. It flips the flag, applies it to rtc, broadcasts
    // it and refreshes the controls.
    micOn = !micOn
    rtc.setMicOn(micOn)
    signaling?.mediaState(micOn, camOn)
    syncControls()
    toast(if (micOn) "麦克风已打开" else "已静音，对方听不到你")
  }

  private fun toggleCam() {
    // Turning off closes the camera. Turning on first makes sure the camera permission exists; the
    // result then comes back through REQ_CAM.
    if (camOn) {
      rtc.closeCamera()
      camOn = false
    } else {
      // 用户主动点摄像头 → 申请单个权限
      if (!hasCam()) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAM)
        return
      }
      // 一个摄像头打不开就换另一个再试
      camOn = rtc.openCamera(false) || rtc.openCamera(true)
    }
    syncControls()
    signaling?.mediaState(micOn, camOn)
    gridSig = ""; syncStage()
    if (!camOn) toast("无法打开摄像头，请检查权限")
  }

  // —— 麦克风采样监测 ——

  private fun startMicWatch() {
    val r = object : Runnable {
      override fun run() {
        rtc.sampleAudioStats(MicStateRenderer(this@CallActivity))
        if (++diagTicks % 10 == 0 && diagSent < 24) { diagSent++; reportAudioDiag() }
        main.postDelayed(this, 1200)
      }
    }
    micTick = r
    main.postDelayed(r, 1500)
  }

  private fun stopMicWatch() {
    micTick?.let { main.removeCallbacks(it) }
    micTick = null
  }

  private fun dot(color: String) =
    ColorStateList.valueOf(Color.parseColor(color))

  /**
   * Counts consecutive samples that have a level reading below the voice threshold; reset when
   * muted or when sound appears.
   */
  private var micSilentHits = 0
  /** 已接入通话却未见上行的连续采样次数（≥10 次尝试重启采集） */
  private var audioDeadHits = 0
  /**
   * lastAudioBytes is the raw bytesSent from the previous sample, and audioSentTotal is the value
   * shown as "sent".
   */
  private var lastAudioBytes = 0L
  private var audioSentTotal = 0L   // 已上行字节总量
  private var diagTicks = 0
  private var diagSent = 0

  /** 把当前麦克风/音频状态上报服务端用于诊断。 */
  private fun reportAudioDiag() {
    // Builds one JSON snapshot of mic flags, counters and every stats row flattened into objects
    // with an id field, then sends it to the diagnostics endpoint.
    rtc.dumpAudioStats { stats ->
      val o = JSONObject()
      runCatching {
        o.put("micOn", micOn); o.put("camOn", camOn)
        o.put("joined", joined); o.put("peers", rtc.peerCount())
        o.put("silentHits", micSilentHits)
        o.put("bytesTotal", audioSentTotal)
        o.put("micErr", rtc.lastMicError ?: "")
        o.put("micPerm", hasMic())
        val arr = JSONArray()
        for ((id, fields) in stats) {
          val row = JSONObject(); row.put("id", id)
          for ((k, v) in fields) row.put(k, v)
          arr.put(row)
        }
        o.put("stats", arr)
      }
      Api.diag("android-audio", "app", o)
    }
  }

  /** 按静音 / 权限 / 采集 / 接入 / 电平与发包依次判断麦克风状态并显示 */
  internal fun renderMicState(p: RtcClient.AudioProbe) {
    // 字节数增长计入已发总量；计数器重置（回落）时从新值接着累计
    audioSentTotal += if (p.bytesSent >= lastAudioBytes) p.bytesSent - lastAudioBytes else p.bytesSent
    // Samples of 5000, 100 and 200 give totals of 5000, 5100 and 5200.
    lastAudioBytes = p.bytesSent
    // The first matching case wins: muted, then no permission, no track, a recorded mic error with
    // no outbound stream, and not attached to a live peer. Only the last branch grades level and
    // traffic.
    val (text, color) = when {
      !micOn -> { micSilentHits = 0; "已静音" to "#8894A6" }
      !hasMic() -> "麦克风未授权 · 点麦克风按钮开启" to "#EF4444"
      !p.hasTrack -> "麦克风没起来" to "#EF4444"
      !p.outboundSeen && rtc.lastMicError != null -> "麦克风故障 · ${rtc.lastMicError}" to "#EF4444"
      // 有对端但音频没挂上传输通道
      joined && rtc.peerCount() > 0 && !p.attached -> "麦克风未接入通话" to "#EF4444"
      else -> {
        // 已接入却长时间不见上行 → 尝试重启一次麦克风采集
        if (joined && p.attached && !p.outboundSeen) {
          // The counter must reach 10 consecutive dead samples, about 12 s. If healAudio returns
          // false the counter keeps growing, and every later tick tries again.
          if (++audioDeadHits >= 10 && rtc.healAudio()) {
            audioDeadHits = 0
            toast("已重启麦克风采集")
          }
        } else {
          audioDeadHits = 0
        }
        // 指示灯看瞬时电平（有声=绿）；「已发」看累计字节。
        val hasVol = p.hasLevel && p.level > 0.004
        // Only samples that have a level reading and are below the threshold add to the silence
        // count; a sample with no level resets it.
        micSilentHits = if (!hasVol && p.hasLevel) micSilentHits + 1 else 0
        // Example: 1,572,864 bytes is 1536 KB and is shown as "1.5 MB"; 512,000 bytes is shown as
        // "500 KB".
        val kb = audioSentTotal / 1024
        val tail = when {
          audioSentTotal > 0 -> " · 已发 ${if (kb >= 1024) String.format("%.1f MB", kb / 1024.0) else "$kb KB"}"
          p.packetsSent > 0 -> " · ${p.packetsSent} 包"
          else -> ""
        }
        // Head text in order: green for sound or for packets sent, red after 4 silent samples on
        // an open stream, amber while waiting for sound or still connecting.
        val head = when {
          hasVol -> "麦克风正常" to "#22C55E"
          // 能发包就视为正常
          p.packetsSent > 0 -> "音频已发送" to "#22C55E"
          // 从未发过包而通道在，连续静默 → 没有声音
          p.outboundSeen && micSilentHits >= 4 -> "麦克风没有声音" to "#EF4444"
          p.outboundSeen -> "等待声音" to "#F59E0B"
          else -> "正在接入麦克风" to "#F59E0B"
        }
        "${head.first}$tail" to head.second
      }
    }
    b.micDot.backgroundTintList = dot(color)
    b.micHint.text = text
  }

  /**
   * Redraws every control button from the current flags. The mic shows as on only when it is both
   * enabled and permitted.
   */
  private fun syncControls() {
    val mic = micOn && hasMic()
    b.btnMic.setBackgroundResource(if (mic) R.drawable.bg_ctrl_item else R.drawable.bg_ctrl_off)
    b.icMic.setImageResource(if (mic) R.drawable.ic_mic else R.drawable.ic_mic_off)
    b.icMic.imageTintList = ContextCompat.getColorStateList(this, if (mic) R.color.white_88 else R.color.ctrl_red_icon)
    b.lbMic.setText(if (mic) R.string.ctrl_mic else R.string.ctrl_mic_off)

    b.btnCam.setBackgroundResource(if (camOn) R.drawable.bg_ctrl_item else R.drawable.bg_ctrl_off)
    b.icCam.setImageResource(if (camOn) R.drawable.ic_video else R.drawable.ic_video_off)
    b.icCam.imageTintList = ContextCompat.getColorStateList(this, if (camOn) R.color.white_88 else R.color.ctrl_red_icon)
    b.lbCam.setText(if (camOn) R.string.ctrl_cam else R.string.ctrl_cam_off)

    // Flip is enabled only for a real camera; a virtual feed or a closed camera dims and disables
    // it.
    val canFlip = camOn && !rtc.vcamOn   // 虚拟画面时禁用前后切换
    b.btnFlip.alpha = if (canFlip) 1f else 0.32f
    b.btnFlip.isEnabled = canFlip

    // The screen button's state is updated only while it is visible.
    if (b.btnScreen.visibility == View.VISIBLE) {
      b.btnScreen.setBackgroundResource(if (rtc.screenOn) R.drawable.bg_ctrl_accent else R.drawable.bg_ctrl_item)
      b.icScreen.imageTintList = ContextCompat.getColorStateList(this, if (rtc.screenOn) R.color.white else R.color.white_88)
      b.lbScreen.setText(if (rtc.screenOn) R.string.ctrl_screen_stop else R.string.ctrl_screen)
    }

    b.btnSpeaker.setBackgroundResource(if (speakerOn) R.drawable.bg_ctrl_accent else R.drawable.bg_ctrl_item)
    b.icSpeaker.setImageResource(if (speakerOn) R.drawable.ic_speaker else R.drawable.ic_earpiece)
    b.icSpeaker.imageTintList = ContextCompat.getColorStateList(this, if (speakerOn) R.color.white else R.color.white_88)
    b.lbSpeaker.setText(if (speakerOn) R.string.ctrl_speaker else R.string.ctrl_earpiece)

    // 自己方块由 setSelfBoxShown 管显隐；摄像头开时只隐藏头像
    b.selfView.visibility = View.VISIBLE
    b.selfAvatar.visibility = if (camOn) View.GONE else View.VISIBLE
  }

  // —— 视图 ——

  private fun showRemote() {
    if (isFinishing || isDestroyed) return
    b.emptyState.visibility = View.GONE
    // Visibility is changed only when it differs from the current value.
    if (b.remoteView.visibility != View.VISIBLE) b.remoteView.visibility = View.VISIBLE
  }

  private fun hideRemote() {
    if (isFinishing || isDestroyed) return
    // Hides the remote video and shows the empty state with the "alone with camera" text.
    b.remoteView.visibility = View.GONE
    b.emptyState.visibility = View.VISIBLE
    b.emptyTitle.setText(R.string.call_empty_title); b.emptySub.setText(R.string.call_empty_sub)
  }

  private fun setQuality(text: String) { b.hudQuality.text = text }

  private fun startTimer() {
    // Shows elapsed minutes and seconds. 125 s gives "02:05"; minutes do not wrap at 60, so 3725 s
    // gives "62:05". A rejoin after a reconnect keeps the running timer.
    if (timer != null) return
    startedAt = System.currentTimeMillis()
    val r = object : Runnable {
      override fun run() {
        // 取绝对值，避免显示负数时间
        val sec = kotlin.math.abs((System.currentTimeMillis() - startedAt) / 1000)
        b.hudTimer.text = String.format("%02d:%02d", sec / 60, sec % 60)
        main.postDelayed(this, 1000)
      }
    }
    timer = r
    main.post(r)
  }

  // —— 音频路由 ——

  private fun routeAudio() {
    runCatching {
      val am = getSystemService(AUDIO_SERVICE) as AudioManager
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val dev = am.availableCommunicationDevices
          .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        if (dev != null) {
          am.setCommunicationDevice(dev)
        } else {
          if (speakerOn) {
            am.clearCommunicationDevice()
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
          } else {
            am.clearCommunicationDevice()
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
          }
        }
      } else {
        @Suppress("DEPRECATION")
        val hasBt = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
          .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        if (hasBt) {
          am.startBluetoothSco(); am.isBluetoothScoOn = true
        } else {
          @Suppress("DEPRECATION") am.isSpeakerphoneOn = speakerOn
        }
      }
    }
  }

  private fun toggleSpeaker() {
    speakerOn = !speakerOn
    // Before start() only the flag changes; start() later applies it through routeAudio.
    if (started) routeAudio()
    syncControls()
    toast(if (speakerOn) "已切换到免提" else "已切换到听筒")
  }

  /**
   * Undoes routeAudio: clears the device and SCO, turns the speaker off, and returns to
   * MODE_NORMAL.
   */
  private fun resetAudio() {
    runCatching {
      val am = getSystemService(AUDIO_SERVICE) as AudioManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
      am.stopBluetoothSco(); am.isBluetoothScoOn = false
      @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
      am.mode = AudioManager.MODE_NORMAL
    }
  }

  private fun requestAudioFocus() {
    runCatching {
      val am = getSystemService(AUDIO_SERVICE) as AudioManager
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
      // Requests permanent gain for voice communication without delayed gain. The change listener
      // ignores all focus changes.
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attrs)
        .setAcceptsDelayedFocusGain(false)
        .setWillPauseWhenDucked(false)
        .setOnAudioFocusChangeListener { }
        .build()
      am.requestAudioFocus(req)
      focusRequest = req
    }
  }

  private fun abandonAudioFocus() {
    // The stored request is cleared first, so a second call returns early.
    val req = focusRequest ?: return
    focusRequest = null
    runCatching { (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(req) }
  }

  // —— 挂断：收口 UI → 发 leave → 稍后关闭 ——

  private fun hangup() {
    if (ended) return
    ended = true
    stopScreenHeartbeat()
    chat?.connection(false)
    signaling?.leave()
    dismissWaitDialog()
    gate?.dialog?.dismiss()
    main.postDelayed({ finish() }, 220)
  }

  /**
   * Back is treated exactly like the leave button.
   */
  override fun onBackPressed() { hangup() }

  override fun onPause() {
    super.onPause()
    // No camera handling is needed when the activity is finishing, because onDestroy releases
    // everything.
    if (isFinishing) return
    // 切后台先交出摄像头，回前台自动重开
    if (camOn) {
      // 虚拟画面不占相机，保持不动
      if (rtc.vcamOn) return
      // A real camera is closed while in the background and the state is broadcast. camSuspended
      // remembers to reopen it in onResume.
      camSuspended = true
      rtc.closeCamera(); camOn = false; syncControls()
      signaling?.mediaState(micOn, false); gridSig = ""; syncStage()
    }
  }

  override fun onResume() {
    super.onResume()
    // Back from settings: with the mic granted, either the call starts or the mic is turned on.
    // Without it, the dialog returns only if the call has not started.
    if (awaitMic) {
      awaitMic = false
      if (hasMic()) {
        if (!started) start() else { micOn = true; rtc.setMicOn(true); signaling?.mediaState(true, camOn); syncControls() }
        toast("麦克风已开启")
      } else if (!started) showMicMissingDialog()
    }
    // The route is reapplied on each resume while joined, to pick up devices that changed in the
    // background.
    if (joined) routeAudio()
    if (camSuspended) {
      camSuspended = false
      if (!camOn) {
        // Reopens with the same two-step fallback as toggleCam, but only if nothing turned the
        // camera back on in the meantime.
        camOn = rtc.openCamera(false) || rtc.openCamera(true)
        syncControls(); signaling?.mediaState(micOn, camOn)
        gridSig = ""; syncStage()
      }
    }
  }

  override fun onDestroy() {
    // Teardown order: stop coroutines and UI helpers, clear every pending main-thread callback,
    // disconnect signaling, then detach renderers, release the views and dispose rtc. Audio,
    // focus, guard and service are released last. Every step is wrapped so that one failure does
    // not skip the rest.
    scope.cancel()
    chat?.close()
    selfPreview?.close()
    dismissWaitDialog()
    gate?.dialog?.dismiss()
    main.removeCallbacksAndMessages(null)
    timer?.let { main.removeCallbacks(it) }
    stopMicWatch()
    runCatching { signaling?.disconnect() }
    // Both lateinit checks matter, because onCreate can finish early before rtc or the binding
    // exists.
    if (::rtc.isInitialized) {
      runCatching { rtc.detachRenderers() }
      if (::b.isInitialized) {
        runCatching { b.remoteView.release() }
        runCatching { b.selfView.release() }
      }
      runCatching { rtc.dispose() }
    }
    runCatching { resetAudio() }
    runCatching { abandonAudioFocus() }
    runCatching { CallGuard.leave(this) }
    runCatching { CallService.stop(this) }
    super.onDestroy()
  }

  fun toast(msg: String) {
    // Messages are skipped once the activity is finishing.
    if (isFinishing) return
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
  }

  companion object {
    /**
     * Intent extra keys read in onCreate: the meeting number, which is required, and the display
     * name.
     */
    const val EXTRA_NO = "no"
    const val EXTRA_NAME = "name"
    /**
     * Distinct request codes let onRequestPermissionsResult tell the startup, camera, mic and
     * notification requests apart.
     */
    private const val REQ_PERM = 91
    private const val REQ_CAM = 92
    private const val REQ_MIC = 93
    private const val REQ_NOTIFY = 94
  }

}
