/*
 * Renders a messenger call whose media runs inside a WebView page, and bridges Compose state to
 * that page by running scripts against its window.yfhCall object. Until microphone permission is
 * held, only a permission prompt is shown. Once it is held, the page HTML is built and the WebView
 * is created, and its callbacks write readiness, a status note and the remote peer count back into
 * Compose state. Keyed effects resend the video and screen-share flags whenever those values or
 * readiness change, run the call timer that also polls the session, and apply audio routing. The
 * call is left through the back button, the Leave button or the end button, and leaving the
 * composition resets audio routing.
 */
package com.example.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.compose.ui.platform.LocalView
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.BuildConfig
import com.example.models.ActiveCallSession
import com.example.models.CallType
import com.example.ui.theme.bgDark
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.textMuted
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusRed
import com.example.ui.theme.textPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale
import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import android.os.Build
import android.webkit.WebSettings
import android.widget.FrameLayout
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.StopScreenShare
import android.app.Activity
import android.content.ContextWrapper
import com.example.ui.theme.AmberAccent
import com.example.ui.theme.OledBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.view.PixelCopy
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.ranges.coerceIn

// Draws the in-app messenger call screen: the permission prompt, the WebRTC
// host view and the call controls. Also keeps the call timer, audio routing
// and screen-share frames running.
@Composable
fun MessengerCallScreen(
    callSession: ActiveCallSession,
    myPeerId: String,
    myDisplayName: String,
    onLeaveCall: (saveHistory: Boolean) -> Unit,
    onPollSession: () -> Unit
) {
    val context = LocalContext.current
    // The AudioManager is looked up once per context and reused by every applyAudioRouting call,
    // including the one made on disposal.
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // The call type sets the starting state: a VIDEO call starts on speaker with video on, and any
    // other type starts on earpiece with video off.
    val startWithVideo = callSession.callType == CallType.VIDEO
    var isMuted by remember { mutableStateOf(false) }
    var isSpeakerOn by remember { mutableStateOf(startWithVideo) }
    var isVideoEnabled by remember { mutableStateOf(startWithVideo) }
    // Only the WebView callback writes this value, so it stays 0 until the page reports peers.
    var remotePeerCount by remember { mutableIntStateOf(0) }
    var callSeconds by remember { mutableIntStateOf(0) }
    var statusNote by remember { mutableStateOf("Connecting…") }
    // The reference stays null until the AndroidView factory hands over the created WebView, so
    // every script call uses ?. and does nothing before then.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // The keyed effects below send nothing until this turns true and then rerun, so flags changed
    // before the page was ready still reach it.
    var webViewReady by remember { mutableStateOf(false) }
    var isScreenSharing by remember { mutableStateOf(false) }

    // Both permissions are requested together on entry and from the Allow button, while the video
    // toggle requests the camera alone.
    val requiredPermissions = remember {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }
    // The grant state is read during the first composition, so an app that already holds both
    // permissions skips the prompt without waiting on the launcher.
    var hasAudioPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // When only CAMERA is requested, the results map has no RECORD_AUDIO entry and results[...] is
    // null. The check then falls back to checkSelfPermission, so an earlier audio grant is kept
    // and the prompt screen does not return.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        hasAudioPermission = results[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        hasCameraPermission = results[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

        // If the camera is granted while video is already on, the page is told right away rather
        // than only through the keyed effect on the next recomposition.
        if (hasCameraPermission && isVideoEnabled) {
            webViewRef?.evaluateJavascript("window.yfhCall && window.yfhCall.setVideo(true);", null)
        }
    }

    // This runs once on entry. A voice call needs only audio to skip the request, and a video call
    // also needs the camera, yet both permissions are requested in either case.
    LaunchedEffect(Unit) {
        if (!hasAudioPermission || (startWithVideo && !hasCameraPermission)) {
            permissionLauncher.launch(requiredPermissions)
        }
    }

    // The effect reruns when readiness, the camera grant or the video flag changes, so toggling
    // video after the page loads always reaches it. Without camera permission nothing is sent.
    LaunchedEffect(webViewReady, hasCameraPermission, isVideoEnabled) {
        if (webViewReady && hasCameraPermission) {
            // The Kotlin Boolean is spliced into the script as the literal true or false. The
            // window.yfhCall && prefix makes the statement do nothing if the page has not defined
            // that object.
            webViewRef?.evaluateJavascript(
                "window.yfhCall && window.yfhCall.setVideo($isVideoEnabled);",
                null
            )
        }
    }

    // This mirrors the share flag into the page whenever the flag or readiness changes, which also
    // covers a share switched on before the page was ready.
    LaunchedEffect(webViewReady, isScreenSharing) {
        if (webViewReady) {
            webViewRef?.evaluateJavascript(
                "window.yfhCall && window.yfhCall.setNativeScreenShare($isScreenSharing);",
                null
            )
        }
    }

    // While sharing, push a frame of the app window to the call page every 320 ms.
    LaunchedEffect(webViewReady, isScreenSharing) {
        // The effect restarts on every key change, so switching sharing off cancels this coroutine
        // and switching it on starts a fresh loop.
        if (!webViewReady || !isScreenSharing) return@LaunchedEffect
        // Without a host activity there is no window to capture, and the loop never starts.
        val activity = context.findHostActivity() ?: return@LaunchedEffect
        // One main-looper Handler is created per sharing run and reused for every frame capture.
        val mainHandler = Handler(Looper.getMainLooper())
        while (isActive && isScreenSharing) {
            val b64 = captureInAppWindowFrameBase64(activity, mainHandler)
            // Null or blank captures are dropped. The flag is checked again so that a frame
            // captured just as sharing stopped is not pushed.
            if (!b64.isNullOrBlank() && isScreenSharing) {
                webViewRef?.evaluateJavascript(
                    "window.yfhCall && window.yfhCall.pushNativeScreenFrame('$b64');",
                    null
                )
            }
            // Frames are spaced at least 320 ms apart, plus however long each capture takes.
            delay(320L)
        }
    }

    // Routing is applied once on entry with the starting values, and again whenever the speaker or
    // mute flag changes.
    LaunchedEffect(isSpeakerOn, isMuted) {
        applyAudioRouting(audioManager, isSpeakerOn, isMuted)
    }

    // Call timer; polls the session every third second.
    LaunchedEffect(callSession.roomId) {
        // The loop ends only when the effect is cancelled, either when the screen leaves the
        // composition or when roomId changes.
        while (true) {
            delay(1000L)
            callSeconds += 1
            // With one tick per second, the poll fires at 3, 6, 9 seconds and so on.
            if (callSeconds % 3 == 0) onPollSession()
        }
    }

    // Because the key is Unit, onDispose runs only when the screen leaves the composition, and the
    // state it reads holds the values current at that moment.
    DisposableEffect(Unit) {
        onDispose {
            if (isScreenSharing) {
                webViewRef?.evaluateJavascript(
                    "window.yfhCall && window.yfhCall.setNativeScreenShare(false);",
                    null
                )
            }
            // Routing is reapplied with speaker off and mute off when the screen goes away.
            applyAudioRouting(audioManager, false, false)
        }
    }

    // The back press is consumed here and ends the call, passing along the share flag as it stands
    // at that moment.
    BackHandler {
        endCallAndStopShare(onLeaveCall, callSession, isScreenSharing)
    }

    // Minutes are not wrapped into hours: 125 seconds gives "02:05" and 6000 seconds gives
    // "100:00". Locale.US keeps ASCII digits whatever the device locale is.
    val durationText = remember(callSeconds) {
        "%02d:%02d".format(Locale.US, callSeconds / 60, callSeconds % 60)
    }
    // The count is the larger of the session's participant list and the peers the page reports
    // plus this device. For example, 2 participants and 3 remote peers give 4.
    val totalInCall = maxOf(callSession.participants.size, remotePeerCount + 1)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0A0D14),
                        Color(0xFF05070B),
                        Color(0xFF0D111A)
                    )
                )
            )
    ) {
        // Without microphone permission the WebView is never created, and only this prompt is
        // shown; camera permission alone does not decide this branch.
        if (!hasAudioPermission) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Surface(
                    modifier = Modifier.size(76.dp),
                    shape = CircleShape,
                    color = amberAccentSoft,
                    border = BorderStroke(1.5.dp, amberAccent.copy(alpha = 0.6f))
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The icon follows the call type, showing a camera for video calls and a
                        // microphone otherwise.
                        Icon(
                            if (startWithVideo) Icons.Rounded.Videocam else Icons.Rounded.Mic,
                            null,
                            modifier = Modifier.size(36.dp),
                            tint = amberAccent
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    "Microphone & Camera Access Needed",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Allow microphone and camera permissions to join ${callSession.title}.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(color = textMuted)
                )
                Spacer(Modifier.height(22.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No WebView exists on this branch, so Leave calls endCallButton, which takes
                    // no share flag.
                    Button(
                        onClick = { endCallButton(onLeaveCall, callSession) },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = oledSurfaceElevated,
                            contentColor = textPrimary
                        )
                    ) { Text("Leave") }
                    Button(
                        onClick = { permissionLauncher.launch(requiredPermissions) },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = amberAccent,
                            contentColor = oledBackground
                        )
                    ) { Text("Allow") }
                }
            }
        } else {
            // The HTML is rebuilt only when the room, peer id or display name changes. The camera
            // grant is read here but is not a key, so a later grant reaches the page through
            // setVideo instead.
            val html = remember(callSession.roomId, myPeerId, myDisplayName) {
                buildWebRtcCallHtml(
                    baseUrl = System.getProperty("app.database.url", "https://app-rtdb.example"),
                    roomId = callSession.roomId,
                    peerId = myPeerId,
                    displayName = myDisplayName,
                    startWithVideo = startWithVideo && hasCameraPermission,
                    isGroup = callSession.isGroupCall
                )
            }

            // The factory runs once when this branch enters the composition, and no update block
            // is given, so a new html value does not reload an existing WebView. The setter
            // lambdas are how the page writes values back into Compose state.
            AndroidView(
                factory = { ctx ->
                    createCallWebView(
                        html = html,
                        webViewRef = { webViewRef = it },
                        webViewReady = { webViewReady = it },
                        statusNote = { statusNote = it },
                        remotePeerCount = { remotePeerCount = it },
                        context = ctx
                    )
                },
                modifier = Modifier.fillMaxSize()
            )

            // The header is drawn over the WebView, and its gradient fades to transparent so the
            // video underneath stays visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0xDD000000),
                                Color(0x88000000),
                                Color.Transparent
                            )
                        )
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (callSession.isGroupCall) {
                        Icon(
                            Icons.Rounded.Groups,
                            null,
                            tint = amberAccent,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Text(
                        callSession.title,
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xAA161B26),
                        border = BorderStroke(1.dp, statusGreen.copy(alpha = 0.55f))
                    ) {
                        // The pill joins the timer text and the latest status note from the page.
                        Text(
                            "$durationText • $statusNote",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = statusGreen,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xAA161B26),
                        border = BorderStroke(1.dp, oledBorder)
                    ) {
                        Text(
                            if (callSession.isGroupCall) "$totalInCall in group" else "$totalInCall connected",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = amberAccent,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }

                // The amber banner appears only while isScreenSharing is true.
                if (isScreenSharing) {
                    Spacer(Modifier.height(8.dp))
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = amberAccent
                    ) {
                        Text(
                            "Sharing screen",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = oledBackground,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                    }
                }
            }

            // The controls sit at the bottom over a gradient that darkens downward, padded clear
            // of the navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0xCC06080D),
                                Color(0xF506080D)
                            )
                        )
                    )
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    color = Color(0xCC121621),
                    border = BorderStroke(1.dp, oledBorder)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The mute button stays red in both states, and since isActive is left at
                        // false it never gets the white ring.
                        CallToggleButton(
                            if (isMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                            if (isMuted) "Unmute" else "Mute",
                            { isMuted = !isMuted },
                            statusRed.copy(alpha = 0.95f),
                            modifier = Modifier.size(66.dp),
                            testTag = "call_mute_toggle"
                        )

                        // The speaker button turns amber with a ring when on and gray for
                        // earpiece. Each flip reruns the audio routing effect.
                        CallToggleButton(
                            if (isSpeakerOn) Icons.AutoMirrored.Rounded.VolumeUp
                            else Icons.AutoMirrored.Rounded.VolumeOff,
                            if (isSpeakerOn) "Speaker" else "Earpiece",
                            { isSpeakerOn = !isSpeakerOn },
                            if (isSpeakerOn) amberAccent else Color(0xFF273244),
                            modifier = Modifier.size(66.dp),
                            isActive = isSpeakerOn,
                            testTag = "call_speaker_toggle"
                        )

                        CallToggleButton(
                            if (isVideoEnabled) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                            if (isVideoEnabled) "Video On" else "Video Off",
                            {
                                // Without camera permission, the tap requests CAMERA alone and
                                // leaves isVideoEnabled unchanged. The launcher callback then
                                // enables video in the page only if the flag was already on.
                                if (hasCameraPermission) {
                                    isVideoEnabled = !isVideoEnabled
                                } else {
                                    permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                                }
                            },
                            if (isVideoEnabled) amberAccent else Color(0xFF273244),
                            modifier = Modifier.size(66.dp),
                            isActive = isVideoEnabled,
                            testTag = "call_video_toggle"
                        )

                        CallToggleButton(
                            Icons.Rounded.ScreenShare,
                            if (isScreenSharing) "Stop Share" else "Share Screen",
                            {
                                // The script string is built after the assignment, so it carries
                                // the flipped value at once. The keyed effects then send the same
                                // flag again and start or cancel the frame loop.
                                isScreenSharing = !isScreenSharing
                                webViewRef?.evaluateJavascript(
                                    "window.yfhCall && window.yfhCall.setNativeScreenShare($isScreenSharing);",
                                    null
                                )
                            },
                            if (isScreenSharing) amberAccent else Color(0xFF273244),
                            modifier = Modifier.size(66.dp),
                            isActive = isScreenSharing,
                            testTag = "call_screen_share_toggle"
                        )
                    }
                }

                Surface(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .testTag("call_end_button")
                        .clickable {
                            // The end button passes the share flag as it stands at tap time, as
                            // the back handler does.
                            endCallFromControls(
                                onLeaveCall,
                                callSession,
                                isScreenSharing
                            )
                        },
                    shape = CircleShape,
                    color = statusRed
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Rounded.CallEnd,
                            contentDescription = "End call",
                            tint = Color.White,
                            modifier = Modifier.size(34.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one round control with its label underneath. The caller supplies the icon, label, colour
 * and active state, and a tap goes straight to onClick.
 */
@Composable
private fun CallToggleButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    containerColor: Color,
    modifier: Modifier = Modifier.size(66.dp),
    isActive: Boolean = false,
    testTag: String? = null
) {
    // The column is 10 dp wider than the default 66 dp button, which leaves room for labels that
    // run to two lines.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.width(76.dp)
    ) {
        Surface(
            onClick = onClick,
            modifier = modifier
                .then(
                    if (testTag != null) Modifier.testTag(testTag) else Modifier
                ),
            shape = CircleShape,
            color = containerColor,
            border = if (isActive) BorderStroke(2.dp, Color.White.copy(alpha = 0.4f)) else null
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    icon,
                    contentDescription = label,
                    tint = if (containerColor == Color(0xFF273244)) Color.White else oledBackground,
                    modifier = Modifier.size(28.dp)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Labels wrap to at most two lines and then end in an ellipsis.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall.copy(
                color = Color.White.copy(alpha = 0.95f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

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
    var isSpeakerOn by remember { mutableStateOf((callSession.callType == CallType.VIDEO) || callSession.isGroupCall) }
    var isVideoEnabled by remember { mutableStateOf((callSession.callType == CallType.VIDEO) || callSession.isGroupCall) }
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

    // The caller follows the session's call type; the session keeps no per-callee video choice,
    // so a callee follows the call type too.
    val shouldCaptureVideo = if (callSession.hostUid == currentUserId) (callSession.callType == CallType.VIDEO) else (callSession.callType == CallType.VIDEO)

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
                setLocalEffect(webViewRef, if (shouldCaptureVideo) micEffect.name else CallNoiseEffect.None.name)
                // If the page is not ready yet, the ready effect below performs the join once
                // onReady fires.
                if (webViewReady) {
                    joinWebRtcRoom(
                        webView = webViewRef,
                        rtcRoomId = callSession.roomId,
                        selfUserId = currentUserId,
                        selfUserName = currentUserName,
                        isVideoCall = shouldCaptureVideo,
                        isOutgoing = callSession.hostUid == currentUserId,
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
    val configuredRtcHtml = remember(callSession.roomId, callSession.callType, callSession.hostUid, currentUserId) {
        RaketaSiteGenerator.buildWebRtcCallHtmlForAndroid(
            roomId = callSession.roomId,
            selfUserId = currentUserId,
            selfUserName = currentUserName,
            isVideoCall = shouldCaptureVideo,
            isOutgoingInitiator = callSession.hostUid == currentUserId,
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
                rtcRoomId = callSession.roomId,
                selfUserId = currentUserId,
                selfUserName = currentUserName,
                isVideoCall = shouldCaptureVideo,
                isOutgoing = callSession.hostUid == currentUserId,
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
            .background(bgDark.copy(alpha = 0.992f))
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
            remotePeerCount > 0 -> if (callSession.isGroupCall) "${callSession.title.ifBlank { "Группа" }} ($remotePeerCount)" else "Звонок активен"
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
                            setLocalEffect(webView, if (shouldCaptureVideo) micEffect.name else CallNoiseEffect.None.name)
                            joinWebRtcRoom(
                                webView = webView,
                                rtcRoomId = callSession.roomId,
                                selfUserId = currentUserId,
                                selfUserName = currentUserName,
                                isVideoCall = shouldCaptureVideo,
                                isOutgoing = callSession.hostUid == currentUserId,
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
                                    if (webViewReady) setLocalEffect(webViewRef, micEffect.name)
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

/*
 * Draws the row of in-call control buttons and keeps a set of caller-owned call flags in step with
 * a web page running in a WebView. Each button flips one shared MutableState and, for mute, video
 * and screen share, passes the new value to the page's yfhCall object through evaluateJavascript.
 * The speaker toggle only changes its state and makes no page call. Turning video on without
 * camera permission starts a CAMERA and RECORD_AUDIO request through the given launcher instead of
 * calling the page.
 */

/**
 * Takes MutableState holders instead of plain values so that clicks write straight back into the
 * caller's state, and that caller then sees the change and recomposes.
 */
@Composable
private fun CallControlsRow(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    isSpeakerOnState: MutableState<Boolean>,
    isMutedState: MutableState<Boolean>,
    webViewRefState: MutableState<WebView?>,
    isVideoEnabledState: MutableState<Boolean>,
    hasCameraPermissionState: MutableState<Boolean>,
    isScreenSharingState: MutableState<Boolean>
) {
    // Delegated vars read and write the caller's MutableState, so a value assigned in a click
    // handler can be read back at once in the same lambda, which is why each page call receives
    // the new value.
    var isMuted by isMutedState
    var isSpeakerOn by isSpeakerOnState
    var isVideoEnabled by isVideoEnabledState
    var isScreenSharing by isScreenSharingState
    // Only read here and never changed by this row.
    val hasCameraPermission by hasCameraPermissionState
    // When this is null, the `?.` calls below do nothing, but the button's state still flips, so
    // the icon changes even though no page is told.
    val webViewRef by webViewRefState

    // SpaceEvenly spreads the four or five buttons across the width, so the gaps change when the
    // flip button appears or goes away.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Speaker / Earpiece toggle
        CallControlButton(
            icon = if (isSpeakerOn) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
            tag = "call_speaker_button",
            label = if (isSpeakerOn) "Speaker" else "Earpiece",
            isActive = isSpeakerOn,
            activeBg = amberAccent,
            activeTint = oledBackground,
            onClick = { isSpeakerOn = !isSpeakerOn }
        )

        // Microphone Mute / Unmute
        CallControlButton(
            icon = if (isMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
            tag = "call_mute_button",
            label = if (isMuted) "Muted" else "Mic",
            isActive = isMuted,
            activeBg = statusRed,
            activeTint = Color.White,
            onClick = {
                isMuted = !isMuted
                webViewRef?.evaluateJavascript(
                    "window.yfhCall && window.yfhCall.setMuted($isMuted);",
                    null
                )
            }
        )

        // Camera Video On / Off
        CallControlButton(
            icon = if (isVideoEnabled) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
            tag = "call_video_button",
            label = if (isVideoEnabled) "Video" else "Cam Off",
            isActive = isVideoEnabled,
            activeBg = amberAccent,
            activeTint = oledBackground,
            onClick = {
                // Without camera permission, turn video on and ask for camera and microphone access
                if (!hasCameraPermission) {
                    // Video is marked on before the request starts, and this branch makes no page
                    // call, so the icon shows video as on while permission is still pending.
                    isVideoEnabled = true
                    // The result map goes to the callback that was attached when the launcher was
                    // created, not to this row.
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                        )
                    )
                } else {
                    // Permission is already held here, so this is a normal toggle, for example
                    // false becoming true, with the page then receiving setVideo(true).
                    isVideoEnabled = !isVideoEnabled
                    // The `window.yfhCall &&` guard stops the expression early when the page has
                    // not defined yfhCall, so the call has no effect on a page without it.
                    webViewRef?.evaluateJavascript(
                        "window.yfhCall && window.yfhCall.setVideo($isVideoEnabled);",
                        null
                    )
                }
            }
        )

        // Screen Share / Presentation Mode
        CallControlButton(
            icon = if (isScreenSharing) Icons.Rounded.StopScreenShare else Icons.Rounded.ScreenShare,
            tag = "call_screenshare_button",
            label = if (isScreenSharing) "Stop" else "Share",
            isActive = isScreenSharing,
            activeBg = statusGreen,
            activeTint = Color(0xFF052E16),
            onClick = {
                isScreenSharing = !isScreenSharing
                webViewRef?.evaluateJavascript(
                    "window.yfhCall && window.yfhCall.setNativeScreenShare($isScreenSharing);",
                    null
                )
            }
        )

        // Camera Flip / Switch
        if (isVideoEnabled && !isScreenSharing) {
            // Shown only while the camera is sending video and the screen is not being shared. Its
            // isActive is always false, so it never shows a highlighted state, and it sends
            // flipCamera to the page without changing any state.
            CallControlButton(
                icon = Icons.Rounded.Cameraswitch,
                tag = "call_flip_camera_button",
                label = "Flip",
                isActive = false,
                activeBg = oledSurfaceElevated,
                activeTint = textPrimary,
                onClick = {
                    webViewRef?.evaluateJavascript(
                        "window.yfhCall && window.yfhCall.flipCamera();",
                        null
                    )
                }
            )
        }
    }
}

/*
 * Private helpers for a call screen: a round control button with a caption, a leave action that
 * turns off screen sharing before reporting whether the call should end for everyone, and a search
 * for the Activity behind a Context. In the button, one isActive flag sets the fill, border, icon
 * tint and caption style together.
 */

// Stops screen sharing, then leaves the call; a one-to-one call is ended for both sides.
private fun stopShareAndLeave(
    isScreenSharing: MutableState<Boolean>,
    callSession: ActiveCallSession,
    onLeaveCall: (Boolean) -> Unit
) {
    // Sharing is cleared before the callback runs, so anything onLeaveCall reads or starts already
    // sees it as false.
    isScreenSharing.value = false
    // The flag is the negation of isGroupCall, so a one-to-one call (isGroupCall = false) calls
    // onLeaveCall(true).
    onLeaveCall(!callSession.isGroupCall)
}

/**
 * Circular 50 dp button with its label underneath. When active it uses activeBg and activeTint
 * with no border; when inactive it uses a fixed dark fill, an OledBorder outline and muted text.
 */
@Composable
private fun CallControlButton(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    activeBg: Color,
    activeTint: Color,
    tag: String,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Clipping comes before clickable so the press ripple is drawn inside the circle, and the
        // test tag lets UI tests find this button.
        Surface(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .testTag(tag)
                .clickable(onClick = onClick),
            shape = CircleShape,
            color = if (isActive) activeBg else Color(0xFF202636),
            border = if (isActive) null else BorderStroke(1.dp, OledBorder)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    tint = if (isActive) activeTint else TextPrimary,
                    modifier = Modifier.size(23.dp)
                )
            }
        }
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                color = if (isActive) AmberAccent else TextMuted,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium
            )
        )
    }
}

// Unwraps context wrappers until an Activity is found; null if the chain has none.
private fun Context.findHostActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        // Each pass moves one wrapper layer inward until an Activity or a context that is not a
        // wrapper is reached.
        current = current.baseContext
    }
    return current
}

/*
 * Captures the app's own window into a small bitmap and returns it as a Base64 JPEG string, or
 * null on any failure. On API 26+ the window is copied with PixelCopy, and on older versions the
 * decor view is drawn into a scaled software canvas. Compression then runs off the main thread,
 * and the bitmap is recycled in finally on every path once it exists.
 */

/**
 * Снимок окна приложения, уменьшенный до ширины 360 px и закодированный в JPEG (Base64).
 * Захват: `PixelCopy` по окну (API 26+), для старых версий Android — software-рендер
 * decorView. При любой ошибке возвращается null.
 */
private suspend fun captureInAppWindowFrameBase64(
    activity: Activity,
    mainHandler: Handler,
): String? {
    if (activity.isFinishing || activity.isDestroyed) return null
    val window = activity.window ?: return null
    val decorView = window.decorView
    val srcW = decorView.width
    val srcH = decorView.height
    if (srcW <= 0 || srcH <= 0) return null

    val targetW = 360
    // Height keeps the window's aspect ratio at width 360 and is then clamped. For example,
    // 1080x2400 gives 800, which is cut to 640, while 1080x540 gives 180, which is raised to 200.
    val targetH = (srcH.toFloat() / srcW.toFloat() * targetW.toFloat())
        .toInt()
        .coerceIn(200, 640)
    val bitmap = try {
        Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
    } catch (throwable: Throwable) {
        null
    } ?: return null

    return try {
        val captured = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            suspendCancellableCoroutine { cont ->
                try {
                    // PixelCopy scales the window content to the bitmap's size and posts its
                    // result on mainHandler.
                    PixelCopy.request(
                        window,
                        bitmap,
                        { result ->
                            if (cont.isActive) cont.resume(result == PixelCopy.SUCCESS)
                        },
                        mainHandler,
                    )
                } catch (throwable: Throwable) {
                    if (cont.isActive) cont.resume(false)
                }
            }
        } else {
            // Android < 8: PixelCopy недоступен, decorView рисуется на главном потоке.
            withContext(Dispatchers.Main) {
                try {
                    val canvas = Canvas(bitmap)
                    // These factors map the whole decor view onto the bitmap, for example 360/1080
                    // ≈ 0.333 horizontally.
                    canvas.scale(
                        targetW.toFloat() / srcW.toFloat(),
                        targetH.toFloat() / srcH.toFloat(),
                    )
                    decorView.draw(canvas)
                    true
                } catch (throwable: Throwable) {
                    false
                }
            }
        }
        // This early return still passes through finally, so the bitmap is recycled.
        if (!captured) return null

        withContext(Dispatchers.Default) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 55, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (throwable: Throwable) {
        null
    } finally {
        // Recycling runs only after withContext has returned, so the compression has already
        // finished with the bitmap.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}

/*
 * Helpers the two MessengerCallScreen overloads call: the leave helpers, the call WebView and the
 * page's bridge, the controls bar, the local preview, the page calls and the parameter types.
 */

// The Leave button of the permission prompt: no page exists yet, so leaving is all there is.
private fun endCallButton(onLeaveCall: (Boolean) -> Unit, callSession: ActiveCallSession) {
    leaveCall(onLeaveCall, callSession)
}

// The back press: a running share is stopped in the page by the screen's onDispose once leaving
// takes the screen away, so the flag asks for nothing more here.
private fun endCallAndStopShare(
    onLeaveCall: (Boolean) -> Unit,
    callSession: ActiveCallSession,
    isScreenSharing: Boolean
) {
    leaveCall(onLeaveCall, callSession)
}

// The red end button does what the back press does.
private fun endCallFromControls(
    onLeaveCall: (Boolean) -> Unit,
    callSession: ActiveCallSession,
    isScreenSharing: Boolean
) {
    endCallAndStopShare(onLeaveCall, callSession, isScreenSharing)
}

/**
 * Builds the call WebView of the session-polling screen: the page reports through AndroidCallBridge into
 * the given setters, and the WebView is destroyed, which ends the page's media and its signalling,
 * when it is taken off the window.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createCallWebView(
    html: String,
    webViewRef: (WebView?) -> Unit,
    webViewReady: (Boolean) -> Unit,
    statusNote: (String) -> Unit,
    remotePeerCount: (Int) -> Unit,
    context: Context
): WebView = WebView(context).apply {
    webViewRef(this)
    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    setBackgroundColor(android.graphics.Color.TRANSPARENT)
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    settings.cacheMode = WebSettings.LOAD_NO_CACHE
    addJavascriptInterface(
        CallBridge(
            webView = this,
            onReady = { webViewReady(true) },
            onStatus = statusNote,
            onPeerCount = remotePeerCount
        ),
        "AndroidCallBridge"
    )
    webChromeClient = CallChromeClient()
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) {
            webViewRef(null)
            webViewReady(false)
            destroy()
        }
    })
    loadDataWithBaseURL("https://callroom-base.example/", html, "text/html", "UTF-8", null)
}

/**
 * The page's AndroidCallBridge. The page calls it on the WebView's JavaScript thread, so each
 * report is handed to the main thread before it touches Compose state.
 */
private class CallBridge(
    private val webView: WebView,
    private val onReady: () -> Unit,
    private val onStatus: (String) -> Unit,
    private val onPeerCount: (Int) -> Unit
) {
    @JavascriptInterface
    fun ready() {
        webView.post { onReady() }
    }

    @JavascriptInterface
    fun status(text: String) {
        webView.post { onStatus(text) }
    }

    @JavascriptInterface
    fun peerCount(count: Int) {
        webView.post { onPeerCount(count) }
    }
}

// Grants the page the microphone and camera it asks for; the app asks for the Android
// permissions before the page is shown.
private class CallChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        val media = request.resources.filter {
            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }
        if (media.isEmpty()) request.deny() else request.grant(media.toTypedArray())
    }
}

/** A known user in the call screen's user directory, by uid. */
data class KnownPeerProfile(val displayName: String)

/** The effect put on this user's camera; only none exists. */
enum class CallNoiseEffect { None }

// The page starts its media and meets the room when it loads; join starts them again after a
// start that failed, as when the microphone was granted only afterwards.
private fun joinWebRtcRoom(
    webView: WebView?,
    rtcRoomId: String,
    selfUserId: String,
    selfUserName: String,
    isVideoCall: Boolean,
    isOutgoing: Boolean,
    callType: CallType
) {
    webView?.evaluateJavascript("window.yfhCall && window.yfhCall.join();", null)
}

private fun setLocalEffect(webView: WebView?, effectName: String) {
    webView?.evaluateJavascript(
        "window.yfhCall && window.yfhCall.setEffect && window.yfhCall.setEffect(${JSONObject.quote(effectName)});",
        null
    )
}

private fun WebView.requestFrame() = invalidate()

// Asks the host view for a fresh frame once, when the screen first shows.
@Composable
private fun RequestWebViewFrameOnInit() {
    val view = LocalView.current
    LaunchedEffect(Unit) { view.invalidate() }
}

/** The frame of the local preview: smaller on compact screens. */
@Composable
private fun LocalCallPreview(
    webViewReady: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .size(width = if (compact) 96.dp else 120.dp, height = if (compact) 128.dp else 160.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black)
    ) {
        content()
    }
}

