/*
 * Building blocks of the community feed and the admin pages: the post card, the author header of a
 * post, the round profile photo of a team member and the small stat card. They draw on the dark
 * OLED palette with the amber accent and keep no state of their own.
 */
package com.example.widgets

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.models.UserRole
import com.example.screens.CommunityPollCard
import com.example.screens.CommunityTagBadge
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * One post: author header, tag, title, description, photo and poll, then the caller's footer.
 * currentAvatarUrlForAuthor, when not blank, replaces the photo stored on the post. In admin mode
 * a member of the community team gets pin, edit and delete buttons, and the poll shows its results.
 */
@Composable
fun CommunityPostCard(
    post: CommunityPostItem,
    currentUser: AuthUser?,
    userRole: UserRole,
    currentAvatarUrlForAuthor: String,
    isAdminMode: Boolean,
    onVote: (Int) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onTogglePin: () -> Unit,
    footer: @Composable ColumnScope.() -> Unit = {}
) {
    // The border is the only frame-level sign of a pinned post: amber at half opacity when
    // post.pinned is true, the plain border colour otherwise.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = oledSurfaceElevated,
        border = BorderStroke(1.dp, if (post.pinned) amberAccent.copy(alpha = 0.5f) else oledBorder)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header takes weight 1, so the tag badge and any admin buttons are measured at
            // their own width first and the author block gets what remains of the row.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The avatar URL falls back to the one saved on the post only when
                // currentAvatarUrlForAuthor is blank: "" gives post.authorAvatarUrl, while a
                // non-blank current URL wins even if the post holds a different one.
                YellowFlixDevAuthorHeader(
                    authorName = post.authorName,
                    authorAvatarUrl = currentAvatarUrlForAuthor.ifBlank { post.authorAvatarUrl },
                    authorRole = post.authorRole,
                    createdAt = post.createdAt,
                    pinned = post.pinned,
                    modifier = Modifier.weight(1f)
                )
                CommunityTagBadge(tag = post.tag)
                // Both conditions must hold. Admin mode alone does not show the buttons to a role
                // without canManageCommunity, and such a role sees none of them outside admin
                // mode.
                if (isAdminMode && userRole.canManageCommunity) {
                    // One button toggles the pin and the caller decides the new state; the icon's
                    // description and tint follow post.pinned as it is passed in.
                    IconButton(onClick = onTogglePin, modifier = Modifier.size(34.dp)) {
                        Icon(
                            Icons.Rounded.PushPin,
                            contentDescription = if (post.pinned) "Unpin post" else "Pin post",
                            tint = if (post.pinned) amberAccent else textMuted
                        )
                    }
                    IconButton(onClick = onEdit, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Edit post", tint = textMuted)
                    }
                    // Delete calls onDelete at once; no confirmation is asked here.
                    IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Delete post", tint = textMuted)
                    }
                }
            }
            // A blank title, description or image is skipped on its own, so a post with only a
            // poll shows just the header, the poll and the footer.
            if (post.title.isNotBlank()) {
                Text(post.title, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
            }
            if (post.description.isNotBlank()) {
                // Without a title the description becomes the main text and takes the primary
                // colour; under a title it is muted as secondary text.
                Text(post.description, style = MaterialTheme.typography.bodyMedium.copy(color = if (post.title.isBlank()) textPrimary else textMuted))
            }
            if (post.imageUrl.isNotBlank()) {
                // The photo is cropped to 16:9 at full width. Clip comes before background, so the
                // backdrop shown while the photo loads also has rounded corners. The title is the
                // accessibility text, or a fixed phrase when the title is blank.
                AsyncImage(
                    model = post.imageUrl,
                    contentDescription = post.title.ifBlank { "Community post photo" },
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(oledBackground)
                )
            }
            if (post.hasPoll) {
                // A signed-out viewer is passed an empty user id rather than null.
                CommunityPollCard(post, currentUser?.uid.orEmpty(), isAdminMode, onVote)
            }
            // The footer runs inside the same column, so it sits after the poll with the same 10
            // dp spacing.
            footer()
        }
    }
}

// Author line of a post: photo, name with the team badge, then the pin mark and the relative time.
@Composable
fun YellowFlixDevAuthorHeader(
    authorName: String,
    authorAvatarUrl: String,
    authorRole: UserRole,
    createdAt: Long,
    pinned: Boolean,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The size 36 is in dp. The ring colour comes from the author's role, not the viewer's.
        TeamProfileAvatar(authorAvatarUrl, authorRole, 36, "Author photo")
        Column {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the
                // badge stays visible. A short name keeps its natural width instead of pushing the
                // badge to the far end.
                Text(
                    authorName,
                    style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // The badge and the amber avatar ring use the same check, canUseDeveloperMode, so
                // they appear together.
                if (authorRole.canUseDeveloperMode) YellowFlixDevBadge(userRole = authorRole)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (pinned) Icon(Icons.Rounded.PushPin, contentDescription = "Pinned", tint = amberAccent, modifier = Modifier.size(12.dp))
                // createdAt is handed to formatRelativeTimestamp as it is.
                Text(formatRelativeTimestamp(createdAt), style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
            }
        }
    }
}

// Round profile photo, ringed in amber for the team; a person icon stands in when there is none.
@Composable
fun TeamProfileAvatar(avatarUrl: String, userRole: UserRole, size: Int, contentDescription: String) {
    // Both branches share one modifier, so the placeholder and the loaded photo get the same size,
    // circle clip, backdrop and ring. The border uses the same CircleShape, so the ring follows
    // the circle.
    val modifier = Modifier
        .size(size.dp)
        .clip(CircleShape)
        .background(oledSurfaceElevated)
        .border(1.dp, if (userRole.canUseDeveloperMode) amberAccent else oledBorder, CircleShape)
    if (avatarUrl.isBlank()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            // The placeholder icon is 60 percent of the avatar: for size 36 it is 21.6 dp.
            Icon(Icons.Rounded.Person, contentDescription = contentDescription, tint = textMuted, modifier = Modifier.size((size * 0.6f).dp))
        }
    } else {
        // Any non-blank string goes to the image loader; nothing here checks that it is a URL.
        AsyncImage(model = avatarUrl, contentDescription = contentDescription, contentScale = ContentScale.Crop, modifier = modifier)
    }
}

// Small card with an icon, a figure and its label.
@Composable
fun StreamStatCard(modifier: Modifier, label: String, value: String, icon: ImageVector) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = oledBackground, border = BorderStroke(1.dp, oledBorder)) {
        // Contents are centred horizontally; the card's width comes from the caller's modifier.
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The icon has no accessibility text because the value and label carry the meaning.
            Icon(icon, contentDescription = null, tint = amberAccent, modifier = Modifier.size(18.dp))
            Text(value, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
            // The label is kept to one line; the value has no line limit.
            Text(label, style = MaterialTheme.typography.labelSmall.copy(color = textMuted), maxLines = 1)
        }
    }
}
