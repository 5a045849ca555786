/*
 * Renders the admin list of signup verification tickets from a StreamUiState and hands every admin
 * action to callbacks from the caller, never changing tickets itself. AdminSignupRequestsScreen
 * polls onRefresh while it is shown, filters tickets by a local Pending/All tab index, and then
 * shows a loading, empty or list layout. Each list row is an AdminSignupTicketCard. The card gets
 * only plain lambdas already bound to its ticket id, so the screen decides which status each
 * button sends and the card decides which buttons appear for each status. Whether a card's Approve
 * and Reject buttons are disabled comes from matching uiState.savingId against that
 * ticket's code.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.models.SignupChatMessage
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.screens.SignupStatusBadge
import com.example.ui.theme.AmberAccent
import com.example.ui.theme.AmberAccentSoft
import com.example.ui.theme.OledBackground
import com.example.ui.theme.OledBorder
import com.example.ui.theme.OledSurface
import com.example.ui.theme.OledSurfaceElevated
import com.example.ui.theme.StatusGreen
import com.example.ui.theme.StatusRed
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.viewmodel.StreamUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * ADMIN SIGNUP VERIFICATION REQUESTS SCREEN
 *
 * Lists signup verification tickets, each with its verification code. Admin can
 * open a chat thread with any of them, approve / reject access, or delete the ticket.
 */
