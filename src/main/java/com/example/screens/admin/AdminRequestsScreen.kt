/*
 * Shows an admin list of movie requests that can be filtered by status, where each request can be
 * deleted, switched between pending and added, or given a saved reply. AdminRequestsScreen holds
 * only the filter choice; the request list and the isSaving flag come from the caller. The
 * caller's callbacks get the request id, the target status and the reply text. Each card keeps its
 * own draft reply, and both update actions send that draft along with a status. This means the
 * screen changes data only through onUpdateRequest and onDeleteRequest.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.models.MovieRequestItem
import com.example.models.RequestStatus
import com.example.ui.theme.amberAccent
import com.example.ui.theme.errorRed
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusGreenSoft
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.widgets.RequestStatusBadge
import com.example.widgets.StreamTextField
import com.example.widgets.formatRelativeTimestamp

@Composable
fun AdminRequestsScreen(
    requests: List<MovieRequestItem>,
    isSaving: Boolean,
    onUpdateRequest: (String, RequestStatus, String) -> Unit,
    onDeleteRequest: (String) -> Unit
) {
    // A null filter means "All". Because this uses remember rather than saved state, the choice
    // resets to All whenever this composable leaves the composition.
    var statusFilter by remember { mutableStateOf<RequestStatus?>(null) }

    // The filtered list is rebuilt only when the requests list or the filter changes. For example,
    // with 5 requests of which 2 are PENDING, choosing Pending gives a 2-item list, and going back
    // to All returns the original list instance without copying it.
    val filtered = remember(requests, statusFilter) {
        if (statusFilter == null) requests else requests.filter { it.status == statusFilter }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(oledBackground),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The fixed "header" key keeps the title and chips as one stable item, so they don't move
        // or recompose as rows are added or removed below them.
        item(key = "header") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "User Requests Manager",
                    style = MaterialTheme.typography.headlineSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold)
                )

                // Filter Chips
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // All chip counts come from the full requests list, not the filtered one, so
                    // the numbers stay the same whichever chip is selected. With 5 requests, 2
                    // pending and 3 added, the labels read All (5), Pending (2), Added (3). A
                    // request with any other status is counted only under All.
                    FilterChipButton(
                        label = "All (${requests.size})",
                        selected = statusFilter == null,
                        onClick = { statusFilter = null }
                    )
                    FilterChipButton(
                        label = "Pending (${requests.count { it.status == RequestStatus.PENDING }})",
                        selected = statusFilter == RequestStatus.PENDING,
                        onClick = { statusFilter = RequestStatus.PENDING }
                    )
                    FilterChipButton(
                        label = "Added (${requests.count { it.status == RequestStatus.ADDED }})",
                        selected = statusFilter == RequestStatus.ADDED,
                        onClick = { statusFilter = RequestStatus.ADDED }
                    )
                }
            }
        }

        // This empty state appears both when no requests exist at all and when the chosen status
        // matches none of them.
        if (filtered.isEmpty()) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No requests found matching this filter.",
                        style = MaterialTheme.typography.bodyMedium.copy(color = textMuted)
                    )
                }
            }
        } else {
            // LazyColumn keys must be unique within the list. A request with a blank id falls back
            // to its creation time joined with its message hash, so two blank-id requests need
            // different createdAt or message values. Stable keys keep each card's draft reply
            // attached to the right request when the list changes.
            items(filtered, key = { it.id.ifBlank { "${it.createdAt}_${it.message.hashCode()}" } }) { req ->
                AdminRequestCard(
                    request = req,
                    isSaving = isSaving,
                    onUpdate = { status, reply -> onUpdateRequest(req.id, status, reply) },
                    onDelete = { onDeleteRequest(req.id) }
                )
            }
        }

        // Adds 80dp of empty scroll space after the last row, so the final card can scroll up past
        // the bottom edge.
        item {
            Spacer(modifier = Modifier.height(80.dp))
        }
    }
}

/**
 * Draws a pill-shaped filter toggle. When selected it has an amber fill, no border and dark text.
 * When not selected it has a surface fill with a thin border and light text. The clip comes before
 * clickable so the press ripple stays inside the rounded shape.
 */
