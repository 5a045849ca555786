/*
 * Runs UI tests of the staff room, the Team tab, the profile screen and the follow-admin popup on
 * MainActivity under Robolectric. A StreamRepository seeds the data first, and afterwards reads
 * back what the UI stored. Each test creates members with member(). launchAs then writes the
 * session, developer mode and popup config, clears the view models and recreates the activity, so
 * the app reads that state fresh. The open, openStaffRoom and openTeamTab helpers wait up to 20
 * seconds for a tag before clicking, because screens fill in asynchronously. The After hook clears
 * the stored user so the next test starts signed out.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.models.AuthUser
import com.example.models.SocialPopupConfig
import com.example.models.UserRole
import com.example.services.SessionStore
import com.example.services.StreamRepository
import com.example.viewmodel.Backend
import com.example.viewmodel.StreamViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.baseUrl
import stubs.startImgBbStub
import java.io.ByteArrayInputStream

/** The staff room, the Team tab, the profile and the follow-admin popup, driven through MainActivity against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StaffTest {
    /**
     * JUnit builds a new instance of this class for each test, so each test gets its own Backend,
     * and stop() shuts it down afterwards; only construction and stop() are used here.
     */
    private val backend = Backend()
    /**
     * Seeds users, messages and config directly, and reads back what the UI saved, so the
     * assertions check stored data and not only the screen.
     */
    private val repository = StreamRepository()

    /**
     * Launches MainActivity before each test; launchAs and the popup test recreate it through
     * activityRule.scenario.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Grants microphone and camera on the Robolectric shadow application, so permission checks
     * pass when the call test opens a call.
     */
    @Before
    fun grantMedia() = shadowOf(ApplicationProvider.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    // The view models of one run share the first test's application and its stored session, so
    // each test leaves signed out.
    @After
    fun stop() {
        // The session is cleared before backend.stop(), while store() can still reach the view
        // model through the live activity.
        store().clearUser()
        backend.stop()
    }

    /**
     * Builds a SessionStore on the Application that the app's StreamViewModel holds, so values
     * saved here are seen by the app after recreation.
     */
    private fun store() = SessionStore(ViewModelProvider(compose.activity)[StreamViewModel::class.java].getApplication<Application>())

    /**
     * Wraps the androidx ApplicationProvider; inside this class the short name refers to this
     * object, so the full androidx path is needed in its getter.
     */
    private object ApplicationProvider {
        val app: Application get() = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    }

    private fun member(name: String, role: UserRole): AuthUser = runBlocking {
        val user = repository.signUp(name, "${name.lowercase()}@gmail.com", "secret-1")
        repository.updateUserRole(user.uid, role, user.idToken)
        user.copy(role = role)
    }

    // Starts the app afresh (a new view model on a recreated activity) with [user] signed in or
    // none, developer mode as given, and the launch popup's config saved first.
    private fun launchAs(user: AuthUser?, developerMode: Boolean = false, popup: SocialPopupConfig = SocialPopupConfig(enabled = false)) {
        // The popup config is saved before relaunch so the recreated app loads it at start; the
        // default is disabled so the popup does not cover other tests.
        runBlocking { repository.saveSocialPopupConfig(popup, "token") }
        val store = store()
        if (user == null) store.clearUser() else store.saveUser(user)
        store.saveDeveloperMode(developerMode)
        // Clearing the view model store before recreate makes the new activity build a fresh
        // StreamViewModel, one that reads the session just saved instead of keeping the old state.
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
    }

    /**
     * onAllNodes returns an empty list for an absent tag, so this yields false where onNodeWithTag
     * would fail.
     */
    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun shownText(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * If the condition never holds within 20 000 ms, waitUntil throws, which fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /**
     * Waits for the tag to exist before clicking, since the node appears only after asynchronous
     * loading.
     */
    private fun open(tag: String) {
        waitUntil { shown(tag) }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun openStaffRoom() {
        open("home_profile")
        open("profile_staff_room")
        waitUntil { shown("staff_room") }
    }

    private fun openTeamTab() {
        open("home_admin")
        waitUntil { shown("admin_tab_TEAM") }
        // The tab is scrolled into view first because it may sit off screen in the tab row.
        compose.onNodeWithTag("admin_tab_TEAM").performScrollTo().performClick()
        waitUntil { shown("team_list") }
    }

    /**
     * Returns only once the sent text is on screen, so callers can query the repository right
     * after.
     */
    private fun send(text: String) {
        compose.onNodeWithTag("staff_message_input").performTextInput(text)
        compose.onNodeWithTag("staff_send_button").performClick()
        waitUntil { shownText(text) }
    }

    @Test
    fun aGroupMessageAndADirectMessageReachTheOtherMember() {
        val ann = member("Ann", UserRole.MANAGER)
        val bob = member("Bob", UserRole.STAFF)
        launchAs(ann)
        openStaffRoom()

        // The group message is checked in main_staff_room by its text alone.
        send("Shift starts at nine")
        assertEquals(listOf("Shift starts at nine"), runBlocking { repository.fetchStaffChatMessages("main_staff_room") }.map { it.text })

        // Opening Bob's DM row switches the room. The main room's count of 1 afterwards shows that
        // the direct message was not written there.
        open("staff_dm_${bob.uid}")
        send("Can you cover Friday?")
        // The summary is written asynchronously, so it is polled first. single() then fails if Bob
        // has more than one summary; his summary names Ann, the sender, as partner.
        waitUntil { runBlocking { repository.fetchTeamDirectSummaries(bob.uid) }.isNotEmpty() }
        val summary = runBlocking { repository.fetchTeamDirectSummaries(bob.uid) }.single()
        assertEquals(listOf("Can you cover Friday?", ann.uid, "Ann"), listOf(summary.lastMessageText, summary.partnerUid, summary.partnerName))
        assertEquals(1, runBlocking { repository.fetchStaffChatMessages("main_staff_room") }.size)
    }

    @Test
    fun aReplyAReactionAndUnsendingOnesOwnMessage() {
        val ann = member("Ann", UserRole.MANAGER)
        val bob = member("Bob", UserRole.STAFF)
        // Bob's message is seeded before launch, so when Ann opens the room it is the only message
        // there.
        runBlocking { repository.sendStaffChatMessage("main_staff_room", bob.uid, "Bob", UserRole.STAFF, "", "Projector is broken") }
        launchAs(ann)
        openStaffRoom()
        waitUntil { shownText("Projector is broken") }
        // Called with no room argument, it reads the room that Bob's message went to, and single()
        // proves that message is the only one.
        val bobsId = runBlocking { repository.fetchStaffChatMessages() }.single().id

        open("staff_msg_$bobsId")
        open("staff_react_👍")
        waitUntil { shown("staff_reactions_$bobsId") }
        open("staff_msg_$bobsId")
        // Ann's menu on Bob's message has no unsend option; later, her own reply does offer it.
        assertFalse(shown("staff_unsend"))
        open("staff_reply")
        send("On it")

        val messages = runBlocking { repository.fetchStaffChatMessages() }
        // Reactions map the reacting uid to an emoji. The reply stores a copy of the quoted
        // message's text and sender name.
        assertEquals(mapOf(ann.uid to "👍"), messages.first().reactions)
        assertEquals(listOf("Projector is broken", "Bob"), listOf(messages.last().replyToText, messages.last().replyToSender))
        open("staff_msg_${messages.last().id}")
        open("staff_unsend")
        waitUntil { shownText("Message unsent") }
        // An unsent message stays in the list, flagged isUnsent, while the UI shows Message
        // unsent.
        assertTrue(runBlocking { repository.fetchStaffChatMessages() }.last().isUnsent)
    }

    @Test
    fun creatingAGroupListsItAndItsRoomTakesMessages() {
        launchAs(member("Ann", UserRole.MANAGER))
        openStaffRoom()

        open("staff_new_group")
        compose.onNodeWithTag("staff_group_name").performTextInput("Night crew")
        compose.onNodeWithTag("staff_group_description").performTextInput("Late shifts")
        compose.onNodeWithTag("staff_group_create").performClick()
        // Group creation is asynchronous, so the repository is polled until a group with that name
        // exists.
        waitUntil { runBlocking { repository.fetchStaffGroups() }.any { it.name == "Night crew" } }

        // single() fails if more than one group has this name.
        val group = runBlocking { repository.fetchStaffGroups() }.single { it.name == "Night crew" }
        assertEquals("Late shifts", group.description)
        open("staff_group_${group.id}")
        send("First!")
        assertEquals(listOf("First!"), runBlocking { repository.fetchStaffChatMessages(group.id) }.map { it.text })
    }

    @Test
    fun aCallStartsFromTheStaffRoom() {
        val ann = member("Ann", UserRole.MANAGER)
        launchAs(ann)
        openStaffRoom()

        open("staff_call_button")
        waitUntil { shown("call_end_button") }
        // The !! fails the test if no active call is stored for main_staff_room; the call must be
        // a group call that includes Ann.
        val call = runBlocking { repository.fetchActiveCallSession("main_staff_room") }!!
        assertTrue(call.isGroupCall && ann.uid in call.participants)
    }

    @Test
    fun aManagerChangesAStaffRoleButAStaffMemberCannotChangeAManagers() {
        val ann = member("Ann", UserRole.MANAGER)
        val bob = member("Bob", UserRole.STAFF)
        val cid = member("Cid", UserRole.STAFF)
        launchAs(ann, developerMode = true)
        openTeamTab()
        // Ann has no role control on her own row. Bob's menu offers USER but not MANAGER, so a
        // manager cannot raise anyone to manager.
        assertFalse(shown("team_role_${ann.uid}"))
        open("team_role_${bob.uid}")
        assertFalse(shown("team_role_option_MANAGER"))
        open("team_role_option_USER")
        // The role change is written asynchronously; the loop ends once Bob is stored as USER.
        waitUntil { runBlocking { repository.fetchAllUsers("token") }.single { it.uid == bob.uid }.role == UserRole.USER }

        open("admin_back")
        // Relaunches as Cid, a STAFF member, with developer mode on so the Team tab is reachable.
        launchAs(cid, developerMode = true)
        openTeamTab()
        // Waits for Ann's row first, so the negative checks below are not made before the list has
        // loaded.
        waitUntil { shown("team_user_${ann.uid}") }
        assertFalse(shown("team_role_${ann.uid}") || shown("team_remove_${ann.uid}"))
    }

    @Test
    fun removingAVisitor() {
        // Seeds a visitor with id guest-7 and firstSeenAt 1000; its row and remove button are
        // tagged with that id.
        runBlocking { repository.registerAnonymousVisitor("guest-7", 1_000L) }
        launchAs(member("Ann", UserRole.MANAGER), developerMode = true)
        openTeamTab()

        open("visitor_remove_guest-7")
        waitUntil { !shown("visitor_guest-7") }
        assertFalse(runBlocking { repository.fetchAnonymousVisitors("token") }.any { it.id == "guest-7" })
    }

    @Test
    fun uploadingAndRemovingOnesAvatar() {
        val imgBb = startImgBbStub()
        // The upload address is taken from a system property, so it is set before the app starts.
        System.setProperty("app.imgbb.url", imgBb.baseUrl + "/1/upload")
        val ann = member("Ann", UserRole.USER)
        val picked = Uri.parse("content://com.example.test/me.png")
        launchAs(ann)
        // Registers 2000 bytes for the picked URI on the current activity's resolver; this runs
        // after launchAs, because launchAs recreates the activity.
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(2_000) { it.toByte() }))
        fun storedAvatar() = runBlocking { repository.fetchAllUsers("token") }.single { it.uid == ann.uid }.avatarUrl

        open("home_profile")
        open("profile_upload_avatar")
        // Picking an avatar starts an activity for result. The test answers that request itself
        // with RESULT_OK and the picked URI.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil { shown("profile_remove_avatar") }
        // The stored avatar URL must point at the local image server.
        assertTrue(storedAvatar().startsWith(imgBb.baseUrl))

        compose.onNodeWithTag("profile_remove_avatar").performClick()
        waitUntil { !shown("profile_remove_avatar") }
        // Removing the avatar stores an empty avatarUrl.
        assertEquals("", storedAvatar())
        imgBb.stop(0)
    }

    @Test
    fun turningDeveloperModeOnShowsTheAdminEntry() {
        // Bob is STAFF, a role that may use developer mode. Developer mode starts off, so the
        // admin entry appears only after the toggle.
        launchAs(member("Bob", UserRole.STAFF))
        open("home_profile")
        open("profile_developer_mode")
        open("profile_back")
        waitUntil { shown("home_admin") }
    }

    @Test
    fun theSavedPopupShowsOnceWithItsLinks() {
        launchAs(member("Ann", UserRole.MANAGER), developerMode = true)
        // Waits until the saved popup config has loaded, so the editor fields hold it before they
        // are edited.
        waitUntil { ViewModelProvider(compose.activity)[StreamViewModel::class.java].uiState.value.isSocialPopupConfigLoaded }
        openTeamTab()
        // The visitors' rows land above the editor and would move its buttons from under a click.
        waitUntil { !ViewModelProvider(compose.activity)[StreamViewModel::class.java].uiState.value.isUsersLoading }
        compose.onNodeWithTag("popup_instagram").performScrollTo().performTextClearance()
        compose.onNodeWithTag("popup_youtube").performScrollTo().performTextInput("youtube.com/@team")
        compose.onNodeWithTag("popup_enabled").performScrollTo().performClick()
        compose.onNodeWithTag("popup_preview").performScrollTo().performClick()
        // The preview must show the YouTube link only, matching the edited fields before saving.
        waitUntil { shown("follow_link_YOUTUBE") && !shown("follow_link_INSTAGRAM") }
        compose.onNodeWithTag("popup_save").performScrollTo().performClick()
        // Saving is asynchronous, so the repository is polled until the normalised YouTube URL is
        // stored.
        waitUntil { runBlocking { repository.fetchSocialPopupConfig() }.youtubeUrl == "https://youtube.com/@team" }

        val saved = runBlocking { repository.fetchSocialPopupConfig() }
        open("admin_back")
        // Relaunches signed out with the saved config, so a visitor sees the popup at start.
        launchAs(null, popup = saved)
        waitUntil { shown("follow_admin_popup") }
        assertTrue(shown("follow_link_YOUTUBE") && !shown("follow_link_INSTAGRAM"))
        compose.onNodeWithTag("follow_link_YOUTUBE").performClick()
        // Tapping a link starts an activity whose data is the full URL.
        assertEquals("https://youtube.com/@team", shadowOf(compose.activity).nextStartedActivity.dataString)
        waitUntil { !shown("follow_admin_popup") }
        // Unlike launchAs, this recreate keeps the view model store, and the popup does not
        // return.
        compose.activityRule.scenario.recreate()
        waitUntil { shown("home_profile") }
        assertFalse(shown("follow_admin_popup"))
    }

    @Test
    fun aDisabledPopupIsNotShown() {
        launchAs(null, popup = SocialPopupConfig(enabled = false, youtubeUrl = "https://youtube.com/@team"))
        waitUntil { shown("home_profile") }
        // Lets pending composition settle, so the popup check is not made before it could have
        // appeared.
        compose.waitForIdle()
        assertFalse(shown("follow_admin_popup"))
    }
}
