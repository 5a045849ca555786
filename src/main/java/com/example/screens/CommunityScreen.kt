/*
 * The community pieces that the feed and the admin pages share: the tag badge and the poll card
 * of a post.
 */
package com.example.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.models.CommunityPostItem
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusGreenSoft
import com.example.ui.theme.statusRed
import com.example.ui.theme.statusRedSoft
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.widgets.StatusPill

// A post's tag: releases and fixes in green, maintenance in red, the others in amber.
@Composable
fun CommunityTagBadge(tag: String) {
    val label = tag.ifBlank { "Update" }
    when (label) {
        "New Release", "Bug Fix" -> StatusPill(label, statusGreen, statusGreenSoft)
        "Maintenance" -> StatusPill(label, statusRed, statusRedSoft)
        else -> StatusPill(label, amberAccent, amberAccentSoft)
    }
}

/**
 * A post's poll: the question and one row per option, with the viewer's own choice ticked. A
 * viewer with a uid votes, or changes the vote, by tapping an option; a blank uid only reads.
 * showResults adds each option's votes, share and voters, which only the team sees.
 */
@Composable
fun CommunityPollCard(post: CommunityPostItem, uid: String, showResults: Boolean, onVote: (Int) -> Unit) {
    val myChoice = post.pollVotes[uid]?.optionIndex
    val total = post.totalPollVotes
    Surface(shape = RoundedCornerShape(12.dp), color = oledBackground, border = BorderStroke(1.dp, oledBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Rounded.Poll, contentDescription = null, tint = amberAccent, modifier = Modifier.size(18.dp))
                Text(
                    post.pollQuestion.ifBlank { "Community poll" },
                    style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold)
                )
            }
            post.pollOptions.forEachIndexed { index, option ->
                val chosen = myChoice == index
                val count = post.voteCountForOption(index)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = uid.isNotBlank()) { onVote(index) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (chosen) amberAccentSoft else oledSurfaceElevated,
                    border = BorderStroke(1.dp, if (chosen) amberAccent else oledBorder)
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(option, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary), modifier = Modifier.weight(1f))
                            if (chosen) Icon(Icons.Rounded.CheckCircle, contentDescription = "Your vote", tint = amberAccent, modifier = Modifier.size(16.dp))
                            if (showResults) {
                                Text(
                                    "$count · ${if (total > 0) count * 100 / total else 0}%",
                                    style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                                )
                            }
                        }
                        if (showResults) {
                            LinearProgressIndicator(
                                progress = { if (total > 0) count / total.toFloat() else 0f },
                                modifier = Modifier.fillMaxWidth(),
                                color = amberAccent,
                                trackColor = oledBackground
                            )
                            val voters = post.votersForOption(index).joinToString { it.voterName }
                            if (voters.isNotEmpty()) Text(voters, style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
                        }
                    }
                }
            }
            Text(if (total == 1) "1 vote" else "$total votes", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
        }
    }
}
