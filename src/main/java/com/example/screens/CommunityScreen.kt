/*
 * The users' community feed on the community route, and the pieces it shares with the admin pages:
 * the tag badge and the poll card of a post. The feed keeps only the drafts of comments and
 * replies; every change goes to the caller's callbacks and comes back through uiState.
 */
package com.example.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.models.UserRole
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
import com.example.viewmodel.StreamUiState
import com.example.widgets.CommunityPostCard
import com.example.widgets.ContentShimmerList
import com.example.widgets.EliteEmptyStateCard
import com.example.widgets.StatusPill
import com.example.widgets.StreamTextField
import com.example.widgets.TopSyncProgressBar
import com.example.widgets.YellowFlixDevAuthorHeader

// A post's tag: releases and fixes in green, maintenance in red, the others in amber.
@Composable
fun CommunityTagBadge(tag: String) {
    // A blank tag shows as "Update", which takes the amber branch below.
    val label = tag.ifBlank { "Update" }
    // Matching is exact, so "bug fix" in lower case is amber, not green.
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
    // Null when the viewer has no vote, so no row is ticked.
    val myChoice = post.pollVotes[uid]?.optionIndex
    // The shares and the footer use the post's own total; it is not summed here from the
    // per-option counts.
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
            // Rows follow the option order. The index is what onVote receives, and it is also the
            // key for looking up the counts and voters.
            post.pollOptions.forEachIndexed { index, option ->
                val chosen = myChoice == index
                val count = post.voteCountForOption(index)
                // Tapping any row votes, including the row already chosen, which calls onVote
                // again with the same index; the caller decides what a repeat does. The clip comes
                // before clickable so the ripple keeps to the rounded shape.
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
                            // The tick shows on the viewer's choice whether or not results are
                            // shown.
                            if (chosen) Icon(Icons.Rounded.CheckCircle, contentDescription = "Your vote", tint = amberAccent, modifier = Modifier.size(16.dp))
                            if (showResults) {
                                // Shares use integer division and truncate: with 3 votes, 1 reads
                                // 33% and 2 reads 66%, so the shares can add up to less than 100.
                                // The check for a total of 0 avoids dividing by zero.
                                Text(
                                    "$count · ${if (total > 0) count * 100 / total else 0}%",
                                    style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                                )
                            }
                        }
                        if (showResults) {
                            // The bar uses the exact fraction instead, so 1 vote of 3 fills a
                            // third; with no votes it stays empty.
                            LinearProgressIndicator(
                                progress = { if (total > 0) count / total.toFloat() else 0f },
                                modifier = Modifier.fillMaxWidth(),
                                color = amberAccent,
                                trackColor = oledBackground
                            )
                            // Voter names are joined with a comma and a space; no voters gives an
                            // empty string, and then no line is drawn.
                            val voters = post.votersForOption(index).joinToString { it.voterName }
                            if (voters.isNotEmpty()) Text(voters, style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
                        }
                    }
                }
            }
            // Only exactly one vote is singular; zero reads "0 votes".
            Text(if (total == 1) "1 vote" else "$total votes", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
        }
    }
}

/**
 * Pinned posts lead, then the newest. A signed-in user likes, comments, replies, votes and deletes
 * a comment of their own; a guest reads and is offered sign-in. The posts are refreshed on entry,
 * and onMarkSeen runs whenever a newer post is on screen.
 */
