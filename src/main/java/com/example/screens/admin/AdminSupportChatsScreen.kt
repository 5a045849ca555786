/*
 * Renders the admin inbox, which puts pending signup-code verification tickets and direct support
 * chat threads into one scrolling list. Everything comes from a StreamUiState snapshot and a set
 * of callbacks. AdminSupportChatsScreen calls onRefresh in a loop, narrows the signup tickets to
 * the pending ones the admin may manage, and then shows a spinner, an empty message or the list.
 * Each pending ticket becomes an AdminInboxSignupChatCard and each thread an
 * AdminSupportThreadCard; the cards hold no state of their own and turn taps into callback calls
 * that carry the ticket code or chat id. The unread flags on the models drive the highlighted
 * colors, borders, dots and labels on both kinds of card.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.models.SupportChatThread
import com.example.screens.SignupStatusBadge
import com.example.ui.theme.AmberAccent
import com.example.ui.theme.AmberAccentSoft
import com.example.ui.theme.OledBackground
import com.example.ui.theme.OledBorder
import com.example.ui.theme.OledSurface
import com.example.ui.theme.OledSurfaceElevated
import com.example.ui.theme.StatusGreen
import com.example.ui.theme.StatusGreenSoft
import com.example.ui.theme.StatusRed
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.viewmodel.StreamUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Admin UI for viewing and replying to direct user support chats.
 */
@Composable
fun AdminSupportChatsScreen(
    uiState: StreamUiState,
    onRefresh: () -> Unit,
    onOpenChat: (String) -> Unit,
    onDeleteChat: (String) -> Unit,
    onOpenSignupChat: (String) -> Unit = {},
    onUpdateSignupStatus: (String, SignupRequestStatus) -> Unit = { _, _ -> },
) {
    // Poll for new chats every 3 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // The loop runs inside the LaunchedEffect coroutine, so it ends when the screen leaves
        // composition: delay is a suspension point where cancellation takes effect. Because the
        // effect is keyed on Unit, it starts once and recomposition does not restart it. onRefresh
        // fires at once and then after each 3000 ms pause.
        while (true) {
            onRefresh()
            delay(3000L)
        }
    }

    // Copied into locals so the two values can serve as remember keys for the filtered list below.
    val signupRequests = uiState.signupRequests
    val canManageSignups = uiState.canManageSignups
    // The filter runs again only when the ticket list or the permission flag changes, so the
    // recompositions each poll causes reuse the same list. Without the permission the result is
    // empty, which hides the whole signup section and its header.
    val pendingSignups = remember(signupRequests, canManageSignups) {
        // Only tickets whose status is PENDING are kept; a ticket marked APPROVED or REJECTED is
        // left out of this list.
        if (uiState.canManageSignups) signupRequests.filter { it.status == SignupRequestStatus.PENDING }
        else emptyList()
    }

    // The header row always sits at the top; the when below fills the rest of the column with one
    // of three bodies.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OledBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the title column all the width the fixed 44dp refresh button
            // leaves.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Direct User Chats",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                )
                Text(
                    "Live messages sent from the user chat box",
                    style = MaterialTheme.typography.bodySmall.copy(color = TextMuted)
                )
            }

            // A manual refresh calls the same callback as the poll loop; it does not reset or skip
            // the loop's 3-second timer.
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.size(44.dp).testTag("admin_refresh_support_chats"),
            ) {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = "Refresh chats",
                    tint = TextPrimary,
                )
            }
        }

        when {
            // The spinner shows only while loading and when there is nothing to show. Once any
            // thread or pending ticket exists, later polls keep the list on screen even while
            // isSupportChatsLoading is true, so the view does not flash back to a spinner every 3
            // seconds.
            uiState.isSupportChatsLoading && uiState.supportChatThreads.isEmpty() && pendingSignups.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AmberAccent)
                }
            }

            // Reached when nothing is loading and both sources are empty. An admin without signup
            // permission and with zero threads lands here even if pending tickets exist, because
            // pendingSignups is empty for them.
            uiState.supportChatThreads.isEmpty() && pendingSignups.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is decorative, so contentDescription is null and accessibility
                    // services skip it.
                    Icon(
                        Icons.AutoMirrored.Rounded.Chat,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = AmberAccent,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "No User Messages Yet",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = TextPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "When any user sends a signup verification code or direct chat message, it will appear right here for live reply.",
                        style = MaterialTheme.typography.bodySmall.copy(color = TextMuted)
                    )
                }
            }

            else -> {
                // Items appear in a fixed order: the signup section first, then the direct chats,
                // then a trailing spacer.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("admin_support_chats_list"),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (pendingSignups.isNotEmpty()) {
                        // Compose requires item keys to be unique within one LazyColumn. The fixed
                        // header keys and the signup_ prefix on ticket codes keep these items
                        // apart from one another.
                        item(key = "signup_chats_header") {
                            Row(
                                modifier = Modifier.padding(top = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    Icons.Rounded.VerifiedUser,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = AmberAccent,
                                )
                                // The count is the size of the filtered list: with five tickets of
                                // which two are pending, the header reads (2).
                                Text(
                                    "Signup Code Verification Chats (${pendingSignups.size})",
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        color = AmberAccent,
                                        fontWeight = FontWeight.Bold,
                                    )
                                )
                            }
                        }
                        // Keying by code keeps each card's identity when a poll reorders the
                        // tickets. isSaving is passed as false, so Approve and Reject stay enabled
                        // in this list. Each button sends the ticket code with a fixed target
                        // status.
                        items(pendingSignups, key = { "signup_${it.code}" }) { ticket ->
                            AdminInboxSignupChatCard(
                                ticket = ticket,
                                isSaving = false,
                                onOpenChat = { onOpenSignupChat(ticket.code) },
                                onApprove = { onUpdateSignupStatus(ticket.code, SignupRequestStatus.APPROVED) },
                                onReject = { onUpdateSignupStatus(ticket.code, SignupRequestStatus.REJECTED) },
                            )
                        }
                    }

                    if (uiState.supportChatThreads.isNotEmpty()) {
                        // The direct-chats header appears only when a signup section sits above
                        // it; with threads alone, the list starts straight with the thread cards.
                        if (pendingSignups.isNotEmpty()) {
                            item(key = "direct_chats_header") {
                                Text(
                                    "Direct Support Chats (${uiState.supportChatThreads.size})",
                                    modifier = Modifier.padding(top = 6.dp),
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        color = TextMuted,
                                        fontWeight = FontWeight.Bold,
                                    )
                                )
                            }
                        }
                        // Keyed by chatId, so every thread in supportChatThreads needs its own
                        // chatId. Open and delete both pass that id to the screen's callbacks.
                        items(uiState.supportChatThreads, key = { it.chatId }) { thread ->
                            AdminSupportThreadCard(
                                thread = thread,
                                onOpenChat = { onOpenChat(thread.chatId) },
                                onDelete = { onDeleteChat(thread.chatId) },
                            )
                        }
                    }

                    // This unkeyed trailing item only adds bottom room after the last card.
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}