@Composable
private fun FilterChipButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) amberAccent else oledSurface,
        border = if (selected) null else BorderStroke(1.dp, oledBorder)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(
                color = if (selected) oledBackground else textPrimary,
                fontWeight = FontWeight.Bold
            ),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
        )
    }
}

/**
 * Shows one request with its sender, age, status badge, message and a reply editor. It also has a
 * delete button, a toggle that flips the status, and a save button that keeps the current status.
 * Every update sends the card's current draft reply.
 */
@Composable
private fun AdminRequestCard(
    request: MovieRequestItem,
    isSaving: Boolean,
    onUpdate: (RequestStatus, String) -> Unit,
    onDelete: () -> Unit
) {
    // The draft starts from the stored adminReply. It is thrown away and reloaded when the request
    // id or the stored reply changes, for example after a save returns a new adminReply. Any edit
    // that would make the text longer than 600 characters is ignored. However, an initial stored
    // reply longer than that is still shown unchanged.
    var replyText by remember(request.id, request.adminReply) {
        mutableStateOf(request.adminReply)
    }

    // One flag decides the toggle's direction and its colors, icon and label.
    val isAdded = request.status == RequestStatus.ADDED

    // The test tag includes the request id, so tests can find a specific card. Cards with blank
    // ids all share the same tag.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_request_card_${request.id}"),
        shape = RoundedCornerShape(16.dp),
        color = oledSurface,
        border = BorderStroke(1.dp, oledBorder)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Viewer Header Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The weight makes this column take the leftover width, which keeps the badge and
                // delete button pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // A blank or whitespace-only name is shown as "Anonymous Viewer".
                    Text(
                        text = request.name.ifBlank { "Anonymous Viewer" },
                        style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold)
                    )
                    Text(
                        text = formatRelativeTimestamp(request.createdAt),
                        style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    RequestStatusBadge(request.status)
                    // Delete calls the callback at once with no confirmation step. Unlike the two
                    // update actions, it stays enabled while isSaving is true.
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Delete,
                            contentDescription = "Delete Request",
                            tint = errorRed.copy(alpha = 0.9f),
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }

            // Viewer Message Body
            Text(
                text = request.message,
                style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary)
            )

            // Admin Reply Text Editor
            StreamTextField(
                value = replyText,
                onValueChange = {
                    if (it.length <= 600) replyText = it
                },
                label = "Admin Reply",
                placeholder = "e.g., Added in 4K Hindi & English! Enjoy watching.",
                minLines = 2,
                maxLines = 3,
                singleLine = false
            )

            // Toggle Buttons Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Quick Toggle Button
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !isSaving) {
                            // The toggle always moves between exactly two states. ADDED goes to
                            // PENDING, and anything else, including a status other than these two,
                            // goes to ADDED.
                            val nextStatus = if (isAdded) RequestStatus.PENDING else RequestStatus.ADDED
                            // The current draft reply is sent along with the new status, so
                            // unsaved reply edits are stored together with the status change.
                            onUpdate(nextStatus, replyText)
                        },
                    shape = RoundedCornerShape(10.dp),
                    color = if (isAdded) oledSurfaceElevated else statusGreenSoft,
                    border = BorderStroke(1.dp, if (isAdded) oledBorder else statusGreen.copy(alpha = 0.5f))
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon and label describe the status the button will set, not the
                        // current one. An hourglass means the click will return the request to
                        // pending.
                        Icon(
                            imageVector = if (isAdded) Icons.Rounded.HourglassEmpty else Icons.Rounded.CheckCircle,
                            contentDescription = null,
                            tint = if (isAdded) textMuted else statusGreen,
                            modifier = Modifier.size(16.dp)
                        )
                        // This fixed gap separates the icon from the label inside the centered
                        // row.
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = if (isAdded) "Mark Pending" else "Mark Added",
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = if (isAdded) textPrimary else statusGreen,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }

                // Update Save Button
                Button(
                    onClick = { onUpdate(request.status, replyText) },
                    modifier = Modifier.weight(1f),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = amberAccent,
                        contentColor = oledBackground
                    )
                ) {
                    // Save sends the request's existing status back unchanged, so only the reply
                    // text is updated. Like the toggle, it is disabled while isSaving is true.
                    Text(
                        text = "Save Reply",
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
    }
}