@Composable
fun CommunityScreen(
    uiState: StreamUiState,
    onRefresh: () -> Unit,
    onMarkSeen: () -> Unit,
    onToggleLike: (CommunityPostItem) -> Unit,
    onAddComment: (postId: String, text: String) -> Unit,
    onAddReply: (postId: String, commentId: String, text: String) -> Unit,
    onDeleteComment: (postId: String, commentId: String) -> Unit,
    onVote: (postId: String, optionIndex: Int) -> Unit,
    onSignIn: () -> Unit,
    onBack: () -> Unit
) {
    // Sorted again on each recomposition: pinned posts first, because true sorts above false when
    // descending, then newest createdAt within each group. A pinned post from 100 comes before an
    // unpinned one from 500.
    val posts = uiState.communityPosts.sortedWith(
        compareByDescending<CommunityPostItem> { it.pinned }.thenByDescending { it.createdAt }
    )
    // The newest creation time across all posts, whatever the pin order; 0 when there are no
    // posts.
    val newestTs = posts.maxOfOrNull { it.createdAt } ?: 0L
    // Runs once when the screen enters composition; the refresh button calls onRefresh again.
    LaunchedEffect(Unit) { onRefresh() }
    // Keyed on the newest time, so it reruns whenever that value changes, as on the first load or
    // when a new post arrives. It is skipped while the feed is empty.
    LaunchedEffect(newestTs) { if (newestTs > 0L) onMarkSeen() }
    // System back goes through the same onBack as the arrow.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            Column(modifier = Modifier.fillMaxWidth().background(oledBackground).statusBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("community_back_button")) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                    Text(
                        "Community",
                        style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold),
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onRefresh) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Refresh", tint = amberAccent)
                    }
                }
                // A thin bar under the title while the feed refreshes, separate from the
                // first-load shimmer below.
                TopSyncProgressBar(visible = uiState.isCommunityRefreshing)
            }
        },
        containerColor = oledBackground,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Guests get the sign-in prompt as the first item, above the posts.
            if (uiState.currentUser == null) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Sign in to like, comment and vote.",
                            style = MaterialTheme.typography.bodySmall.copy(color = textMuted),
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = onSignIn) { Text("Sign in", color = amberAccent) }
                    }
                }
            }
            // With no posts, the shimmer shows while loading and the empty card shows after; once
            // posts exist, neither is drawn.
            if (posts.isEmpty()) {
                item {
                    if (uiState.isCommunityLoading) {
                        ContentShimmerList(count = 3)
                    } else {
                        EliteEmptyStateCard(
                            title = "No community posts yet",
                            subtitle = "Updates, polls and news from the team will show up here.",
                            icon = Icons.Rounded.Forum
                        )
                    }
                }
            }
            // Keyed by post id, so a post's remembered discussion state moves with it when the
            // order changes, for example on pinning. LazyColumn requires these ids to be unique
            // within the list.
            items(posts, key = { it.id }) { post ->
                CommunityPostCard(
                    post = post,
                    currentUser = uiState.currentUser,
                    userRole = uiState.userRole,
                    currentAvatarUrlForAuthor = "",
                    isAdminMode = false,
                    onVote = { index -> onVote(post.id, index) },
                    onEdit = {},
                    onDelete = {},
                    onTogglePin = {}
                ) {
                    // The discussion is the card's trailing content. The card's edit, delete and
                    // pin handlers above do nothing on this screen.
                    PostDiscussion(post, uiState.currentUser, onToggleLike, onAddComment, onAddReply, onDeleteComment)
                }
            }
        }
    }
}