/**
 * Card for one pending signup ticket. Tapping the surface or the Open Chat button calls
 * onOpenChat, and Approve and Reject call their own callbacks; those two are disabled only while
 * isSaving is true. An unread ticket gets a tinted background, a thicker full-strength amber
 * border, a leading dot and bolder white text. The title is the fixed text Unknown, with the
 * ticket code shown beneath it.
 */
@Composable
private fun AdminInboxSignupChatCard(
    ticket: SignupRequestTicket,
    isSaving: Boolean,
    onOpenChat: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // lastOrNull returns null for a ticket with no messages, and the preview below then falls back
    // to a fixed sentence built from the code.
    val lastMsg = ticket.messages.lastOrNull()
    val isUnread = ticket.hasUnreadForAdmin
    // clip comes before clickable so the touch ripple stays inside the rounded 16dp corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onOpenChat),
        shape = RoundedCornerShape(16.dp),
        color = if (isUnread) Color(0xFF1A1E2B) else OledSurface,
        border = BorderStroke(
            if (isUnread) 1.5.dp else 1.dp,
            if (isUnread) AmberAccent else AmberAccent.copy(alpha = 0.4f),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed person-off icon in a 38dp circle stands in for an avatar, since a signup
                // ticket shows no user image here.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(OledSurfaceElevated)
                        .border(1.dp, AmberAccent.copy(alpha = 0.6f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.PersonOff, contentDescription = null, modifier = Modifier.size(19.dp), tint = AmberAccent)
                }

                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 9dp amber dot appears only for unread tickets and sits before the
                        // title text.
                        if (isUnread) {
                            Box(
                                Modifier
                                    .size(9.dp)
                                    .clip(CircleShape)
                                    .background(AmberAccent)
                            )
                        }
                        Text(
                            "Unknown",
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = if (isUnread) Color.White else TextPrimary,
                                fontWeight = if (isUnread) FontWeight.ExtraBold else FontWeight.SemiBold,
                            )
                        )
                        // The status badge is drawn by the shared SignupStatusBadge, so its look
                        // follows that function, not this card.
                        SignupStatusBadge(ticket.status)
                        
                        if (isUnread) {
                            Surface(shape = RoundedCornerShape(999.dp), color = AmberAccent) {
                            }
                        }
                    }
                    // A monospace font keeps the code's characters evenly spaced so they are easy
                    // to read back.
                    Text(
                        "Code: ${ticket.code}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = AmberAccent,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                    )
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = if (isUnread) Color(0xFF10131C) else OledBackground,
                border = BorderStroke(1.dp, if (isUnread) AmberAccent.copy(alpha = 0.45f) else OledBorder),
            ) {
                // The preview shows the last message, cut to two lines with an ellipsis; a long
                // message never makes the card taller than two lines of text.
                Text(
                    lastMsg?.text ?: "Verification code ${ticket.code} waiting for Admin chat & approval.",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = if (isUnread) Color.White else TextMuted,
                        fontWeight = if (isUnread) FontWeight.Bold else FontWeight.Normal,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Open Chat takes all leftover width through weight(1f), while Approve and Reject
                // only take the width of their content.
                Button(
                    onClick = onOpenChat,
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmberAccent, contentColor = OledBackground),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    Icon(Icons.AutoMirrored.Rounded.Chat, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Open Chat",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold)
                    )
                }

                // Sends APPROVED for this ticket through the screen's onUpdateSignupStatus.
                Button(
                    onClick = onApprove,
                    modifier = Modifier.height(40.dp),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StatusGreen, contentColor = Color(0xFF052E16)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Approve", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                }

                // Sends REJECTED; the outlined red style sets it apart from the filled Approve
                // button.
                OutlinedButton(
                    onClick = onReject,
                    modifier = Modifier.height(40.dp),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = StatusRed),
                    border = BorderStroke(1.dp, StatusRed.copy(alpha = 0.65f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    Icon(Icons.Rounded.Cancel, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Reject", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                }
            }
        }
    }
}

/**
 * Card for one direct support thread. It shows an avatar or initial, the user's name with a status
 * pill, a subtitle of email and time, a two-line preview, a delete icon and a reply button.
 * Tapping the surface or the button calls onOpenChat, and the trash icon calls onDelete. The
 * unread flag switches the colors, borders, dot and labels in the same way as the signup card.
 */
@Composable
private fun AdminSupportThreadCard(
    thread: SupportChatThread,
    onOpenChat: () -> Unit,
    onDelete: () -> Unit,
) {
    // Formatting runs again only when updatedAt changes. A value of zero or less gives an empty
    // string, which the subtitle then skips. Other values are read as epoch milliseconds and
    // formatted in a US locale as month abbreviation, day and 12-hour time with AM or PM, in the
    // device's default time zone.
    val timeText = remember(thread.updatedAt) {
        if (thread.updatedAt <= 0L) "" else {
            SimpleDateFormat("MMM dd, hh:mm a", Locale.US).format(Date(thread.updatedAt))
        }
    }
    // Read once and used by most of the styling choices below.
    val isUnread = thread.hasUnreadForAdmin

    // The test tag holds the chatId, so UI tests can find the card for one particular thread.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onOpenChat)
            .testTag("support_thread_card_${thread.chatId}"),
        shape = RoundedCornerShape(16.dp),
        color = if (isUnread) Color(0xFF1A1E2B) else OledSurface,
        border = BorderStroke(
            if (isUnread) 1.5.dp else 1.dp,
            if (isUnread) AmberAccent else OledBorder,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Loads the avatar with Coil when the URL is not blank; a blank URL falls back
                    // to an initial drawn in a tinted circle.
                    if (thread.userAvatarUrl.isNotBlank()) {
                        AsyncImage(
                            model = thread.userAvatarUrl,
                            contentDescription = "${thread.userName} avatar",
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .border(
                                    1.5.dp,
                                    if (isUnread) AmberAccent else AmberAccent.copy(alpha = 0.45f),
                                    CircleShape,
                                ),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(AmberAccentSoft)
                                .border(
                                    1.5.dp,
                                    if (isUnread) AmberAccent else AmberAccent.copy(alpha = 0.45f),
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Shows the name's first character in upper case, so a name starting
                            // with a lowercase m shows M; an empty name gives the fallback U.
                            Text(
                                thread.userName.firstOrNull()?.uppercase() ?: "U",
                                style = MaterialTheme.typography.titleSmall.copy(
                                    color = AmberAccent,
                                    fontWeight = FontWeight.Bold,
                                )
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Same unread dot as on the signup card, placed before the name.
                            if (isUnread) {
                                Box(
                                    modifier = Modifier
                                        .size(9.dp)
                                        .clip(CircleShape)
                                        .background(AmberAccent)
                                )
                            }
                            // maxLines 1 with an ellipsis keeps a long name on one line next to
                            // the pill.
                            Text(
                                thread.userName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleSmall.copy(
                                    color = if (isUnread) Color.White else TextPrimary,
                                    fontWeight = if (isUnread) FontWeight.ExtraBold else FontWeight.SemiBold,
                                )
                            )
                            // An unread thread gets a filled amber pill with no border; otherwise
                            // a soft green pill with a faint green border.
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = if (isUnread) AmberAccent else StatusGreenSoft,
                                border = if (isUnread) null else BorderStroke(1.dp, StatusGreen.copy(alpha = 0.5f)),
                            ) {
                                // Unread wins over everything else. Otherwise the pill reads
                                // Replied when the admin sent the last message, and Seen when the
                                // user did.
                                Text(
                                    if (isUnread) "Unread" else if (thread.lastSenderIsAdmin) "Replied" else "Seen",
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = if (isUnread) OledBackground else StatusGreen,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                )
                            }
                        }
                        // Joins whichever of email and time are not blank with a bullet. With an
                        // email and an empty timeText it shows only the email; with both it shows
                        // email • time. When both are blank the joined string is empty, so ifBlank
                        // shows the message count instead, for example 4 messages.
                        Text(
                            listOfNotNull(
                                thread.userEmail.takeIf { it.isNotBlank() },
                                timeText.takeIf { it.isNotBlank() },
                            ).joinToString(" • ").ifBlank { "${thread.messages.size} messages" },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isUnread) AmberAccent else TextMuted,
                                fontWeight = if (isUnread) FontWeight.SemiBold else FontWeight.Normal
                            )
                        )
                    }
                }

                // A single tap calls onDelete; this card shows no confirmation step before the
                // callback runs.
                IconButton(onClick = onDelete, modifier = Modifier.size(38.dp)) {
                    Icon(Icons.Rounded.Delete, contentDescription = null, tint = StatusRed, modifier = Modifier.size(18.dp))
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = if (isUnread) Color(0xFF10131C) else OledBackground,
                border = BorderStroke(1.dp, if (isUnread) AmberAccent.copy(alpha = 0.45f) else OledBorder),
            ) {
                // A blank last-message text is replaced by a prompt to open the thread.
                Text(
                    thread.lastMessageText.ifBlank { "Tap to view messages" },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = if (isUnread) Color.White else TextMuted,
                        fontWeight = if (isUnread) FontWeight.Bold else FontWeight.Normal,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // A second, larger tap target for the same onOpenChat. Its test tag also holds the
            // chatId.
            Button(
                onClick = onOpenChat,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .testTag("admin_reply_chat_${thread.chatId}"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AmberAccent, contentColor = OledBackground),
                contentPadding = PaddingValues(vertical = 10.dp),
            ) {
                Icon(Icons.AutoMirrored.Rounded.Chat, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The label reads hasUnreadForAdmin directly, which is the same value as isUnread:
                // Reply Now when unread, Open Chat otherwise.
                Text(if (thread.hasUnreadForAdmin) "Reply Now" else "Open Chat", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}