@Composable
fun AdminSignupRequestsScreen(
    uiState: StreamUiState,
    onRefresh: () -> Unit,
    onOpenChat: (String) -> Unit,
    onUpdateStatus: (String, SignupRequestStatus) -> Unit,
    onDeleteTicket: (String) -> Unit
) {
    // Local UI state that survives recomposition but not leaving the composition. It only selects
    // which tickets are shown and never reaches the callbacks. It starts at 0, so the Pending tab
    // is the first view.
    var filterIndex by remember { mutableIntStateOf(0) } // 0 = Pending, 1 = All

    // Poll for new requests every 3 seconds
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the screen enters composition and is
        // cancelled when it leaves, which also cancels the suspended delay, so polling stops with
        // the screen. The first refresh fires at once, then one every 3 seconds. onRefresh is a
        // plain call, so the loop does not wait for any work it starts before the next delay
        // begins.
        while (true) {
            onRefresh()
            delay(3_000)
        }
    }

    // Recomputed only when the ticket list or the tab index changes. Tab 0 keeps only PENDING
    // tickets in their original order, and tab 1 shows the list unchanged. Example: tickets with
    // statuses PENDING, APPROVED, PENDING give two cards on tab 0 and three on tab 1.
    val displayTickets = remember(uiState.signupRequests, filterIndex) {
        if (filterIndex == 0) uiState.signupRequests.filter { it.status == SignupRequestStatus.PENDING }
        else uiState.signupRequests
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OledBackground)
    ) {
        // The title column takes all remaining width through weight, so the refresh button stays
        // at the right edge however long the text is.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Signup Verification Requests",
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    "Chat with Unknown users & approve only after verification",
                    style = MaterialTheme.typography.bodySmall.copy(color = TextMuted)
                )
            }
            // Manual refresh calls the same callback the poll uses, so it adds one extra load
            // between ticks.
            IconButton(
                onClick = onRefresh,
                modifier = Modifier
                    .size(44.dp)
                    .testTag("admin_refresh_signups_button")
            ) {
                Icon(Icons.Rounded.Refresh, null, tint = TextMuted, modifier = Modifier.size(22.dp))
            }
        }

        // Filter tabs
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(OledSurface)
                .border(1.dp, OledBorder, RoundedCornerShape(12.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each pair is a tab index and its label, and weight(1f) on each Box splits the row
            // width evenly. The Pending count is read from uiState.pendingSignupsCount rather than
            // counted from the list, while All uses the list size, so the two numbers come from
            // separate state fields. Tapping a tab writes filterIndex, which recomputes
            // displayTickets.
            listOf(0 to "Pending (${uiState.pendingSignupsCount})", 1 to "All (${uiState.signupRequests.size})").forEach { (idx, label) ->
                val selected = filterIndex == idx
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (selected) AmberAccent else Color.Transparent)
                        .clickable { filterIndex = idx },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = if (selected) OledBackground else TextMuted,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }

        // Loading takes priority over content. While the flag is set, the spinner replaces the
        // list even if tickets are already present.
        if (uiState.isSignupRequestsLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AmberAccent)
            }
        } else if (displayTickets.isEmpty()) {
            // Empty state for the current tab. Its heading depends on filterIndex, so the Pending
            // tab can be empty while the All tab still has tickets.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(Icons.Rounded.VerifiedUser, null, tint = AmberAccent, modifier = Modifier.size(44.dp))
                Spacer(Modifier.height(10.dp))
                Text(
                    if (filterIndex == 0) "No Pending Signups" else "No Signup Requests Yet",
                    style = MaterialTheme.typography.titleMedium.copy(color = TextPrimary, fontWeight = FontWeight.Bold)
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "When a new user taps Sign Up, their random SANG verification code and live chat will appear here.",
                    style = MaterialTheme.typography.bodySmall.copy(color = TextMuted)
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("admin_signup_requests_list"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cards are keyed by ticket code, so codes must be unique within displayTickets,
                // because LazyColumn rejects duplicate keys. isSaving is true when the saving
                // marker equals the bare code or either prefixed form. For code "42", that means "42",
                // "signup_open_42" or "signup_update_42". Each callback closes over this ticket's
                // code, so the card never handles codes or statuses.
                items(displayTickets, key = { it.code }) { ticket ->
                    AdminSignupTicketCard(
                        ticket = ticket,
                        isSaving = uiState.savingId == ticket.code ||
                            uiState.savingId == "signup_open_${ticket.code}" ||
                            uiState.savingId == "signup_update_${ticket.code}",
                        onOpenChat = { onOpenChat(ticket.code) },
                        onApprove = { onUpdateStatus(ticket.code, SignupRequestStatus.APPROVED) },
                        onReject = { onUpdateStatus(ticket.code, SignupRequestStatus.REJECTED) },
                        onDelete = { onDeleteTicket(ticket.code) }
                    )
                }
                // The trailing spacer adds room below the last card, beyond the list's content
                // padding.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Draws one ticket: a header with the status badge, code and last-update time, a tappable preview
 * of the last message, and action buttons that depend on the ticket's status. All actions go to
 * the given lambdas. isSaving disables only Approve and Reject, while Chat, the preview and Delete
 * stay enabled.
 */
@Composable
private fun AdminSignupTicketCard(
    ticket: SignupRequestTicket,
    isSaving: Boolean,
    onOpenChat: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onDelete: () -> Unit
) {
    // The preview uses the list's last element. An empty message list gives null, which selects
    // the placeholder text below.
    val lastMsg: SignupChatMessage? = ticket.messages.lastOrNull()
    val timeStr = remember(ticket.updatedAt) {
        // Formatted once per updatedAt value, read as epoch milliseconds in the device's default
        // time zone. Locale.US fixes the month abbreviations and the AM/PM marker. A value of zero
        // or less yields an empty string, which hides the time next to the code.
        if (ticket.updatedAt > 0) SimpleDateFormat("MMM dd, hh:mm a", Locale.US).format(Date(ticket.updatedAt)) else ""
    }

    // Pending tickets get a semi-transparent amber outline, so they stand out from handled ones on
    // the All tab. Other statuses use the plain border colour.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("signup_ticket_card_${ticket.code}"),
        shape = RoundedCornerShape(16.dp),
        color = OledSurface,
        border = BorderStroke(
            1.dp,
            if (ticket.status == SignupRequestStatus.PENDING) AmberAccent.copy(alpha = 0.45f) else OledBorder
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The weight lets this block shrink before the delete button does, so the button
                // keeps its 38dp slot at the right.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(OledSurfaceElevated)
                            .border(1.dp, AmberAccent.copy(alpha = 0.55f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Rounded.PersonOff, null, tint = AmberAccent, modifier = Modifier.size(20.dp))
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                "Unknown",
                                style = MaterialTheme.typography.titleSmall.copy(color = TextPrimary, fontWeight = FontWeight.Bold)
                            )
                            SignupStatusBadge(ticket.status)
                        }
                        Spacer(Modifier.height(2.dp))
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The code sits on a soft amber chip in monospace. It is the same
                            // value used as the list key and in this card's test tags.
                            Surface(shape = RoundedCornerShape(6.dp), color = AmberAccentSoft) {
                                Text(
                                    ticket.code,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = AmberAccent,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                )
                            }
                            // isNotBlank covers the empty string produced when updatedAt is zero
                            // or negative.
                            if (timeStr.isNotBlank()) {
                                Text(
                                    timeStr,
                                    style = MaterialTheme.typography.labelSmall.copy(color = TextMuted)
                                )
                            }
                        }
                    }
                }
                // Delete ignores isSaving, so it can be tapped while a status update for this
                // ticket is marked as saving.
                IconButton(onClick = onDelete, modifier = Modifier.size(38.dp)) {
                    Icon(Icons.Rounded.DeleteOutline, null, tint = TextMuted, modifier = Modifier.size(18.dp))
                }
            }

            // Last message preview
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onOpenChat),
                shape = RoundedCornerShape(10.dp),
                color = OledBackground,
                border = BorderStroke(1.dp, OledBorder)
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)) {
                    // Admin messages are labelled with their senderName and all others with the
                    // fixed label Unknown. Long text is cut to two lines with an ellipsis.
                    Text(
                        text = if (lastMsg != null) {
                            "${if (lastMsg.isFromAdmin) lastMsg.senderName else "Unknown"}: ${lastMsg.text}"
                        } else {
                            "No messages yet — tap Open Chat to start verifying."
                        },
                        style = MaterialTheme.typography.bodySmall.copy(color = TextPrimary),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(3.dp))
                    // The count is the whole thread, with messages from both sides.
                    Text(
                        "${ticket.messages.size} message(s) • Tap to chat in real time",
                        style = MaterialTheme.typography.labelSmall.copy(color = TextMuted)
                    )
                }
            }

            // The buttons depend on status. PENDING shows Chat, Approve and Reject. REJECTED shows
            // Chat and Approve, so a rejected ticket can still be approved. APPROVED shows only
            // Chat.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chat calls the same onOpenChat as tapping the preview and is never disabled.
                Button(
                    onClick = onOpenChat,
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .testTag("admin_open_chat_${ticket.code}"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmberAccent, contentColor = OledBackground),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                ) {
                    Icon(Icons.Rounded.Chat, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("Chat", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                }
                // Approve is hidden once the ticket is approved, so approval cannot be sent again
                // from this card. It is disabled while the ticket is marked as saving, which stops
                // repeated taps from firing until the marker clears.
                if (ticket.status != SignupRequestStatus.APPROVED) {
                    Button(
                        onClick = onApprove,
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp)
                            .testTag("admin_approve_${ticket.code}"),
                        enabled = !isSaving,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = StatusGreen, contentColor = Color(0xFF052E16)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        Icon(Icons.Rounded.VerifiedUser, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(5.dp))
                        Text("Approve", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                }
                if (ticket.status == SignupRequestStatus.PENDING) {
                    // Reject has no weight, so it sizes to its content while Chat and Approve
                    // split the remaining width equally. It shows only for PENDING tickets and
                    // shares the isSaving disable rule with Approve.
                    OutlinedButton(
                        onClick = onReject,
                        modifier = Modifier
                            .height(42.dp)
                            .testTag("admin_reject_${ticket.code}"),
                        enabled = !isSaving,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = StatusRed),
                        border = BorderStroke(1.dp, StatusRed.copy(alpha = 0.6f)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        Icon(Icons.Rounded.Block, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(5.dp))
                        Text("Reject", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                }
            }
        }
    }
}
