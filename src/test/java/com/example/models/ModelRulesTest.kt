/*
 * Unit tests of the model rules: role permissions and parsing, the verification code format, the
 * signup email check, movie badges and subtitles, direct-room ids, and poll and comment counts.
 * Each test feeds fixed values and compares exact results.
 */
package com.example.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    @Test
    fun rolesRankAndPermissions() {
        // STAFF may use developer mode but not manage taxonomy. A manager can change a STAFF role
        // but not another manager. OWNER_WIFE shows publicly as Verified Team, and as Wife only to
        // an owner.
        assertTrue(UserRole.STAFF.canUseDeveloperMode)
        assertFalse(UserRole.USER.canUseDeveloperMode)
        assertFalse(UserRole.STAFF.canManageTaxonomy)
        assertTrue(UserRole.MANAGER.canManageSignups)
        assertFalse(UserRole.MANAGER.canManageManagers)
        assertTrue(UserRole.OWNER_WIFE.canManageManagers)
        assertFalse(UserRole.OWNER_WIFE.canManageOwnerWife)
        assertTrue(UserRole.MANAGER.canModifyRole(UserRole.STAFF))
        assertFalse(UserRole.MANAGER.canModifyRole(UserRole.MANAGER))
        assertFalse(UserRole.STAFF.canModifyRole(UserRole.USER))
        assertFalse(UserRole.OWNER.canModifyRole(UserRole.OWNER))
        assertEquals("Verified Team", UserRole.OWNER_WIFE.publicDisplayLabel())
        assertEquals("Wife", UserRole.OWNER_WIFE.publicDisplayLabel(viewerIsOwner = true))
    }

    @Test
    fun roleFromRawText() {
        // The role text admin maps to OWNER, and so does the address given second, trimmed and
        // compared case-insensitively, even when the first value is user. Unknown text and null
        // give USER.
        assertEquals(UserRole.OWNER, UserRole.fromRaw("user", " Owner@Mail.Example "))
        assertEquals(UserRole.OWNER, UserRole.fromRaw("admin"))
        assertEquals(UserRole.OWNER_WIFE, UserRole.fromRaw(" Wife "))
        assertEquals(UserRole.MANAGER, UserRole.fromRaw("MANAGER"))
        assertEquals(UserRole.USER, UserRole.fromRaw("superuser"))
        assertEquals(UserRole.USER, UserRole.fromRaw(null))
    }

    @Test
    fun verificationCodes() {
        val code = StreamDefaults.generateVerificationCode()
        // A code is five capitals, a dash, two capitals and SANG. Validation ignores surrounding
        // spaces and case. Extraction finds the code inside text, but not when another letter
        // directly precedes it.
        assertTrue(Regex("[A-Z]{5}-[A-Z]{2}SANG").matches(code))
        assertTrue(StreamDefaults.isValidVerificationCode(" ${code.lowercase()} "))
        assertFalse(StreamDefaults.isValidVerificationCode("ABCDE-FGHANG"))
        assertEquals("ABCDE-FGSANG", StreamDefaults.extractVerificationCode("my code is abcde-fgsang, thanks"))
        assertNull(StreamDefaults.extractVerificationCode("XABCDE-FGSANG"))
    }

    @Test
    fun signupEmailCheck() {
        // Case and surrounding spaces are ignored, gmail and outlook pass, and yahoo fails. A
        // leading dot or two consecutive dots in the local part fail.
        assertTrue(StreamDefaults.isAllowedSignupEmail(" Jane.Doe@Gmail.com "))
        assertTrue(StreamDefaults.isAllowedSignupEmail("a@outlook.com"))
        assertFalse(StreamDefaults.isAllowedSignupEmail("jane@yahoo.com"))
        assertFalse(StreamDefaults.isAllowedSignupEmail("jane..doe@gmail.com"))
        assertFalse(StreamDefaults.isAllowedSignupEmail(".jane@gmail.com"))
    }

    @Test
    fun movieBadgeAndSubtitle() {
        val movie = MovieItem(year = "2021", duration = "2h")
        // A movie with no badge text shows HD, and its subtitle is year • duration. When both
        // parts are blank, the subtitle falls back to the badge, HD.
        assertEquals("HD", movie.displayBadge)
        assertEquals("2021 • 2h", movie.subtitleMetadata)
        assertEquals("HD", movie.copy(year = " ", duration = "").subtitleMetadata)
        assertEquals("4K", movie.copy(badgeText = " 4K ").displayBadge)
        val series = MovieItem(type = MediaType.SERIES, year = "2020")
        // A series with no episodes shows S01. Episodes 1-4 of season 2 give S02 EP04. Episodes in
        // seasons 3 and 1 give the range S01-S03, whatever the list order.
        assertEquals("S01", series.displayBadge)
        val oneSeason = series.copy(episodes = (1..4).map { EpisodeItem(season = 2, episode = it) })
        assertEquals("S02 EP04", oneSeason.displayBadge)
        assertEquals("2020 • S02 EP04", oneSeason.subtitleMetadata)
        val twoSeasons = series.copy(episodes = listOf(EpisodeItem(season = 3, episode = 1), EpisodeItem(season = 1, episode = 1)))
        assertEquals("S01-S03", twoSeasons.displayBadge)
    }

    @Test
    fun directRoomIds() {
        // The id is the same whichever member comes first, and the dot becomes an underscore (b.x
        // to b_x). otherMemberUid returns the stored form b_x, and returns an empty string for the
        // default group.
        val id = StaffGroupRoom.directRoomId("b.x", "a")
        assertEquals("dm_a__b_x", id)
        assertEquals(id, StaffGroupRoom.directRoomId("a", "b.x"))
        assertTrue(StaffGroupRoom.isMemberOfDirectRoom(id, "b.x"))
        assertFalse(StaffGroupRoom.isMemberOfDirectRoom(id, "c"))
        assertEquals("b_x", StaffGroupRoom.otherMemberUid(id, "a"))
        assertEquals("", StaffGroupRoom.otherMemberUid(StaffGroupRoom.DEFAULT_GROUP_ID, "a"))
    }

    @Test
    fun pollVoteCountsAndVoters() {
        val post = CommunityPostItem(
            pollOptions = listOf("Yes", "No"),
            pollVotes = mapOf(
                "u1" to CommunityPollVote("u1", "Ann", 0, votedAt = 10),
                "u2" to CommunityPollVote("u2", "Ben", 0, votedAt = 30),
                "u3" to CommunityPollVote("u3", "Cy", 1, votedAt = 20),
                "u4" to CommunityPollVote("u4", "Dee", 5, votedAt = 40),
            ),
            comments = listOf(CommunityCommentItem(replies = listOf(CommunityReplyItem(), CommunityReplyItem())), CommunityCommentItem()),
        )
        // Two options make a poll. u4's vote for option 5 does not count, so the total is 3.
        // Option 0's voters come newest votedAt first: Ben at 30, then Ann at 10. Two comments
        // plus two replies give 4.
        assertTrue(post.hasPoll)
        assertFalse(post.copy(pollOptions = listOf("Only")).hasPoll)
        assertEquals(3, post.totalPollVotes)
        assertEquals(2, post.voteCountForOption(0))
        assertEquals(listOf("Ben", "Ann"), post.votersForOption(0).map { it.voterName })
        assertEquals(4, post.totalCommentsAndReplies)
    }
}
