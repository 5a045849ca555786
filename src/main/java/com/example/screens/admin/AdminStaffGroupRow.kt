/*
 * Draws one row of the staff room list, made of a leading marker followed by the group name. The
 * marker is a small dot while a live call is running; otherwise it is an icon chosen by the group
 * id. When the row is selected, the dot, icon and text all switch to the background colour.
 * Otherwise they use the green, amber and primary text colours.
 */
package com.example.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.models.StaffGroupRoom
import com.example.ui.theme.AmberAccent
import com.example.ui.theme.OledBackground
import com.example.ui.theme.StatusGreen
import com.example.ui.theme.TextPrimary

/**
 * The inputs are fixed at construction, so a changed call state or selection needs a new instance,
 * and invoke must run inside a composable context.
 */
internal class AdminStaffGroupRow(
    private val hasLiveCall: Boolean,
    private val selected: Boolean,
    private val group: StaffGroupRoom
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A live call takes priority over the icon, so a room with a call shows only the dot
            // and never its lock or groups icon.
            if (hasLiveCall) {
                // Live call indicator dot
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(if (selected) OledBackground else StatusGreen)
                )
            } else {
                // Only the id "main_staff_room" gets the lock icon, and every other id falls back
                // to the groups icon. The icon has no content description because the name beside
                // it already labels the row.
                Icon(
                    imageVector = when (group.id) {
                        "main_staff_room" -> Icons.Rounded.Lock
                        else -> Icons.Rounded.Groups
                    },
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (selected) OledBackground else AmberAccent
                )
            }
            // Long names are cut to one line with an ellipsis instead of wrapping, so every row
            // keeps the same height.
            Text(
                text = group.name,
                style = MaterialTheme.typography.labelMedium.copy(
                    color = if (selected) OledBackground else TextPrimary,
                    fontWeight = FontWeight.Bold
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
