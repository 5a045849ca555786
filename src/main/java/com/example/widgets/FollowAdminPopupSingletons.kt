/*
 * Holds prebuilt composable lambdas for the follow-admin popup: close icons, social platform logos
 * and a preview label. Because they are vals on an object, each lambda is created once, and every
 * caller gets the same instance on every recomposition.
 */
package com.example.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.textMuted

internal object FollowAdminPopupSingletons {
    /**
     * The positional arguments are image, accessibility label, modifier and tint, so this is the
     * muted close icon at a fixed 20dp.
     */
    val closePopupIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            "Close popup",
            Modifier.size(20.dp),
            textMuted
        )
    }
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Close", tint = textMuted)
    }
    /**
     * All four logos go through SocialBrandLogo at the same 24dp size and differ only in platform.
     */
    val instagramLogo: @Composable () -> Unit = {
        SocialBrandLogo(SocialPlatform.INSTAGRAM, 24.dp)
    }
    val youtubeLogo: @Composable () -> Unit = {
        SocialBrandLogo(SocialPlatform.YOUTUBE, 24.dp)
    }
    val facebookLogo: @Composable () -> Unit = {
        SocialBrandLogo(SocialPlatform.FACEBOOK, 24.dp)
    }
    val tiktokLogo: @Composable () -> Unit = {
        SocialBrandLogo(SocialPlatform.TIKTOK, 24.dp)
    }
    /**
     * The RowScope receiver means this runs inside a row slot, such as a button's content. The
     * icon has a null description because the Preview text already labels it.
     */
    val previewContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Visibility,
            null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text("Preview", fontWeight = FontWeight.Bold)
    }
}
