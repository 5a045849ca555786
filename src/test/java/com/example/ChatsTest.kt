/*
 * Plays a user and an admin against each other in the support and signup chats. The user acts
 * through MainActivity's app and view model. signedInAdmin signs up and signs in a separate
 * StreamViewModel kept in adminStore, and show swaps the activity's content between the admin's
 * chat screens and YellowFlixApp. Each exchange is checked both on screen and in the ticket or
 * thread stored in StreamRepository. After each test, stop signs the user out, drops any pending
 * signup, clears the admin's store and stops the Backend, in that order.
 */
package com.example

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.models.SignupRequestStatus
import com.example.screens.SignupChatScreen
import com.example.screens.SupportChatScreen
import com.example.services.SessionStore
import com.example.services.StreamRepository
import com.example.ui.theme.YellowFlixTheme
import com.example.viewmodel.Backend
import com.example.viewmodel.StreamViewModel
import com.example.viewmodel.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The chats as two people use them: the user in MainActivity's app, and an admin with a view model
 * of its own whose chat screens (isAdmin = true) take the activity's window in turn, as a second
 * device would; the admin panel that opens them is not in this build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatsTest {
    /**
     * One Backend per test instance, stopped at the end of stop.
     */
    private val backend = Backend()
    private val repository = StreamRepository()
    /**
     * A store apart from the activity's, so the admin's view model is never the one
     * ViewModelProvider(compose.activity) returns for the user.
     */
    private val adminStore = ViewModelStore()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        // The view-model factory keeps the first test's Application, so its session store lives on
        // into the next test: leave it signed out with no pending signup.
        app.signOut()
        app.cancelPendingSignup()
        // Clearing the store clears the admin's view model before the Backend is stopped.
        adminStore.clear()
        backend.stop()
    }

    /**
     * A getter, so each use fetches the activity's current view model.
     */
    private val app get() = ViewModelProvider(compose.activity)[StreamViewModel::class.java]

    private fun waitForTag(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches substrings, so a message only needs to contain the text; for example, the code line
     * inside a longer message.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Replaces the activity's whole content inside the app theme, so the user's app is gone until
     * show { YellowFlixApp() } puts it back.
     */
    private fun show(content: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent { YellowFlixTheme(content) } }

    private fun signedInAdmin(): StreamViewModel {
        // Creates the account that the admin's view model signs in with.
        runBlocking { repository.signUp("Boss", "owner@mail.example", "secret1") }
        // The application-wide factory builds a plain StreamViewModel into adminStore.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(ApplicationProvider.getApplicationContext<Application>())
        val admin = ViewModelProvider(adminStore, factory)[StreamViewModel::class.java]
        // Set by the completion callback of signIn.
        var done = false
        // waitFor runs the main looper itself; compose.waitUntil left this sign-in unfinished.
        admin.signIn("owner@mail.example", "secret1") { done = true }
        // Stops on success or on an auth error, whichever comes first.
        waitFor { done || admin.uiState.value.authError != null }
        // Fails with the auth error's text if sign-in did not complete.
        check(done) { admin.uiState.value.authError.toString() }
        return admin
    }

    /**
     * Types into the field tagged prefix_input and presses prefix_send; for example, support_chat
     * gives support_chat_input and support_chat_send.
     */
    private fun write(prefix: String, text: String) {
        compose.onNodeWithTag("${prefix}_input").performTextInput(text)
        compose.onNodeWithTag("${prefix}_send").performClick()
    }

    // Signs up through AuthScreen and goes to the chat, where the code arrives on its own.
    private fun requestSignupAndOpenChat(): String {
        waitForTag("home_profile")
        compose.onNodeWithTag("home_profile").performClick()
        waitForTag("tab_sign_up")
        compose.onNodeWithTag("tab_sign_up").performClick()
        compose.onNodeWithTag("auth_name_input").performTextInput("Lee")
        compose.onNodeWithTag("auth_email_input").performTextInput("lee@gmail.com")
        compose.onNodeWithTag("auth_password_input").performTextInput("secret1")
        // Scrolls to the submit button before clicking, as it may be off screen.
        compose.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
        waitForTag("go_chat_with_admin_button")
        // The generated code is read from the user's pending signup and then looked for in the
        // chat.
        val code = app.uiState.value.pendingSignup!!.code
        compose.onNodeWithTag("go_chat_with_admin_button").performScrollTo().performClick()
        waitForText("verification code: $code")
        // The code must also be in one of the ticket's stored messages, not only on screen.
        assertTrue(runBlocking { repository.fetchSignupTicket(code) }!!.messages.any { code in it.text })
        return code
    }

    /**
     * Opens the signup chat as the admin, presses the given button and waits until the stored
     * ticket has the expected status. It then returns to the user's app and opens its chat.
     */
    private fun decideAsAdmin(code: String, button: String, status: SignupRequestStatus) {
        val admin = signedInAdmin()
        show {
            val state by admin.uiState.collectAsState()
            // Collecting uiState inside the composition makes the screen follow the admin's state
            // as refreshes arrive.
            SignupChatScreen(state, code, true, { admin.refreshSignupChat(code, true) }, { admin.sendSignupChatMessage(code, it, true) }, UpdateSignupTicketStatus(admin), {}, {})
        }
        waitForText("verification code: $code")
        compose.onNodeWithTag(button).performClick()
        // Polls storage rather than the screen, so the decision is saved before the user's side
        // looks for it.
        compose.waitUntil(10_000) { runBlocking { repository.fetchSignupTicket(code) }?.status == status }
        // Back to the user's app, which opens the signup chat from home while the signup waits.
        show { YellowFlixApp() }
        waitForTag("home_chat")
        compose.onNodeWithTag("home_chat").performClick()
    }

    @Test
    fun anApprovedSignupBecomesTheSignedInAccount() {
        val code = requestSignupAndOpenChat()
        decideAsAdmin(code, "signup_approve", SignupRequestStatus.APPROVED)

        // signup_continue appears once the user's app has seen the approval and signed in.
        waitForTag("signup_continue")
        val user = app.uiState.value.currentUser!!
        assertEquals("lee@gmail.com", user.email)
        // The ticket records the uid of the account created from it, which must be the signed-in
        // user's uid.
        assertEquals(user.uid, runBlocking { repository.fetchSignupTicket(code) }!!.approvedUid)
        compose.onNodeWithTag("signup_continue").performClick()
        waitForTag("home_search")
    }

    @Test
    fun aDeclinedSignupShowsAsDeclined() {
        val code = requestSignupAndOpenChat()
        decideAsAdmin(code, "signup_reject", SignupRequestStatus.REJECTED)

        waitForTag("signup_rejected_banner")
        compose.onNodeWithText("Declined").assertExists()
        // A declined signup signs no one in.
        assertNull(app.uiState.value.currentUser)
        // The rejection is also saved in the pending signup kept by a SessionStore built on the
        // activity.
        assertEquals(SignupRequestStatus.REJECTED, SessionStore(compose.activity).loadPendingSignup()?.status)
    }

    @Test
    fun aSupportMessageIsReadAnsweredReactedToAndUnsent() {
        waitForTag("home_chat")
        compose.onNodeWithTag("home_chat").performClick()
        write("support_chat", "My video does not start")
        waitForText("My video does not start")
        // Read after the first message is sent; the admin's screen opens this chat id.
        val chatId = app.mySupportChatId

        val admin = signedInAdmin()
        show {
            val state by admin.uiState.collectAsState()
            SupportChatScreen(
                state, chatId, true, { admin.refreshSupportChat(chatId) }, { admin.markSupportChatSeen(chatId, true) },
                { text, replyTo -> admin.sendSupportMessage(chatId, text, true, replyTo = replyTo) }, { ctx, uri -> admin.uploadChatPhoto(ctx, uri, chatId, true) },
                { id, emoji -> admin.reactToSupportMessage(chatId, id, emoji) }, { admin.unsendSupportMessage(chatId, it) }, admin::hideMessageForMe, {}
            )
        }
        waitForText("My video does not start")
        // Opening the thread on the admin's screen must clear its unread flag for the admin.
        compose.waitUntil(10_000) { !runBlocking { repository.fetchSupportChatThread(chatId) }!!.hasUnreadForAdmin }
        // A long press opens the message menu with the reaction row.
        compose.onNodeWithText("My video does not start").performTouchInput { longClick() }
        // Reaction tags are react_ followed by the emoji.
        compose.onNodeWithTag("react_👍").performClick()
        write("support_chat", "We are on it")
        waitForText("We are on it")
        // Waits until the thread's first message carries the stored reaction.
        compose.waitUntil(10_000) { runBlocking { repository.fetchSupportChatThread(chatId) }!!.messages.first().reactions.isNotEmpty() }

        // Back on the user's side, both the admin's reply and the reaction must show.
        show { YellowFlixApp() }
        waitForTag("home_chat")
        compose.onNodeWithTag("home_chat").performClick()
        waitForText("We are on it")
        waitForText("👍")
        compose.onNodeWithText("My video does not start").performTouchInput { longClick() }
        compose.onNodeWithTag("menu_unsend").performClick()
        // An unsent message shows a placeholder instead of its text.
        waitForText("Message unsent")

        // In storage, the first message is flagged isUnsent and the admin's reply is last.
        // hasUnreadForUser is false once the user has viewed the reply.
        val stored = runBlocking { repository.fetchSupportChatThread(chatId) }!!
        assertTrue(stored.messages.first().isUnsent)
        assertEquals("We are on it", stored.messages.last().text)
        assertFalse(stored.hasUnreadForUser)
    }

    @Test
    fun anEmptyMessageSendsNothing() {
        waitForTag("home_chat")
        compose.onNodeWithTag("home_chat").performClick()
        // Three spaces only: the chat keeps its empty-state hint, so blank text sends nothing.
        write("support_chat", "   ")
        compose.onNodeWithText("your chat starts with your first message", substring = true).assertExists()
        write("support_chat", "Hello there")
        waitForText("Hello there")
        // Only the non-blank message is stored in the thread.
        assertEquals(listOf("Hello there"), runBlocking { repository.fetchSupportChatThread(app.mySupportChatId) }!!.messages.map { it.text })
        // The blank attempt sets no error message either.
        assertNull(app.uiState.value.errorMessage)
    }
}
