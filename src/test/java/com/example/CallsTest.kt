/*
 * Exercises calls through MainActivity: starting one from the support chat, joining one from the
 * home banner, leaving as the last participant, and dismissing a banner. Calls by someone else are
 * written straight into StreamRepository by callToMe. nextPollingRound then advances the main
 * looper by 5 seconds so the view model picks them up. Results are checked both on screen and in
 * the stored session that storedCall reads back. A Backend is built with each test instance and
 * stopped after each test, and microphone and camera permissions are granted before each one.
 */
package com.example

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.models.ActiveCallSession
import com.example.models.CallType
import com.example.models.UserRole
import com.example.services.StreamRepository
import com.example.viewmodel.Backend
import com.example.viewmodel.StreamViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Starting, joining, leaving and dismissing calls through MainActivity against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallsTest {
    /**
     * Created with each test instance, since JUnit makes a new instance per test method, and
     * stopped in stop.
     */
    private val backend = Backend()
    private val repository = StreamRepository()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Grants both permissions on the application through Robolectric's shadow, so no permission
     * dialog comes up during a test.
     */
    @Before
    fun grantMedia() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    @After
    fun stop() = backend.stop()

    /**
     * A getter, looked up on each use, so it returns the view model of the activity as it is now.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[StreamViewModel::class.java]

    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails with a timeout after 10 000 ms.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    // Lets the view model's next polling round run.
    private fun nextPollingRound() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * Returns null when no session is stored for the room, which leavingAsTheLastOneRemovesTheCall
     * waits for.
     */
    private fun storedCall(roomId: String) = runBlocking { repository.fetchActiveCallSession(roomId) }

    // A one-to-one call whose caller titles it with the partner's name, as the app's callers do.
    private fun callToMe(roomId: String, caller: String = "Boss") = runBlocking {
        // The caller's uid is its name in lower case, so Boss becomes boss, the participant key
        // checked after joining.
        val uid = caller.lowercase()
        repository.startOrJoinCallSession(roomId, "Guest", CallType.AUDIO, false, viewModel.mySupportChatId, uid, caller, UserRole.OWNER, uid, caller, null)
    }

    /**
     * Walks the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun startingACallFromTheSupportChatWritesTheSessionAndShowsTheCallScreen() {
        // The support chat id serves both as the room id and as this user's participant key, as
        // the checks below show.
        val me = viewModel.mySupportChatId
        waitUntil { shown("home_chat") }
        compose.onNodeWithTag("home_chat").performClick()
        waitUntil { shown("support_chat_call") }
        compose.onNodeWithTag("support_chat_call").performClick()
        waitUntil { shown("call_end_button") }

        compose.onNodeWithText("Support call").assertExists()
        // Only this user, keyed by the chat id and named Guest, is in the stored session.
        assertEquals(mapOf(me to "Guest"), storedCall(me)?.participants)
        // Reads the HTML that the call screen last loaded into its WebView through
        // loadDataWithBaseURL.
        val page = shadowOf(findWebView(compose.activity.window.decorView)).lastLoadDataWithBaseURL.data
        // The page embeds room and peer as JSON string fields, and here both equal the chat id.
        assertTrue(page.contains("\"room\":\"$me\"") && page.contains("\"peer\":\"$me\""))
        // The database URL comes from a system property. Each / is written as \/ to match the
        // escaped slashes in the page's JSON.
        assertTrue(page.contains(System.getProperty("app.database.url")!!.replace("/", "\\/")))
    }

    @Test
    fun joiningFromTheBannerAddsMeAsASecondParticipant() {
        callToMe("boss_room")
        // Lets the view model poll, so it sees the call that was written directly to the
        // repository.
        nextPollingRound()
        waitUntil { shown("call_banner") }
        // The banner names the caller, Boss, and not this user's own name, Guest.
        compose.onNode(hasText("Boss") and hasAnyAncestor(hasTestTag("call_banner"))).assertExists()
        compose.onNode(hasText("Guest") and hasAnyAncestor(hasTestTag("call_banner"))).assertDoesNotExist()
        // The banner lies above the home header, not over its buttons.
        assertTrue(compose.onNodeWithTag("call_banner").getBoundsInRoot().bottom <= compose.onNodeWithTag("home_profile").getBoundsInRoot().top)

        compose.onNodeWithTag("call_banner_join").performClick()
        waitUntil { shown("call_end_button") }

        // After joining, 2 connected counts the caller and this user.
        compose.onNodeWithText("2 connected").assertExists()
        assertEquals(setOf("boss", viewModel.mySupportChatId), storedCall("boss_room")?.participants?.keys)
    }

    @Test
    fun leavingAsTheLastOneRemovesTheCall() {
        // Joins a group call through the view model on the UI thread; the join itself writes the
        // session that the next check finds.
        compose.runOnUiThread { viewModel.joinCall(ActiveCallSession(roomId = "team_room", title = "Team", isGroupCall = true)) }
        waitUntil { shown("call_end_button") }
        assertNotNull(storedCall("team_room"))
        // Kept before ending the call, so its destroyed state can be checked after the call screen
        // is gone.
        val page = findWebView(compose.activity.window.decorView)!!

        compose.onNodeWithTag("call_end_button").performClick()
        // Waits for both the screen to close and the stored session to be removed, since the two
        // can finish at different times.
        waitUntil { !shown("call_end_button") && storedCall("team_room") == null }
        assertNull(viewModel.uiState.value.joinedCallSession)
        // The call page goes with the screen, and with it the page's camera, microphone and peers.
        assertTrue(shadowOf(page).wasDestroyCalled())
    }

    @Test
    fun aDismissedCallsBannerStaysHidden() {
        callToMe("boss_room")
        nextPollingRound()
        waitUntil { shown("call_banner") }

        compose.onNodeWithTag("call_banner_dismiss").performClick()
        // Lets the dismissal recompose before the banner's absence is checked.
        compose.waitForIdle()
        assertTrue(!shown("call_banner"))

        // The next round brings a second call, and the dismissed one, still live, stays hidden.
        callToMe("other_room", "Carl")
        nextPollingRound()
        waitUntil { shown("call_banner") }
        // The new caller Carl is shown.
        compose.onNodeWithText("Carl").assertExists()
        // Boss stays hidden because of the dismissal, not because the call ended: the next check
        // finds it still in activeCalls.
        compose.onNodeWithText("Boss").assertDoesNotExist()
        assertTrue(viewModel.uiState.value.activeCalls.any { it.roomId == "boss_room" })
    }
}
