/*
 * Runs the admin panel end to end as a manager. A class-wide setup signs up one account, raises it
 * to MANAGER, and seeds one movie, one request and two signup tickets through StreamRepository
 * before any test starts. Each test goes through openPanel, which signs that account in on the
 * auth screen, switches developer mode on and opens one tab, then drives the UI by test tags and
 * text, polling with waitFor and waitGone. The seeded data and one Backend last for the whole
 * class, so a test that edits or deletes data changes what later tests find.
 */
package com.example

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.models.MovieItem
import com.example.models.SignupRequestStatus
import com.example.models.StreamDefaults
import com.example.models.UserRole
import com.example.services.StreamRepository
import com.example.viewmodel.Backend
import com.example.viewmodel.StreamViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Drives the admin panel through MainActivity against the stand-ins of stubs/, as a manager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminPanelTest {
    /**
     * Class-level state for all of this class's tests: the Backend, the id of the seeded request
     * and the code of the ticket that aSignupTicketIsApproved approves.
     */
    companion object {
        private lateinit var backend: Backend
        private lateinit var requestId: String
        /**
         * Generated once when the companion is initialised, so the ticket created in seed and the
         * one the approval test looks up carry the same code.
         */
        private val ticketCode = StreamDefaults.generateVerificationCode()

        /**
         * Runs once before the first test. The Backend is created ahead of the repository calls in
         * the block below.
         */
        @BeforeClass @JvmStatic
        fun seed() {
            backend = Backend()
            // runBlocking makes every suspending repository call finish before any test launches
            // the activity.
            runBlocking {
                val repo = StreamRepository()
                val manager = repo.signUp("Mara", "mara@gmail.com", "secret-1")
                repo.updateUserRole(manager.uid, UserRole.MANAGER, manager.idToken)
                // The fixed id old1 builds the row tag admin_library_row_old1, which the
                // edit-and-delete test uses to find this title's Edit and Delete buttons.
                repo.saveMovie(MovieItem(id = "old1", title = "Old Reel", year = "1999", videoUrl = "https://cdn.example/old.mp4"))
                // The returned id builds the admin_request_card_ and public_request_card_ tags in
                // the request test.
                requestId = repo.postRequest("Bo", "Please add Arrival")
                repo.createSignupTicket(ticketCode)
                // A second ticket with a fresh code, so the signups list holds an entry besides
                // ticketCode; the dashboard test counts pending tickets instead of assuming a
                // number.
                repo.createSignupTicket(StreamDefaults.generateVerificationCode())
            }
        }

        /**
         * Runs once after the class's last test and stops the Backend that seed created.
         */
        @AfterClass @JvmStatic
        fun stop() = backend.stop()
    }

    /**
     * Launches MainActivity before each test; tests reach its view model through ViewModelProvider
     * on compose.activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The view models of one run share the first test's application and its stored session, so
    // each test leaves signed out.
    @After
    fun signOut() = ViewModelProvider(compose.activity)[StreamViewModel::class.java].signOut()

    /**
     * True when at least one node matches. Unlike onNode, it does not fail on zero or several
     * matches, so it can be polled.
     */
    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 000 ms for a match and fails the test with a timeout if none appears.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { has(matcher) }

    /**
     * Waits until no node matches, which confirms that a save, delete or approval has taken effect
     * on screen.
     */
    private fun waitGone(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { !has(matcher) }

    /**
     * Matches a content description only inside the node tagged row. For example,
     * inRow("admin_library_row_old1", "Edit") hits that title's Edit button and no other row's.
     */
    private fun inRow(row: String, description: String) = hasContentDescription(description) and hasAnyAncestor(hasTestTag(row))

    // Signs the manager in through the auth screen, turns developer mode on and opens the panel's tab.
    private fun openPanel(tab: String): StreamViewModel {
        // Waits for home to be composed before clicking the profile entry, which leads to the auth
        // screen.
        waitFor(hasTestTag("home_profile"))
        compose.onNodeWithTag("home_profile").performClick()
        compose.onNodeWithTag("auth_email_input").performTextInput("mara@gmail.com")
        compose.onNodeWithTag("auth_password_input").performTextInput("secret-1")
        // Scrolls before clicking because the submit button can lie below the visible part of the
        // 891dp-high screen.
        compose.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
        // home_search appearing marks the return to home after a successful sign-in.
        waitFor(hasTestTag("home_search"))
        val viewModel = ViewModelProvider(compose.activity)[StreamViewModel::class.java]
        // Developer mode is switched on through the view model rather than the UI. The admin entry
        // is then awaited because it shows only after home recomposes with the new state.
        viewModel.setDeveloperMode(true)
        waitFor(hasTestTag("home_admin"))
        compose.onNodeWithTag("home_admin").performClick()
        // Tab tags are admin_tab_ followed by the argument; for example, "EDITOR" gives
        // admin_tab_EDITOR.
        compose.onNodeWithTag("admin_tab_$tab").performScrollTo().performClick()
        // Returned so that tests can read uiState or sign out directly.
        return viewModel
    }

    @Test
    fun aSeriesWithTwoEpisodesIsAddedAndShownInLibraryAndOnHome() {
        openPanel("EDITOR")
        compose.onNodeWithTag("editor_title").performTextInput("Moon Tales")
        compose.onNodeWithTag("editor_type_series").performClick()
        compose.onNodeWithTag("editor_year").performTextInput("2024")
        compose.onNodeWithTag("editor_category_Hollywood").performScrollTo().performClick()
        // Each pass fills the episode fields and adds one episode. After the second pass the list
        // shows S01 EP02 with that episode's title.
        listOf("Pilot", "Second").forEach { title ->
            compose.onNodeWithTag("episode_title").performScrollTo().performTextInput(title)
            compose.onNodeWithTag("episode_video_url").performScrollTo().performTextInput("https://cdn.example/$title.mp4")
            compose.onNodeWithTag("add_episode_button").performScrollTo().performClick()
        }
        compose.onNodeWithText("S01 EP02  Second").assertExists()
        compose.onNodeWithTag("save_movie_button").performScrollTo().performClick()
        // The title leaving the screen shows that the save went through and the editor form was
        // reset.
        waitGone(hasText("Moon Tales"))
        compose.onNodeWithTag("admin_tab_LIBRARY").performScrollTo().performClick()
        waitFor(hasText("Moon Tales"))
        // The library subtitle joins the year and the last episode code, here 2024 and S01 EP02.
        compose.onNodeWithText("2024 • S01 EP02").assertExists()
        compose.onNodeWithTag("admin_back").performClick()
        // Matches the title only inside home_grid, so the library's copy does not satisfy the
        // wait.
        waitFor(hasText("Moon Tales") and hasAnyAncestor(hasTestTag("home_grid")))
    }

    @Test
    fun aTitleIsEditedThenDeletedAfterTheConfirmation() {
        openPanel("LIBRARY")
        waitFor(hasTestTag("admin_library_row_old1"))
        // Opening Edit loads the movie into the editor, whose header quotes the current title.
        compose.onNode(inRow("admin_library_row_old1", "Edit")).performClick()
        compose.onNodeWithText("Edit \"Old Reel\"").assertExists()
        // Clears the prefilled title first; otherwise the typed text would be added to Old Reel.
        compose.onNodeWithTag("editor_title").performTextClearance()
        compose.onNodeWithTag("editor_title").performTextInput("Old Reel Remastered")
        compose.onNodeWithTag("save_movie_button").performScrollTo().performClick()
        // The editor heading returning to Add a Title marks the save as finished.
        waitFor(hasText("Add a Title"))
        compose.onNodeWithTag("admin_tab_LIBRARY").performScrollTo().performClick()
        waitFor(hasText("Old Reel Remastered"))
        // Only the title changed, so this movie's subtitle still reads its year followed by HD.
        compose.onNodeWithText("1999 • HD").assertExists()
        compose.onNode(inRow("admin_library_row_old1", "Delete")).performClick()
        // The row's button is matched by content description, so this text match finds only the
        // confirmation's Delete button.
        compose.onNodeWithText("Delete").performClick()
        waitGone(hasTestTag("admin_library_row_old1"))
        // Reads the repository directly to check that the delete reached storage and not just the
        // screen.
        check(runBlocking { StreamRepository().fetchMovies() }.none { it.id == "old1" })
    }

    @Test
    fun categoriesAndTagsAreAddedDeletedAndSeeded() {
        val viewModel = openPanel("EDITOR")
        // The tag contains spaces and an ampersand and is matched exactly as written.
        compose.onNodeWithTag("admin_section_Categories & Tags").performClick()
        compose.onNodeWithText("New Category").performTextInput("Westerns")
        compose.onNodeWithTag("add_category_button").performClick()
        waitFor(hasContentDescription("Delete Westerns"))
        compose.onNode(hasContentDescription("Delete Westerns")).performClick()
        waitGone(hasContentDescription("Delete Westerns"))
        // Typed in lower case as xr, while the delete button's description reads XR, so the tag is
        // shown upper-cased.
        compose.onNodeWithText("New Tag").performTextInput("xr")
        compose.onNodeWithTag("add_tag_button").performClick()
        waitFor(hasContentDescription("Delete XR"))
        compose.onNode(hasContentDescription("Delete XR")).performClick()
        waitGone(hasContentDescription("Delete XR"))
        // Seeding restores the default categories, such as Hollywood. The tag check reads the view
        // model because every name in DEFAULT_TAGS need not be on screen at once.
        compose.onNodeWithTag("seed_defaults_button").performClick()
        waitFor(hasContentDescription("Delete Hollywood"))
        compose.waitUntil(10_000) { viewModel.uiState.value.tags.map { it.name }.containsAll(StreamDefaults.DEFAULT_TAGS) }
    }

    @Test
    fun aModeratedRequestShowsItsStatusAndReplyOnTheRequestScreen() {
        openPanel("REQUESTS")
        val card = "admin_request_card_$requestId"
        waitFor(hasTestTag(card))
        // Scoping each match to this request's card stops these generic labels from matching
        // another request's controls.
        compose.onNode(hasText("Admin Reply") and hasAnyAncestor(hasTestTag(card))).performTextInput("Added in 4K")
        compose.onNode(hasText("Mark Added") and hasAnyAncestor(hasTestTag(card))).performClick()
        // The button flipping to Mark Pending shows that the new status was applied to the card.
        waitFor(hasText("Mark Pending") and hasAnyAncestor(hasTestTag(card)))
        compose.onNodeWithTag("admin_back").performClick()
        compose.onNodeWithTag("home_requests").performClick()
        // Matcher for nodes inside this request's card on the public requests screen.
        val publicCard = hasAnyAncestor(hasTestTag("public_request_card_$requestId"))
        waitFor(hasText("Added in 4K") and publicCard)
        // The public card shows the status word Added next to the admin's reply.
        compose.onNode(hasText("Added") and publicCard).assertExists()
    }

    @Test
    fun aSignupTicketIsApproved() {
        openPanel("SIGNUPS")
        waitFor(hasTestTag("admin_approve_$ticketCode"))
        compose.onNodeWithTag("admin_approve_$ticketCode").performClick()
        // The card leaving the list under the filter currently in effect marks the approval.
        waitGone(hasTestTag("signup_ticket_card_$ticketCode"))
        // Opens the All filter, whose label starts with "All (" followed by a count, to find the
        // approved ticket again.
        compose.onNodeWithText("All (", substring = true).performClick()
        waitFor(hasText("Approved") and hasAnyAncestor(hasTestTag("signup_ticket_card_$ticketCode")))
        // check throws IllegalStateException if an approve button for this ticket is still shown.
        check(!has(hasTestTag("admin_approve_$ticketCode")))
    }

    @Test
    fun thePanelRefusesAPlainUser() {
        val viewModel = openPanel("DASHBOARD")
        // The pending tickets are counted on opening, before the view model's next poll.
        val pending = runBlocking { StreamRepository().fetchAllSignupTickets() }.count { it.status == SignupRequestStatus.PENDING }
        // The Signups pending tile must show that count; for example, it shows 2 when neither
        // seeded ticket has been approved yet.
        waitFor(hasText("$pending") and hasAnyAncestor(hasTestTag("stat_Signups pending")))
        // Signing out while the panel is open must switch it to the admin_refused view and remove
        // the tabs.
        viewModel.signOut()
        waitFor(hasTestTag("admin_refused"))
        check(!has(hasTestTag("admin_tab_DASHBOARD")))
    }
}
