/*
 * Private helpers for a call screen: a round control button with a caption, a leave action that
 * turns off screen sharing before reporting whether the call should end for everyone, and a search
 * for the Activity behind a Context. In the button, one isActive flag sets the fill, border, icon
 * tint and caption style together.
 */
package com.example.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.models.ActiveCallSession
import com.example.ui.theme.AmberAccent
import com.example.ui.theme.OledBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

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
    return current as Activity
}
