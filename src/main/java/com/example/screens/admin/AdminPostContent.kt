/*
 * Renders one community post as an admin card: an author header with tag badge and edit and delete
 * buttons, then an optional title, description, photo and poll preview. The composable keeps no
 * state of its own; it only writes into MutableState holders supplied by its caller. Edit copies
 * every field of the post into the shared form holders, and delete only records the post in
 * pendingDelete. Code that reads those holders decides what happens afterwards, so the caller must
 * pass the same instances its form and confirmation logic observe.
 */
package com.example.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.screens.CommunityPollCard
import com.example.screens.CommunityTagBadge
import com.example.ui.theme.OledSurfaceElevated
import com.example.ui.theme.SubtleMuted
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.widgets.YellowFlixDevAuthorHeader

/**
 * Every MutableState parameter here is only written, never read, so the card's appearance depends
 * solely on post and currentUser.
 */
@Composable
private fun AdminPostContent(
    post: CommunityPostItem,
    currentUser: AuthUser?,
    editingPost: MutableState<CommunityPostItem?>,
    title: MutableState<String>,
    description: MutableState<String>,
    imageUrl: MutableState<String>,
    selectedTag: MutableState<String>,
    pinned: MutableState<Boolean>,
    includePoll: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    pollOptions: MutableState<List<String>>,
    validationError: MutableState<String?>,
    pendingDelete: MutableState<CommunityPostItem?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight of 1 gives the header all leftover width, so the badge and the two 34dp
            // buttons keep their size at the right edge.
            YellowFlixDevAuthorHeader(
                authorName = post.authorName,
                authorAvatarUrl = post.authorAvatarUrl,
                authorRole = post.authorRole,
                createdAt = post.createdAt,
                pinned = post.pinned,
                modifier = Modifier.weight(1f),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                CommunityTagBadge(tag = post.tag)
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = remember(post) {
                        {
                            // Marking editingPost and then filling each holder makes the form open
                            // prefilled with this post's values.
                            editingPost.value = post
                            title.value = post.title
                            description.value = post.description
                            imageUrl.value = post.imageUrl
                            selectedTag.value = post.tag
                            pinned.value = post.pinned
                            includePoll.value = post.hasPoll
                            // A post without a poll leaves the question empty rather than null.
                            pollQuestion.value = post.poll?.question.orEmpty()
                            // Options are copied only when the poll has at least two. Otherwise
                            // the form starts with two blank entries, so a poll whose options are
                            // just "Yes" opens as ["", ""].
                            pollOptions.value = if (post.poll != null && post.poll.options.size >= 2) {
                                post.poll.options
                            } else {
                                listOf("", "")
                            }
                            // Clears any message left from an earlier edit, so a freshly opened
                            // form shows no error.
                            validationError.value = null
                        }
                    },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(Icons.Outlined.Edit, contentDescription = "Edit post", tint = SubtleMuted)
                }
                IconButton(
                    onClick = remember(post) { { pendingDelete.value = post } },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete post", tint = SubtleMuted)
                }
            }
        }

        // Blank titles are skipped entirely, and longer titles are cut to two lines with an
        // ellipsis.
        if (post.title.isNotBlank()) {
            Text(
                text = post.title,
                style = MaterialTheme.typography.titleMedium.copy(color = TextPrimary, fontWeight = FontWeight.Bold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (post.description.isNotBlank()) {
            // When there is no title, the description leads the card, so it takes the primary text
            // colour instead of the muted one.
            Text(
                text = post.description,
                style = MaterialTheme.typography.bodySmall.copy(color = if (post.title.isBlank()) TextPrimary else TextMuted),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (post.imageUrl.isNotBlank()) {
            AsyncImage(
                model = post.imageUrl,
                contentDescription = post.title.ifBlank { "Community post photo" },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(OledSurfaceElevated),
                contentScale = ContentScale.Crop,
            )
        }

        // When no user is signed in, an empty uid is passed, and the unkeyed remember keeps one
        // no-op lambda across recompositions.
        if (post.hasPoll) {
            // Admin preview: the poll is shown read-only, so option taps do nothing
            CommunityPollCard(
                post,
                currentUser?.uid.orEmpty(),
                true,
                remember {
                    { _ -> }
                },
            )
        }
    }
}