// Likes and comments under a post; the comments open on a tap of their count.
@Composable
private fun PostDiscussion(
    post: CommunityPostItem,
    me: AuthUser?,
    onToggleLike: (CommunityPostItem) -> Unit,
    onAddComment: (postId: String, text: String) -> Unit,
    onAddReply: (postId: String, commentId: String, text: String) -> Unit,
    onDeleteComment: (postId: String, commentId: String) -> Unit
) {
    // Keyed by post id, so a different post never inherits another post's open comments.
    var showComments by remember(post.id) { mutableStateOf(false) }
    // The id of the one comment whose reply field is open, or null; at most one reply field is
    // open per post.
    var replyTo by remember(post.id) { mutableStateOf<String?>(null) }
    // Guests never count as liking, and their like button below is disabled.
    val liked = me != null && me.uid in post.likedByUids
    // The like count is the number of uids in likedByUids.
    val likes = post.likedByUids.size
    // Comments and replies are counted together, from the post's own total.
    val comments = post.totalCommentsAndReplies
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The whole post goes to the caller, which decides whether this tap is a like or an
        // unlike.
        TextButton(onClick = { onToggleLike(post) }, enabled = me != null, modifier = Modifier.testTag("community_like_${post.id}")) {
            Icon(
                if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = if (liked) "Unlike" else "Like",
                tint = if (liked) statusRed else textMuted,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            // Only exactly one like is singular.
            Text(if (likes == 1) "1 like" else "$likes likes", color = textMuted)
        }
        // The comments toggle works for guests too, so they can read the discussion.
        TextButton(onClick = { showComments = !showComments }, modifier = Modifier.testTag("community_comments_${post.id}")) {
            Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null, tint = textMuted, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(if (comments == 1) "1 comment" else "$comments comments", color = textMuted)
        }
    }
    // Nothing further is drawn while the comments are closed, the new-comment field included.
    if (!showComments) return
    post.comments.forEach { comment ->
        CommentEntry(comment.authorName, comment.authorAvatarUrl, comment.authorRole, comment.createdAt, comment.text)
        Row(modifier = Modifier.padding(start = 46.dp)) {
            if (me != null) {
                // Tapping Reply on the comment whose field is open closes that field; tapping it
                // on another comment moves the field there.
                TextButton(onClick = { replyTo = if (replyTo == comment.id) null else comment.id }, modifier = Modifier.testTag("community_reply_${comment.id}")) {
                    Text("Reply", color = amberAccent)
                }
            }
            // Delete shows only on the viewer's own comments, matched by uid; replies get no
            // delete button.
            if (me != null && me.uid == comment.uid) {
                TextButton(onClick = { onDeleteComment(post.id, comment.id) }, modifier = Modifier.testTag("community_delete_comment_${comment.id}")) {
                    Icon(Icons.Outlined.Delete, contentDescription = null, tint = textMuted, modifier = Modifier.size(16.dp))
                    Text("Delete", color = textMuted)
                }
            }
        }
        Column(modifier = Modifier.padding(start = 46.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            comment.replies.forEach { reply ->
                CommentEntry(reply.authorName, reply.authorAvatarUrl, reply.authorRole, reply.createdAt, reply.text)
            }
            // The reply field comes after the comment's replies, and sending also closes it by
            // clearing replyTo.
            if (replyTo == comment.id) {
                DraftField("Write a reply", "community_reply_input") { text ->
                    onAddReply(post.id, comment.id, text)
                    replyTo = null
                }
            }
        }
    }
    // The new-comment field sits after all comments and shows for signed-in users only; unlike a
    // reply field, it stays open after sending.
    if (me != null) {
        DraftField("Write a comment", "community_comment_input") { text -> onAddComment(post.id, text) }
    }
}

/**
 * Shared by comments and replies. The text is indented 46dp, the same as the action and reply rows
 * above.
 */
@Composable
private fun CommentEntry(authorName: String, avatarUrl: String, role: UserRole, createdAt: Long, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        YellowFlixDevAuthorHeader(authorName, avatarUrl, role, createdAt, pinned = false)
        Text(text, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary), modifier = Modifier.padding(start = 46.dp))
    }
}

// A one-line draft with a send button; the draft clears once sent.
@Composable
private fun DraftField(label: String, tag: String, onSend: (String) -> Unit) {
    // Each field keeps its own draft, which is lost when the field leaves composition, for example
    // when its reply is closed or the comments are hidden.
    var draft by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An edit that would pass 500 characters is dropped whole: pasting into a 490-character
        // draft text that would make it 510 leaves the draft unchanged rather than cutting it to
        // 500.
        StreamTextField(
            value = draft,
            onValueChange = { if (it.length <= 500) draft = it },
            label = label,
            modifier = Modifier.weight(1f).testTag(tag)
        )
        // The draft is trimmed before sending, so "  hi  " sends "hi". The button is disabled
        // while the draft is blank, so onSend never gets an empty text.
        IconButton(
            onClick = {
                onSend(draft.trim())
                draft = ""
            },
            enabled = draft.isNotBlank(),
            modifier = Modifier.testTag("${tag}_send")
        ) {
            Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Send", tint = amberAccent)
        }
    }
}
