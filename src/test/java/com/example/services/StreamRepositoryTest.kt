/*
 * Integration tests of StreamRepository against local HTTP servers for the database, auth and
 * image upload. The servers start once in startStubs and are reached through system properties set
 * before any repository is built. One signed-up admin supplies the token passed to writes. Tests
 * write through the repository and read back through it, or straight from the database server with
 * node and putNode, and many delete what they made. Ids built from System.nanoTime keep chats and
 * calls apart on the shared server.
 */
package com.example.services

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.models.AuthUser
import com.example.models.CallType
import com.example.models.CommunityPostItem
import com.example.models.EpisodeItem
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.models.RequestStatus
import com.example.models.SignupRequestStatus
import com.example.models.SocialPopupConfig
import com.example.models.StaffGroupRoom
import com.example.models.StreamDefaults
import com.example.models.UserRole
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.baseUrl
import stubs.parseJson
import stubs.startAuthStub
import stubs.startImgBbStub
import stubs.startRtdbStub

/** Drives StreamRepository against the stand-ins of stubs/, started once for the class. */
@RunWith(RobolectricTestRunner::class)
class StreamRepositoryTest {
    companion object {
        private lateinit var rtdb: HttpServer
        private lateinit var auth: HttpServer
        private lateinit var imgBb: HttpServer
        private lateinit var admin: AuthUser

        @BeforeClass @JvmStatic
        fun startStubs() {
            rtdb = startRtdbStub(); auth = startAuthStub(); imgBb = startImgBbStub()
            // These properties are set before the first StreamRepository, which is built on the
            // next line.
            System.setProperty("app.database.url", rtdb.baseUrl)
            System.setProperty("app.auth.url", auth.baseUrl)
            System.setProperty("app.imgbb.url", imgBb.baseUrl + "/1/upload")
            // An ordinary signup whose idToken is used as the auth token for writes.
            admin = runBlocking { StreamRepository().signUp("Boss", "boss@gmail.com", "secret-1") }
        }

        @AfterClass @JvmStatic
        fun stopStubs() = listOf(rtdb, auth, imgBb).forEach { it.stop(0) }
    }

    private val repo = StreamRepository()
    /**
     * A getter, so each use reads the admin set up in startStubs.
     */
    private val token get() = admin.idToken

    /** Reads a node straight from the database stand-in. */
    private fun node(path: String): Any? = parseJson(URL("${rtdb.baseUrl}/$path.json").readText())

