package com.example.viewmodel

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.DeleteCommunityPost
import com.example.SaveCommunityPost
import com.example.models.AuthUser
import com.example.models.CallType
import com.example.models.CategoryItem
import com.example.models.CommunityPostItem
import com.example.models.MovieItem
import com.example.models.SignupRequestStatus
import com.example.models.UserRole
import com.example.services.SessionStore
import com.example.services.StreamRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreamViewModelTest {
    private val backend = Backend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = StreamRepository()

    @After
    fun stop() = backend.stop()

    /**
     * Creates the account through the repository, then signs in through the view model and returns
     * once the callback has delivered a user. Every account made this way shares the password
     * secret1.
     */
    private fun signedIn(email: String): StreamViewModel {
        runBlocking { repository.signUp("Tester", email, "secret1") }
        val vm = StreamViewModel(app)
        var user: AuthUser? = null
        vm.signIn(email, "secret1") { user = it }
        waitFor { user != null }
        return vm
    }

    @Test
    fun signInKeepsTheUserInStateAndInTheStore() {
        runBlocking { repository.signUp("Mia", "mia@gmail.com", "secret1") }
        val vm = StreamViewModel(app)

        // A wrong password must end with isAuthBusy false, an authError set and no currentUser.
        vm.signIn("mia@gmail.com", "wrong-password") { }
        waitFor { !vm.uiState.value.isAuthBusy }
        assertNotNull(vm.uiState.value.authError)
        assertNull(vm.uiState.value.currentUser)

        var user: AuthUser? = null
        // The padded e-mail must be trimmed before sign-in, since the user in state reads back
        // without the spaces.
        vm.signIn(" mia@gmail.com ", "secret1") { user = it }
        waitFor { user != null }
        val state = vm.uiState.value
        assertEquals("mia@gmail.com", state.currentUser?.email)
        assertEquals("Mia", state.currentUser?.displayName)
        assertNull(state.authError)
        assertFalse(state.isAuthBusy)
        // Sign-in also persists the user, so a fresh SessionStore on the same Application loads
        // the same uid. The support chat id becomes that uid rather than a guest id.
        assertEquals(state.currentUser?.uid, SessionStore(app).loadUser()?.uid)
        assertEquals(state.currentUser?.uid, vm.mySupportChatId)
    }

    @Test
    fun theFirstLoadFillsTheCatalogue() {
        // One item of each kind is written before the view model exists, so its first load alone
        // must show all of them.
        runBlocking {
            repository.saveMovie(MovieItem(title = "Dune", videoUrl = "https://video.example/dune.mp4"))
            repository.addCategory("Drama", "Genre", 1)
            repository.addTag("4K")
            repository.postRequest("Ann", "Please add Dune 2")
            repository.saveCommunityPost(CommunityPostItem(title = "Welcome"))
        }
        val vm = StreamViewModel(app)
        // isLoading turning false marks the end of the first load; the other loading flags are
        // only checked after it.
        waitFor { !vm.uiState.value.isLoading }

        val state = vm.uiState.value
        assertNull(state.errorMessage)
        assertEquals(listOf("Dune"), state.movies.map { it.title })
        assertEquals(listOf("Drama"), state.categories.map(CategoryItem::name))
        assertEquals(listOf("4K"), state.tags.map { it.name })
        assertEquals(listOf("Please add Dune 2"), state.requests.map { it.message })
        assertEquals(listOf("Welcome"), state.communityPosts.map { it.title })
        assertFalse(state.isCommunityLoading || state.isRequestsLoading || state.isRefreshing)
    }

    @Test
    fun aSignupRequestSendsItsCodeAndBecomesAnAccountOnceApproved() {
        val guest = StreamViewModel(app)
        guest.requestSignUpCode("Lee", "lee@gmail.com", "secret1", { }, { error(it) })
        // pendingSignup holds the code that both the ticket and SessionStore are keyed on.
        waitFor { guest.uiState.value.pendingSignup != null && !guest.uiState.value.isAuthBusy }
        val code = guest.uiState.value.pendingSignup!!.code
        assertEquals(code, SessionStore(app).loadPendingSignup()?.code)

        guest.openVerificationChat()
        // Opening the chat is expected to post the code into the ticket's messages and to set
        // codeAutoSent.
        waitFor { guest.uiState.value.activeSignupTicket?.messages?.any { code in it.text } == true }
        assertTrue(guest.uiState.value.pendingSignup!!.codeAutoSent)

        runBlocking {
            // The approval is made directly in the repository with the owner account's own
            // idToken, while the guest view model stays signed out.
            val owner = repository.signUp("Boss", "owner@mail.example", "secret1")
            repository.updateSignupTicketStatus(code, SignupRequestStatus.APPROVED, owner.displayName, owner.role, "", owner.idToken)
        }
        // Opening the chat again refreshes the ticket, finds it approved and finishes the signup.
        guest.openVerificationChat()
        // Waiting on isFinalizingApprovedSignup as well means the checks below run only after
        // finalizing has cleared the pending signup.
        waitFor { guest.uiState.value.currentUser != null && !guest.uiState.value.isFinalizingApprovedSignup }

        val user = guest.uiState.value.currentUser!!
        assertEquals("lee@gmail.com", user.email)
        assertEquals("Lee", user.displayName)
        assertNull(guest.uiState.value.pendingSignup)
        assertNull(SessionStore(app).loadPendingSignup())
        assertEquals(user.uid, SessionStore(app).loadUser()?.uid)
        // The approved ticket records the uid of the account that was created from it.
        assertEquals(user.uid, runBlocking { repository.fetchSignupTicket(code) }?.approvedUid)
    }

    @Test
    fun anAdminSavesAndDeletesACommunityPost() {
        val admin = signedIn("owner@mail.example")
        assertEquals(UserRole.OWNER, admin.uiState.value.userRole)

        var saved = false
        // SaveCommunityPost and DeleteCommunityPost are built over the view model and then
        // invoked; the save's callback sets saved.
        SaveCommunityPost(admin)(CommunityPostItem(title = "Patch notes", description = "Faster playback")) { saved = true }
        waitFor { saved }
        val post = admin.uiState.value.communityPosts.single { it.title == "Patch notes" }
        assertFalse(admin.uiState.value.isSaving)

        DeleteCommunityPost(admin)(post.id)
        // Deletion is awaited on both the list and isSaving, then confirmed against the database
        // itself.
        waitFor { admin.uiState.value.communityPosts.none { it.id == post.id } && !admin.uiState.value.isSaving }
        assertNull(admin.uiState.value.errorMessage)
        assertTrue(runBlocking { repository.fetchCommunityPosts() }.none { it.id == post.id })
    }

    @Test
    fun aGuestSendsASupportMessageToItsOwnThread() {
        val guest = StreamViewModel(app)
        // With no one signed in, the support chat id is a guest_ id.
        val chatId = guest.mySupportChatId
        assertTrue(chatId.startsWith("guest_"))

        // The text is sent padded and must be stored trimmed, as a single non-admin message.
        guest.sendSupportMessage(chatId, "  My video does not start  ", asAdmin = false)
        waitFor { guest.uiState.value.mySupportChatThread != null }

        val stored = runBlocking { repository.fetchSupportChatThread(chatId) }!!
        val message = stored.messages.single()
        assertEquals("My video does not start", message.text)
        assertFalse(message.isFromAdmin)
        assertEquals(stored.messages, guest.uiState.value.mySupportChatThread?.messages)
    }

    @Test
    fun theLivePollingMergesCallsAndAdminRepliesAndNotifiesTheReply() {
        // The staff account, the guest id and the first message all exist before the view model
        // does. The test relies on the view model reading this same stored guest id.
        val staff = runBlocking { repository.signUp("Boss", "owner@mail.example", "secret1") }
        val guestId = SessionStore(app).getOrCreateGuestChatId()
        fun send(text: String, fromAdmin: Boolean) = runBlocking {
            repository.sendSupportChatMessage(
                chatId = guestId, text = text, isFromAdmin = fromAdmin, senderName = if (fromAdmin) "Boss" else "Guest",
                senderRole = if (fromAdmin) staff.role else UserRole.USER, senderAvatarUrl = "",
                userName = "", userEmail = "", userAvatarUrl = "", authToken = null
            )
        }
        send("Hello?", fromAdmin = false)
        runBlocking {
            // Starts a call in the guest's chat as the staff account; the first round must list
            // room1 in activeCalls.
            repository.startOrJoinCallSession("room1", "Support call", CallType.AUDIO, false, guestId, staff.uid, "Boss", staff.role, staff.uid, "Boss", staff.idToken)
        }

        // The first round, run at start, brings the thread and the live call.
        val guest = StreamViewModel(app)
        waitFor { guest.uiState.value.mySupportChatThread != null && guest.uiState.value.activeCalls.any { it.roomId == "room1" } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Messages already present at the first round raise no notification.
        assertEquals(0, notifications.size())

        Thread.sleep(5) // the reply must be later than the time the first round recorded
        send("We are on it", fromAdmin = true)
        // Advancing the main looper's clock by five seconds lets delayed work queued there run
        // before the real wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { guest.uiState.value.mySupportChatThread?.messages?.any { it.text == "We are on it" } == true }

        // The call must survive the merge of the later round. The admin reply alone gives exactly
        // one notification, and its text carries the reply.
        assertTrue(guest.uiState.value.activeCalls.any { it.roomId == "room1" })
        assertTrue(notifications.allNotifications.single().extras.getString("android.text")!!.contains("We are on it"))
    }
}
