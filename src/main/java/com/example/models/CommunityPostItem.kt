/*
 * Holds a community post with likes, comments and an optional poll, and derives comment totals,
 * vote counts and per-option voter lists from them.
 */
package com.example.models

data class CommunityPostItem(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val tag: String = "Update",
    val authorUid: String = "",
    val authorName: String = "Yellow Flix",
    val authorAvatarUrl: String = "",
    val authorRole: UserRole = UserRole.OWNER,
    val pinned: Boolean = false,
    val createdAt: Long = 0L,
    val likedByUids: Set<String> = emptySet(),
    val comments: List<CommunityCommentItem> = emptyList(),
    val pollQuestion: String = "",
    val pollOptions: List<String> = emptyList(),
    val pollVotes: Map<String, CommunityPollVote> = emptyMap(),
) {
    /**
     * Adds each comment's replies list size to the comment count, e.g. two comments with 3 and 1
     * replies give 6.
     */
    val totalCommentsAndReplies: Int
        get() = comments.size + comments.sumOf { it.replies.size }

    /**
     * A poll needs at least two options; a question alone is not enough.
     */
    val hasPoll: Boolean
        get() = pollOptions.size >= 2

    /**
     * Votes whose index lies outside the options, such as the default -1, are not counted.
     */
    val totalPollVotes: Int
        get() = pollVotes.values.count { it.optionIndex in pollOptions.indices }

    fun voteCountForOption(index: Int): Int =
        pollVotes.values.count { it.optionIndex == index }

    /**
     * Newest votes come first.
     */
    fun votersForOption(index: Int): List<CommunityPollVote> =
        pollVotes.values
            .filter { it.optionIndex == index }
            .sortedByDescending { it.votedAt }
}