    /**
     * PUTs raw JSON over a node, so a test can store values the repository would not write, such
     * as an old heartbeat. Any status other than 200 fails the test.
     */
    private fun putNode(path: String, json: String) {
        val connection = URL("${rtdb.baseUrl}/$path.json").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun seriesKeepsSeasonAndEpisodeOrderAndIsDeleted() = runBlocking {
        val series = MovieItem(
            title = "Night Shift", type = MediaType.SERIES,
            episodes = listOf(EpisodeItem(2, 1, "S2E1"), EpisodeItem(1, 2, "S1E2"), EpisodeItem(1, 1, "S1E1"))
        )
        // Episodes saved out of order come back sorted by season, then episode. The title Night
        // Shift gives the slug night-shift.
        val id = repo.saveMovie(series, token)
        val saved = repo.fetchAll().movies.single { it.id == id }
        assertEquals("night-shift", saved.slug)
        assertEquals(listOf("S1E1", "S1E2", "S2E1"), saved.episodes.map { it.title })

        repo.deleteMovie(id, token)
        assertTrue(repo.fetchMovies().none { it.id == id })
    }

    @Test
    fun seedingAddsOnlyMissingCategoriesAndTags() = runBlocking {
        // home is added first, in lower case with an empty group. Seeding keeps it in place of the
        // first default and adds every other default, and the stored first category's group reads
        // Genre.
        repo.addCategory("home", "", 0, token)
        repo.seedDefaultCategories(repo.fetchCategories(), token)
        val categories = repo.fetchCategories()
        assertEquals(listOf("home") + StreamDefaults.DEFAULT_CATEGORIES.drop(1).map { it.name }, categories.map { it.name })
        assertEquals("Genre", categories.first().group)

        // ' 4k ' is stored trimmed as 4k, and seeding then skips 4K. Tags come back sorted by
        // name.
        val ownTag = repo.addTag(" 4k ", token)
        repo.seedDefaultTags(repo.fetchTags(), token)
        assertEquals((StreamDefaults.DEFAULT_TAGS - "4K" + "4k").sorted(), repo.fetchTags().map { it.name })

        repo.deleteCategory(categories.first().id, token)
        repo.deleteTag(ownTag, token)
        assertTrue(repo.fetchCategories().none { it.name == "home" } && repo.fetchTags().none { it.name == "4k" })
    }

    @Test
    fun publicRequestIsPostedAnsweredAndDeleted() = runBlocking {
        // A blank message is rejected. A blank name becomes Anonymous Viewer, and the message and
        // reply are trimmed.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.postRequest("Ann", "   ") } }
        val id = repo.postRequest("  ", " Dune Part Three ")
        repo.updateRequest(id, RequestStatus.ADDED, " Added tonight ", token)
        val request = repo.fetchRequests().single { it.id == id }
        assertEquals(listOf("Anonymous Viewer", "Dune Part Three", "Added tonight"), listOf(request.name, request.message, request.adminReply))
        assertEquals(RequestStatus.ADDED, request.status)

        repo.deleteRequest(id, token)
        assertTrue(repo.fetchRequests().none { it.id == id })
    }

    @Test
    fun communityPostTakesLikesCommentsRepliesAndOneVotePerVoter() = runBlocking {
        // The blank poll option is dropped. u2 likes, then unlikes; u1 votes 1, then 0, and only
        // the last vote stays.
        val id = repo.saveCommunityPost(CommunityPostItem(title = "Weekend pick", pollQuestion = "Which?", pollOptions = listOf("A", " ", "B")), token)
        repo.toggleCommunityLike(id, "u1", true, token)
        repo.toggleCommunityLike(id, "u2", true, token)
        repo.toggleCommunityLike(id, "u2", false, token)
        val commentId = repo.addCommunityComment(id, "u1", "Ann", "", UserRole.USER, " Great ", token)
        repo.addCommunityReply(id, commentId, admin.uid, "Boss", "", UserRole.MANAGER, "Thanks", token)
        repo.voteCommunityPoll(id, "u1", "Ann", 1, token)
        repo.voteCommunityPoll(id, "u1", "Ann", 0, token)

        val post = repo.fetchCommunityPosts().single { it.id == id }
        assertEquals(setOf("u1"), post.likedByUids)
        assertEquals(listOf("A", "B"), post.pollOptions)
        assertEquals(listOf(0), post.pollVotes.values.map { it.optionIndex })
        val comment = post.comments.single()
        assertEquals("Great", comment.text)
        // The reply keeps the role it was sent with, MANAGER, and the comment text is trimmed.
        assertEquals(listOf("Thanks" to UserRole.MANAGER), comment.replies.map { it.text to it.authorRole })

        repo.deleteCommunityPost(id, token)
        assertTrue(repo.fetchCommunityPosts().none { it.id == id })
    }

    @Test
    fun signUpAndSignInKeepTheStoredProfileAndRefreshReadsTheRole() = runBlocking {
        // The profile is stored under users/uid with the role as lowercase text.
        val user = repo.signUp("Cara", "cara@gmail.com", "pass-1234")
        val profile = node("users/${user.uid}") as Map<*, *>
        assertEquals(listOf("cara@gmail.com", "Cara", "user"), listOf(profile["email"], profile["displayName"], profile["role"]))

        repo.updateUserRole(user.uid, UserRole.STAFF, token)
        val signedIn = repo.signIn("cara@gmail.com", "pass-1234")
        assertEquals(UserRole.STAFF to user.uid, signedIn.role to signedIn.uid)
        assertEquals("staff", (node("users/${user.uid}") as Map<*, *>)["role"])
        // A wrong password surfaces as an IOException whose message is the auth error code.
        val refused = assertThrows(IOException::class.java) { runBlocking { repo.signIn("cara@gmail.com", "wrong") } }
        assertEquals("INVALID_PASSWORD", refused.message)

        repo.updateUserRole(user.uid, UserRole.MANAGER, token)
        // A refresh returns a new token and re-reads the role. With an unknown refresh token it
        // keeps the old token but still reads the current role.
        val refreshed = repo.refreshSessionAndRole(user)
        assertEquals(UserRole.MANAGER, refreshed.role)
        assertFalse(refreshed.idToken == user.idToken)
        val fallback = repo.refreshSessionAndRole(user.copy(refreshToken = "unknown"))
        assertEquals(user.idToken to UserRole.MANAGER, fallback.idToken to fallback.role)
    }

    @Test
    fun signupTicketTakesMessagesAndAStatusChangeWithItsNotice(): Unit = runBlocking {
        val code = StreamDefaults.generateVerificationCode()
        // The ticket stores the code trimmed and upper-cased.
        assertEquals(code, repo.createSignupTicket(" ${code.lowercase()} ").code)
        repo.sendSignupChatMessage(code, "Please let me in", isFromAdmin = false, senderName = "Dan")
        repo.updateSignupTicketStatus(code, SignupRequestStatus.APPROVED, "Boss", UserRole.MANAGER, "", token)

        val ticket = repo.fetchSignupTicket(code, token)!!
        assertEquals(SignupRequestStatus.APPROVED, ticket.status)
        // The user's message is stored with sender name Unknown even though Dan was passed. The
        // status change appends an admin notice from Boss with role MANAGER.
        assertEquals(listOf(false, true), ticket.messages.map { it.isFromAdmin })
        assertEquals(listOf("Unknown", "Boss"), ticket.messages.map { it.senderName })
        assertEquals(UserRole.MANAGER, ticket.messages.last().senderRole)
        assertTrue(repo.fetchAllSignupTickets(token).any { it.code == code })
        // A code not in the full format throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.fetchSignupTicket("ABCDE-FG", token) } }
    }

    @Test
    fun supportChatMessagesAreReactedToUnsentAndSeen() = runBlocking {
        // A nanoTime suffix keeps this thread apart from others on the shared server.
        val chatId = "guest_${System.nanoTime()}"
        val first = repo.sendSupportChatMessage(chatId, "Video won't load", isFromAdmin = false, senderName = "Eve",
            senderRole = UserRole.USER, senderAvatarUrl = "", userName = "Eve", userEmail = "eve@gmail.com", userAvatarUrl = "")
        val reply = repo.sendSupportChatMessage(chatId, "Try again", isFromAdmin = true, senderName = "Boss",
            senderRole = UserRole.MANAGER, senderAvatarUrl = "", userName = "", userEmail = "", userAvatarUrl = "", authToken = token)
        // The emoji is trimmed. Unsending blanks the text and sets isUnsent. With isAdmin false,
        // seenAt 42 lands in userLastSeenAt.
        repo.reactToSupportChatMessage(chatId, first, "admin", " 👍 ", token)
        repo.unsendSupportChatMessage(chatId, reply, "Boss", token)
        repo.markSupportChatSeen(chatId, isAdmin = false, seenAt = 42L)

        val thread = repo.fetchSupportChatThread(chatId)!!
        assertEquals(listOf("Eve", "eve@gmail.com"), listOf(thread.userName, thread.userEmail))
        assertEquals(mapOf("admin" to "👍"), thread.messages[0].reactions)
        assertEquals(listOf(true, ""), listOf(thread.messages[1].isUnsent, thread.messages[1].text))
        assertEquals(42L, thread.userLastSeenAt)
        assertTrue(repo.fetchAllSupportChatThreads(token).any { it.chatId == chatId })
    }

    @Test
    fun staffGroupCarriesItsOwnMessagesUntilDeleted() = runBlocking {
        val group = repo.createStaffGroup(" Editors ", "Cuts", admin.uid, "Boss", token)
        // The new group lists right after the default room.
        assertEquals(listOf(StaffGroupRoom.DEFAULT_GROUP_ID, group.id), repo.fetchStaffGroups(token).map { it.id }.take(2))
        val messageId = repo.sendStaffChatMessage(group.id, admin.uid, "Boss", UserRole.USER, "", "Cut is ready", authToken = token)
        repo.sendStaffChatMessage(senderUid = admin.uid, senderName = "Boss", senderRole = UserRole.MANAGER, senderAvatarUrl = "", text = "Main room", authToken = token)
        repo.reactToStaffChatMessage(group.id, messageId, "boss", "🔥", token)

        val message = repo.fetchStaffChatMessages(group.id, token).single()
        // The message was sent with role USER but is stored as STAFF.
        assertEquals(listOf("Cut is ready", UserRole.STAFF, mapOf("boss" to "🔥")), listOf(message.text, message.senderRole, message.reactions))
        assertTrue(repo.fetchStaffChatMessages(authToken = token).any { it.text == "Main room" })

        repo.deleteStaffGroup(group.id, token)
        assertTrue(repo.fetchStaffGroups(token).none { it.id == group.id })
        // Deleting the group also removes its messages.
        assertTrue(repo.fetchStaffChatMessages(group.id, token).isEmpty())
    }

    @Test
    fun teamDirectSummaryIsMirroredForBothMembersNewestFirst() = runBlocking {
        val room = StaffGroupRoom.directRoomId("ann", "ben")
        // Each summary is stored for both members and the text is trimmed. Ben's list is newest
        // first by time: cid at 300, then ann at 100.
        repo.updateTeamDirectSummary(room, "ann", "Ann", UserRole.STAFF, "ben", "Ben", " See you ", 100L, token)
        repo.updateTeamDirectSummary("dm_ben__cid", "cid", "Cid", UserRole.MANAGER, "ben", "Ben", "Later", 300L, token)

        val forBen = repo.fetchTeamDirectSummaries("ben", token)
        assertEquals(listOf("cid", "ann"), forBen.map { it.partnerUid })
        assertEquals("See you", forBen[1].lastMessageText)
        val forAnn = repo.fetchTeamDirectSummaries("ann", token).single()
        assertEquals(listOf(room, "ben", "Ben", "ann"), listOf(forAnn.roomId, forAnn.partnerUid, forAnn.partnerName, forAnn.lastSenderUid))
    }

    @Test
    fun anonymousVisitorsAndSocialPopupConfig(): Unit = runBlocking {
        // firstSeenAt values 0 and 5 are stored as given; deleting visitor-a leaves only
        // visitor-b.
        repo.registerAnonymousVisitor("visitor-a", 0L)
        repo.registerAnonymousVisitor("visitor-b", 5L)
        assertEquals(5L, repo.fetchAnonymousVisitors(token).single { it.id == "visitor-b" }.firstSeenAt)
        repo.deleteAnonymousVisitor("visitor-a", token)
        assertEquals(listOf("visitor-b"), repo.fetchAnonymousVisitors(token).map { it.id })

        assertEquals(SocialPopupConfig(), repo.fetchSocialPopupConfig())
        val saved = repo.saveSocialPopupConfig(SocialPopupConfig(title = " ", instagramUrl = "instagram.com/acme", displaySeconds = 30), token)
        assertEquals(listOf("Follow Admin", "https://instagram.com/acme", 15), listOf(saved.title, saved.instagramUrl, saved.displaySeconds))
        assertEquals(saved, repo.fetchSocialPopupConfig())
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repo.saveSocialPopupConfig(SocialPopupConfig(youtubeUrl = "http://"), token) }
        }
    }

    @Test
    fun callIsStartedJoinedKeptAliveAndLeft() = runBlocking {
        val room = "call_${System.nanoTime()}"
        repo.startOrJoinCallSession(room, "Standup", CallType.VIDEO, true, "", admin.uid, "Boss", UserRole.MANAGER, "p1", "Boss", token)
        // Joining keeps the first caller's title and type and ignores the ones passed; the
        // joiner's name is trimmed to Ann.
        val joined = repo.startOrJoinCallSession(room, "ignored", CallType.AUDIO, false, "", "x", "X", UserRole.STAFF, "p2", " Ann ", token)!!
        assertEquals(listOf("Standup", CallType.VIDEO), listOf(joined.title, joined.callType))
        assertEquals(mapOf("p1" to "Boss", "p2" to "Ann"), repo.fetchActiveCallSession(room, token)!!.participants)

        // A heartbeat of 1 makes the call stale, so it is left out of the list until
        // touchCallHeartbeat renews it.
        putNode("active_calls/$room/lastHeartbeatAt", "1")
        assertTrue(repo.fetchAllActiveCalls(token).none { it.roomId == room })
        repo.touchCallHeartbeat(room, token)
        assertTrue(repo.fetchAllActiveCalls(token).any { it.roomId == room })

        repo.leaveCallSession(room, "p1", endForEveryone = false, authToken = token)
        assertEquals(setOf("p2"), repo.fetchActiveCallSession(room, token)!!.participants.keys)
        // When the last participant leaves, the session is removed, so fetch returns null.
        repo.leaveCallSession(room, "p2", endForEveryone = false, authToken = token)
        assertNull(repo.fetchActiveCallSession(room, token))
    }

    @Test
    fun posterFromAContentUriIsUploadedWithProgressAndServedBack() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val uri = Uri.parse("content://com.example.test/poster.png")
        // 300 000 bytes of a repeating pattern, so the byte comparison at the end checks the whole
        // upload round trip.
        val image = ByteArray(300_000) { (it % 251).toByte() }
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        val progress = mutableListOf<Float>()

        val url = repo.uploadPoster(context, uri) { progress += it }
        assertTrue(url.startsWith(imgBb.baseUrl + "/"))
        // Progress starts 0.08, then 0.20, ends at 1 and never decreases. The served bytes equal
        // the input.
        assertEquals(listOf(0.08f, 0.20f), progress.take(2))
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        assertTrue(image.contentEquals(URL(url).readBytes()))
    }

    @Test
    fun aNonSuccessAnswerReachesTheCaller() {
        // The image stand-in answers 404 to every database path.
        val wrongServer = StreamRepository(FirebaseRtdbService(imgBb.baseUrl))
        // The 404 reaches the caller as an IOException whose message contains (404).
        val error = assertThrows(IOException::class.java) { runBlocking { wrongServer.fetchAll() } }
        assertTrue(error.message!!.contains("(404)"))
    }
}
