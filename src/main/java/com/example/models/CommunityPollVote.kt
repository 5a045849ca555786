/*
 * One voter's poll choice and time; default index -1 matches no option.
 */
package com.example.models

data class CommunityPollVote(
    val voterId: String = "",
    val voterName: String = "Guest",
    val optionIndex: Int = -1,
    val votedAt: Long = 0L,
)
