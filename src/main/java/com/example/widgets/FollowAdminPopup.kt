/*
 * The "Follow Admin" popup: the config's title and subtitle over one row per platform that has a
 * link, each opening its link through an intent. At launch it shows once, in a dialog that closes
 * itself after the config's displaySeconds; the admins' editor draws the same card as a preview.
 */
package com.example.widgets

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.models.SocialPopupConfig
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import kotlinx.coroutines.delay

/**
 * The order is fixed as Instagram, YouTube, Facebook, TikTok. A platform whose URL is blank (empty
 * or whitespace only) is dropped. With every URL blank the list is empty and the card shows only
 * its title row.
 */
internal fun SocialPopupConfig.activeLinks(): List<ActiveSocialLink> = listOf(
    ActiveSocialLink(SocialPlatform.INSTAGRAM, instagramUrl),
    ActiveSocialLink(SocialPlatform.YOUTUBE, youtubeUrl),
    ActiveSocialLink(SocialPlatform.FACEBOOK, facebookUrl),
    ActiveSocialLink(SocialPlatform.TIKTOK, tiktokUrl),
).filter { it.url.isNotBlank() }

/**
 * The when has no else branch, so adding a platform to SocialPlatform without a case here stops
 * the code from compiling.
 */
private fun logoOf(platform: SocialPlatform): @Composable () -> Unit = when (platform) {
    SocialPlatform.INSTAGRAM -> FollowAdminPopupSingletons.instagramLogo
    SocialPlatform.YOUTUBE -> FollowAdminPopupSingletons.youtubeLogo
    SocialPlatform.FACEBOOK -> FollowAdminPopupSingletons.facebookLogo
    SocialPlatform.TIKTOK -> FollowAdminPopupSingletons.tiktokLogo
}

@Composable
fun FollowAdminPopupCard(config: SocialPopupConfig, onClose: () -> Unit, closeIcon: @Composable () -> Unit) {
    // Read once per composition and captured by the row click handlers below.
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("follow_admin_popup"),
        shape = RoundedCornerShape(20.dp),
        color = oledSurfaceElevated,
        border = BorderStroke(1.dp, oledBorder)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(config.title, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                    if (config.subtitle.isNotBlank()) Text(config.subtitle, style = MaterialTheme.typography.bodySmall.copy(color = textMuted))
                }
                // The close icon is supplied by the caller. The test tags on this card, its close
                // button and each row (for example "follow_link_YOUTUBE") are the names UI tests
                // look up, so renaming them breaks those lookups.
                IconButton(onClick = onClose, modifier = Modifier.testTag("follow_admin_close"), content = closeIcon)
            }
            // A tap on a row fires an ACTION_VIEW intent for the parsed URL; the system picks the
            // app that handles it.
            config.activeLinks().forEach { link ->
                Surface(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) },
                    modifier = Modifier.fillMaxWidth().testTag("follow_link_${link.platform.name}"),
                    shape = RoundedCornerShape(14.dp),
                    color = oledSurface,
                    border = BorderStroke(1.dp, oledBorder)
                ) {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // logoOf returns a composable, and the trailing () draws it in this row.
                        logoOf(link.platform)()
                        Text(link.platform.label, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}

// The dialog closes by itself after displaySeconds, or earlier by its close button.
@Composable
fun FollowAdminPopup(config: SocialPopupConfig, onDismiss: () -> Unit) {
    // The timer is keyed on config, so a new config starts it over; displaySeconds 8 waits 8000
    // ms. Zero or a negative value dismisses at once, because delay returns immediately for it.
    LaunchedEffect(config) {
        delay(config.displaySeconds * 1000L)
        onDismiss()
    }
    // Tapping outside or pressing back calls onDismiss through onDismissRequest, the same callback
    // the timer and the close button use.
    Dialog(onDismissRequest = onDismiss) { FollowAdminPopupCard(config, onDismiss, FollowAdminPopupSingletons.closePopupIcon) }
}

// Shows the popup once a launch: when the loaded config may show (enabled, with a link), it is
// marked shown and stays up until it closes.
@Composable
fun LaunchFollowAdminPopup(config: SocialPopupConfig, pending: Boolean, onShown: () -> Unit) {
    // The shown config lives in its own state, so the popup stays up after pending turns false
    // once onShown has run.
    var showing by remember { mutableStateOf<SocialPopupConfig?>(null) }
    // Keyed on pending alone, so the check runs each time pending changes and reads the config of
    // that composition.
    LaunchedEffect(pending) {
        // hasAnyLink is checked as well as enabled, so an enabled popup with no links never opens.
        if (pending && config.enabled && config.hasAnyLink) {
            showing = config
            // onShown is called in the same step that sets showing, so the caller learns at once
            // that the popup opened.
            onShown()
        }
    }
    // Closing by the timer, the button or an outside tap clears showing and removes the dialog;
    // pending must change again before it can show again.
    showing?.let { FollowAdminPopup(it) { showing = null } }
}
