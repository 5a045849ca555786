/*
 * Renders an in-call screen around a WebView that loads generated HTML for a WebRTC room, with
 * Compose drawing the timer, status, local preview and controls on top. State flows both ways: the
 * page reports readiness, status text and remote peer count through a JavaScript bridge that
 * writes into Compose state holders, and the screen pushes mute, camera and effect changes back by
 * evaluating guarded JavaScript. Joining the room needs both the microphone grant and the page
 * being ready, so the join is attempted from the permission result, from a ready/permission effect
 * and from the WebView update callback. Audio routing goes through AudioManager apart from the
 * page.
 */
package com.example.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.models.ActiveCallSession
import com.example.ui.theme.statusGreen
import com.example.ui.theme.textPrimary
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * Holds all call state locally, so leaving composition discards it. onLeaveCall gets true for
 * one-to-one calls and false for group calls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessengerCallScreen(
    callSession: ActiveCallSession,
    userDirectory: Map<String, KnownPeerProfile>,
    currentUserId: String,
    currentUserName: String,
    onLeaveCall: (Boolean) -> Unit,
    micEffect: CallNoiseEffect = CallNoiseEffect.None
) {
    val context = LocalContext.current

    // Mute state drives both the AudioManager microphone mute and the page's setMicMuted call.
    var isMuted by remember { mutableStateOf(false) }
    // Speaker starts on for video or group calls and on the earpiece for a one-to-one audio call.
    var isSpeakerOn by remember { mutableStateOf(callSession.isVideoCall || callSession.isGroupCall) }
    var isVideoEnabled by remember { mutableStateOf(callSession.isVideoCall || callSession.isGroupCall) }
    // Kept as a holder object as well as a delegate so createRtcWebView and its bridge callbacks
    // can write it from outside this composable.
    val remotePeerCountState = remember { mutableIntStateOf(0) }
    var remotePeerCount by remotePeerCountState
    var callSeconds by remember { mutableIntStateOf(0) }
    // The initial text shows until a join attempt or a bridge status overwrites it.
    val statusNoteState = remember { mutableStateOf("Присоединение...") }
    var statusNote by statusNoteState
    // Set both by createRtcWebView when the view is built and again by every AndroidView update.
    val webViewRefState = remember { mutableStateOf<WebView?>(null) }
    var webViewRef by webViewRefState
    // Turns true only when the bridge's onReady fires, and several effects below wait for it
    // before touching the page.
    val webViewReadyState = remember { mutableStateOf(false) }
    var webViewReady by webViewReadyState
    var isScreenSharing by remember { mutableStateOf(false) }

    // Checked once at first composition; later changes come only from the permission launcher
    // result.
    var hasAudioPermission by remember { mutableStateOf(context.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) }
    var hasCameraPermission by remember { mutableStateOf(context.isPermissionGranted(Manifest.permission.CAMERA)) }

    // The caller follows the session's call type, while a callee follows its own per-call video
    // choice; e.g. answering a video call with isMyCallVideoEnabled false captures no video.
    val shouldCaptureVideo = if (callSession.startedByUserId == currentUserId) callSession.isVideoCall else callSession.isMyCallVideoEnabled

    // A permission missing from the result map counts as denied, so a request holding only CAMERA
    // leaves audio false here.
    val requestPermissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            hasAudioPermission = permissions[Manifest.permission.RECORD_AUDIO] ?: false
            hasCameraPermission = permissions[Manifest.permission.CAMERA] ?: false

            if (hasAudioPermission) {
                // Without video capture the effect is forced to None, so effects apply only to
                // camera calls.
                setLocalEffect(webViewRef, if (shouldCaptureVideo) callSession.myCallEffect.name else CallNoiseEffect.None.name)
                // If the page is not ready yet, the ready effect below performs the join once
                // onReady fires.
                if (webViewReady) {
                    joinWebRtcRoom(
                        webView = webViewRef,
                        rtcRoomId = callSession.rtcRoomId,
                        selfUserId = currentUserId,
                        selfUserName = currentUserName,
                        isVideoCall = shouldCaptureVideo,
                        isOutgoing = callSession.startedByUserId == currentUserId,
                        callType = callSession.callType
                    )
                    statusNote = "В сети"
                }
            } else {
                statusNote = "Нет доступа"
            }
        }
    )

    // Re-sends the effect whenever the micEffect argument changes or the page becomes ready.
    LaunchedEffect(micEffect, webViewReady) {
        if (webViewReady) {
            setLocalEffect(webViewRef, if (shouldCaptureVideo) micEffect.name else CallNoiseEffect.None.name)
        }
    }

    // Runs once; asks only for the missing permissions, and when none are missing, marks both as
    // held.
    LaunchedEffect(Unit) {
        val missing = mutableListOf<String>()
        if (!hasAudioPermission) {
            missing += Manifest.permission.RECORD_AUDIO
        }
        if (!hasCameraPermission) {
            missing += Manifest.permission.CAMERA
        }
        if (missing.isNotEmpty()) {
            requestPermissionsLauncher.launch(missing.toTypedArray())
        } else {
            hasAudioPermission = true
            hasCameraPermission = true
        }
    }

    // Keyed on room, call type, caller and user id, so the HTML, and with it the WebView content,
    // is built once per call identity rather than on each recomposition.
    val configuredRtcHtml = remember(callSession.rtcRoomId, callSession.callType, callSession.startedByUserId, currentUserId) {
        RaketaSiteGenerator.buildWebRtcCallHtmlForAndroid(
            roomId = callSession.rtcRoomId,
            selfUserId = currentUserId,
            selfUserName = currentUserName,
            isVideoCall = shouldCaptureVideo,
            isOutgoingInitiator = callSession.startedByUserId == currentUserId,
            callType = callSession.callType
        )
    }

    // Reapplies routing and microphone mute on every change of either flag; a null audio service
    // skips routing silently.
    LaunchedEffect(isSpeakerOn, isMuted) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null) {
            applyAudioRouting(audioManager, isSpeakerOn, isMuted)
        }
    }

    // The typeof guard makes the call a no-op if the page has not defined setMicMuted.
    LaunchedEffect(isMuted, webViewReady) {
        if (webViewReady) {
            val js = "javascript:typeof setMicMuted === 'function' && setMicMuted(${if (isMuted) "true" else "false"});"
            webViewRef?.evaluateJavascript(js, null)
        }
    }

    // Restarts when readiness, identity or the audio grant changes, so a late grant or a late
    // ready both end in a join attempt.
    LaunchedEffect(webViewReady, currentUserId, currentUserName, hasAudioPermission) {
        if (webViewReady && hasAudioPermission) {
            joinWebRtcRoom(
                webView = webViewRef,
                rtcRoomId = callSession.rtcRoomId,
                selfUserId = currentUserId,
                selfUserName = currentUserName,
                isVideoCall = shouldCaptureVideo,
                isOutgoing = callSession.startedByUserId == currentUserId,
                callType = callSession.callType
            )
            statusNote = "В сети"
        }
    }

    // Counts whole seconds from first composition; the loop ends when the coroutine is cancelled
    // as the screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            callSeconds += 1
        }
    }

    // Destroys the WebView when the screen leaves, which tears down the page and its call.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef?.destroy()
        }
    }

    // E.g. 125 seconds gives "02:05".
    val durationText = formatDuration(callSeconds)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(com.example.ui.theme.bgDark.copy(alpha = 0.992f))
    ) {
        // Below 380dp of width the timer moves above the video area and the local preview changes
        // layout; e.g. a 360dp screen is compact.
        val compactLayout = maxWidth < 380.dp
        // The local preview needs three things at once: a video call for this user, the camera
        // toggle on, and the camera grant.
        val showsLocalVideo = shouldCaptureVideo && isVideoEnabled && hasCameraPermission
        // A positive peer count wins; for groups it shows the title or a default with the count in
        // brackets, e.g. a title and 3 peers. Otherwise an error status gives the permission hint,
        // else the waiting text.
        val remoteTitle = when {
            remotePeerCount > 0 -> if (callSession.isGroupCall) "${callSession.groupTitle ?: "Группа"} ($remotePeerCount)" else "Звонок активен"
            statusNote.contains("Ошибка") -> "Проверьте доступ к камере и микрофону"
            else -> "Ожидание собеседника"
        }

        Column(modifier = Modifier.fillMaxSize()) {
            if (compactLayout) {
                CallDurationRow(durationText = durationText, statusNote = statusNoteState)
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color(0xFF050505))
            ) {
                // factory runs once per view, but update runs on each recomposition that reads the
                // state it uses, so it repeats the reference write, effect and join.
                AndroidView(
                    factory = { ctx -> createRtcWebView(configuredRtcHtml, webViewRefState, webViewReadyState, statusNoteState, remotePeerCountState, ctx) },
                    modifier = Modifier.fillMaxSize().background(Color(0xFF050505)),
                    update = { webView ->
                        webViewRef = webView
                        if (hasAudioPermission) {
                            setLocalEffect(webView, if (shouldCaptureVideo) callSession.myCallEffect.name else CallNoiseEffect.None.name)
                            joinWebRtcRoom(
                                webView = webView,
                                rtcRoomId = callSession.rtcRoomId,
                                selfUserId = currentUserId,
                                selfUserName = currentUserName,
                                isVideoCall = shouldCaptureVideo,
                                isOutgoing = callSession.startedByUserId == currentUserId,
                                callType = callSession.callType
                            )
                        }
                        if (!shouldCaptureVideo && isScreenSharing) {
                            webView.evaluateJavascript("javascript:typeof startScreenShareCall === 'function' && startScreenShareCall();", null)
                        }
                    }
                )

                if (!compactLayout) {
                    CallDurationRow(
                        durationText = durationText,
                        statusNote = statusNoteState,
                        modifier = Modifier.align(Alignment.TopStart).padding(10.dp)
                    )
                }

                // On compact screens the title block is hidden while the local preview is shown,
                // since both sit at the top.
                if (!showsLocalVideo || !compactLayout) {
                    Column(
                        modifier = Modifier.align(Alignment.TopCenter).padding(horizontal = 20.dp, vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text(
                            text = remoteTitle,
                            color = Color(0xFFE9DED0),
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                        Text(
                            text = when {
                                !hasAudioPermission -> "Нужен доступ к микрофону и камере"
                                callSession.isGroupCall -> "Подключаются участники группового звонка"
                                else -> "Подключение собеседника"
                            },
                            color = Color(0xFFB8B0A5),
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // The preview renderer is a separate native view laid over the WebView in the
                // top-end corner.
                if (showsLocalVideo) {
                    LocalCallPreview(
                        webViewReady = webViewReady,
                        compact = compactLayout,
                        modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                        content = {
                            AndroidView(
                                factory = { ctx ->
                                    SurfaceViewRenderer(ctx).apply {
                                        // Each created renderer gets its own EGL context, mirrored
                                        // as a front-camera preview, with hardware scaling turned
                                        // on.
                                        init(EglBase.create().eglBaseContext, null)
                                        setEnableHardwareScaler(true)
                                        setMirror(true)
                                        attachLocalVideoToRenderer(this)
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                                update = { renderer ->
                                    attachLocalVideoToRenderer(renderer)
                                    if (webViewReady) setLocalEffect(webViewRef, callSession.myCallEffect.name)
                                },
                                onRelease = { renderer -> renderer.release() }
                            )
                        }
                    )
                }
            }

            // This block runs only when the build flag is set; it requests two WebView frames, 1.5
            // seconds apart, after the page is ready.
            if (BuildConfig.ENABLE_DEV_SCREENSHOT) {
                RequestWebViewFrameOnInit()

                LaunchedEffect(webViewReady) {
                    if (webViewReady) {
                        delay(1500)
                        webViewRef?.requestFrame()
                        delay(1500)
                        webViewRef?.requestFrame()
                    }
                }
            }

            // Controls change local state first and then notify the page through guarded
            // JavaScript; speaker changes reach only AudioManager through the routing effect.
            CallControlsBar(
                isMuted = isMuted,
                isSpeakerOn = isSpeakerOn,
                isVideoEnabled = isVideoEnabled,
                isVideoCall = shouldCaptureVideo,
                compact = compactLayout,
                onToggleMuted = {
                    isMuted = !isMuted
                    val js = "javascript:typeof setMicMuted === 'function' && setMicMuted(${if (isMuted) "true" else "false"});"
                    webViewRef?.evaluateJavascript(js, null)
                },
                onToggleSpeaker = { isSpeakerOn = !isSpeakerOn },
                onToggleVideo = {
                    if (shouldCaptureVideo) {
                        // Camera toggling is ignored for calls without video capture, so
                        // isVideoEnabled never changes for audio-only calls.
                        isVideoEnabled = !isVideoEnabled
                        val js = "javascript:typeof setCameraEnabled === 'function' && setCameraEnabled(${if (isVideoEnabled) "true" else "false"});"
                        webViewRef?.evaluateJavascript(js, null)
                    }
                },
                onFlipCamera = {
                    if (shouldCaptureVideo) {
                        webViewRef?.evaluateJavascript("javascript:typeof flipCamera === 'function' && flipCamera();", null)
                    }
                },
                onLeave = { leaveCall(onLeaveCall, callSession) }
            )
        }
    }
}

/**
 * These setters write through the holder objects, which lets non-composable code such as the
 * bridge callbacks update screen state.
 */
private fun writeRemotePeerCount(remotePeerCount: MutableIntState, value: Int) {
    remotePeerCount.intValue = value
}

private fun readStatusNote(statusNote: MutableState<String>): String = statusNote.value

private fun writeStatusNote(statusNote: MutableState<String>, value: String) {
    statusNote.value = value
}

private fun writeWebView(webViewRef: MutableState<WebView?>, value: WebView?) {
    webViewRef.value = value
}

private fun writeWebViewReady(webViewReady: MutableState<Boolean>, value: Boolean) {
    webViewReady.value = value
}

private fun writeScreenSharing(isScreenSharing: MutableState<Boolean>, value: Boolean) {
    isScreenSharing.value = value
}

/**
 * Minutes are not wrapped into hours, e.g. 3725 seconds gives "62:05".
 */
private fun formatDuration(totalSeconds: Int): String {
    val mm = totalSeconds / 60
    val ss = totalSeconds % 60
    return "%02d:%02d".format(mm, ss)
}

private fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * The whole routing runs inside runCatching, so any AudioManager failure is swallowed and leaves
 * routing as it was.
 */
@Suppress("NewApi")
private fun applyAudioRouting(audioManager: AudioManager, useSpeaker: Boolean, isMuted: Boolean) {
    runCatching {
        // Communication mode is set before choosing a device so the speaker and earpiece routes
        // apply to call audio.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = isMuted

        // API 31 and up routes through communication devices; older versions use the speakerphone
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Route to the built-in speaker or earpiece when the device offers it.
            val targetType = if (useSpeaker) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            // Picks the first built-in device of the wanted type from those the system offers for
            // communication.
            val targetDevice = audioManager.availableCommunicationDevices.firstOrNull { it.type == targetType }
            // If the speaker is wanted but absent, nothing changes; if the earpiece is absent, the
            // device choice is cleared back to the system default.
            if (targetDevice != null) {
                audioManager.setCommunicationDevice(targetDevice)
            } else if (!useSpeaker) {
                audioManager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = useSpeaker
        }
    }
}

/**
 * Clears the screen-sharing flag before calling onLeaveCall, with the same group rule as
 * leaveCall.
 */
private fun stopScreenShareAndLeave(
    onLeaveCall: (Boolean) -> Unit,
    callSession: ActiveCallSession,
    isScreenSharing: MutableState<Boolean>
) {
    writeScreenSharing(isScreenSharing, false)
    onLeaveCall(!callSession.isGroupCall)
}

/**
 * Passes true for one-to-one calls and false for group calls.
 */
private fun leaveCall(onLeaveCall: (Boolean) -> Unit, callSession: ActiveCallSession) {
    onLeaveCall(!callSession.isGroupCall)
}

/**
 * Builds the call WebView and wires its bridge callbacks to the screen's state holders; it does no
 * composition of its own.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createRtcWebView(
    rtcHtml: String,
    webViewRef: MutableState<WebView?>,
    webViewReady: MutableState<Boolean>,
    statusNote: MutableState<String>,
    remotePeerCount: MutableIntState,
    context: Context
): WebView {
    return WebView(context).apply {
        // The reference is stored before the page loads, so it is set by the time the bridge's
        // onReady arrives.
        writeWebView(webViewRef, this)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Media may start without a tap, nothing is cached between loads, and http content is
        // never mixed into the page.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // The page reaches these callbacks under the name AndroidCallBridge; each one only writes
        // one state holder.
        addJavascriptInterface(
            CallBridge(
                webView = this,
                onReady = { writeWebViewReady(webViewReady, true) },
                onStatus = { writeStatusNote(statusNote, it) },
                onPeerCount = { writeRemotePeerCount(remotePeerCount, it) }
            ),
            "AndroidCallBridge"
        )
        webChromeClient = CallChromeClient()
        // Loading the HTML with an https base URL gives it a secure origin, which browser camera
        // and microphone APIs require.
        loadDataWithBaseURL(
            "https://callroom-base.example/",
            rtcHtml,
            "text/html",
            "UTF-8",
            null
        )
    }
}

/**
 * Takes the status holder itself and reads it inside, so status changes recompose this row.
 */
@Composable
private fun CallDurationRow(
    durationText: String,
    statusNote: MutableState<String>,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(statusGreen)
        )
        // Shows the status and timer joined by a bullet, e.g. status text then "02:05".
        Text(
            text = "${readStatusNote(statusNote)} • $durationText",
            style = MaterialTheme.typography.labelMedium.copy(
                color = textPrimary,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}
