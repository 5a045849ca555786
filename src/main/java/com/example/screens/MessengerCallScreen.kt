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
import com.example.models.ActiveCallSession
import com.example.models.CallType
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
        val activity = findHostActivity(context) ?: return@LaunchedEffect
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
                    baseUrl = "https://messenger-rtdb.example",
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