/**
 * Shows this device's front camera in the renderer through WebRTC's own capturer, once per
 * renderer; the camera is let go when the renderer leaves the window.
 */
private fun attachLocalVideoToRenderer(renderer: SurfaceViewRenderer) {
    if (renderer.tag != null) return
    val context = renderer.context.applicationContext
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
    val enumerator = Camera2Enumerator(context)
    val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        ?: enumerator.deviceNames.firstOrNull() ?: return
    val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    val source = factory.createVideoSource(false)
    val helper = SurfaceTextureHelper.create("LocalCallPreview", EglBase.create().eglBaseContext)
    val capturer = enumerator.createCapturer(camera, null)
    capturer.initialize(helper, context, source.capturerObserver)
    capturer.startCapture(640, 480, 30)
    val track = factory.createVideoTrack("local-preview", source)
    track.addSink(renderer)
    renderer.tag = capturer
    renderer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) {
            track.removeSink(renderer)
            capturer.stopCapture()
            capturer.dispose()
            track.dispose()
            source.dispose()
            helper.dispose()
            factory.dispose()
        }
    })
}

/**
 * The call controls bar: mute, speaker, camera and flip for a video call, and leave. Each
 * button only calls back; the screen keeps the state.
 */
@Composable
private fun CallControlsBar(
    isMuted: Boolean,
    isSpeakerOn: Boolean,
    isVideoEnabled: Boolean,
    isVideoCall: Boolean,
    compact: Boolean,
    onToggleMuted: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleVideo: () -> Unit,
    onFlipCamera: () -> Unit,
    onLeave: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = if (compact) 8.dp else 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CallControlButton(
            icon = if (isMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
            label = if (isMuted) "Без звука" else "Микрофон",
            isActive = isMuted,
            activeBg = statusRed,
            activeTint = Color.White,
            tag = "call_bar_mute",
            onClick = onToggleMuted
        )
        CallControlButton(
            icon = if (isSpeakerOn) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
            label = if (isSpeakerOn) "Динамик" else "Телефон",
            isActive = isSpeakerOn,
            activeBg = amberAccent,
            activeTint = oledBackground,
            tag = "call_bar_speaker",
            onClick = onToggleSpeaker
        )
        if (isVideoCall) {
            CallControlButton(
                icon = if (isVideoEnabled) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                label = "Камера",
                isActive = isVideoEnabled,
                activeBg = amberAccent,
                activeTint = oledBackground,
                tag = "call_bar_video",
                onClick = onToggleVideo
            )
            if (isVideoEnabled) {
                CallControlButton(
                    icon = Icons.Rounded.Cameraswitch,
                    label = "Повернуть",
                    isActive = false,
                    activeBg = oledSurfaceElevated,
                    activeTint = textPrimary,
                    tag = "call_bar_flip",
                    onClick = onFlipCamera
                )
            }
        }
        CallControlButton(
            icon = Icons.Rounded.CallEnd,
            label = "Завершить",
            isActive = true,
            activeBg = statusRed,
            activeTint = Color.White,
            tag = "call_bar_leave",
            onClick = onLeave
        )
    }
}
