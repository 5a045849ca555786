/*
 * Draws the row of in-call control buttons and keeps a set of caller-owned call flags in step with
 * a web page running in a WebView. Each button flips one shared MutableState and, for mute, video
 * and screen share, passes the new value to the page's yfhCall object through evaluateJavascript.
 * The speaker toggle only changes its state and makes no page call. Turning video on without
 * camera permission starts a CAMERA and RECORD_AUDIO request through the given launcher instead of
 * calling the page.
 */
package com.example.screens

import android.Manifest
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.StopScreenShare
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusRed
import com.example.ui.theme.textPrimary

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
