package com.example

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.models.CommunityPostItem
import com.example.models.UserRole
import com.example.screens.admin.AdminCommunityScreen
import com.example.services.StreamRepository
import com.example.ui.theme.YellowFlixTheme
import com.example.viewmodel.Backend
import com.example.viewmodel.StreamViewModel
import com.example.viewmodel.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The admin's post editor (AdminCommunityScreen on the admin panel's Posts tab) in MainActivity,
 * signed in as the owner, against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminCommunityEditorTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun seed() {
            backend = Backend()
            // Registered once for the class; each test signs in with these same credentials.
            runBlocking { StreamRepository().signUp("Olga", "owner@mail.example", "secret-1") }
        }

        @AfterClass @JvmStatic
        fun stop() = backend.stop()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: StreamViewModel

    /**
     * Each read blocks on a fresh repository and fetches the stored posts, so the assertions check
     * what was saved, not what the screen shows.
     */
    private val posts get() = runBlocking { StreamRepository().fetchCommunityPosts() }

    // Waits until the view model holds the saved posts and no save runs, so the screen shows them.
    private fun waitForShown(condition: (List<CommunityPostItem>) -> Boolean) =
        waitFor { !vm.uiState.value.isSaving && condition(vm.uiState.value.communityPosts) }

    /**
     * Polls up to 10 s until any node carries exactly this text.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun openEditorSignedIn() {
        // This is the instance in the activity's own view-model store, so its state is what the
        // activity holds.
        vm = ViewModelProvider(compose.activity)[StreamViewModel::class.java]
        var signedIn = false
        // The callback runs after the sign-in finishes; waitFor below idles the main looper until
        // the flag is set.
        compose.runOnUiThread { vm.signIn("owner@mail.example", "secret-1") { signedIn = true } }
        waitFor { signedIn }
        compose.runOnUiThread { vm.setDeveloperMode(true) }
        // The admin entry is tapped only once its tag appears, which is after developer mode is
        // on.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home_admin")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home_admin").performClick()
        compose.onNodeWithTag("admin_tab_POSTS").performScrollTo().performClick()
    }

    @Test
    fun thePostIsCreatedWithAPollAndAnImageEditedAndDeletedAfterConfirmation() {
        compose.onNodeWithTag("community_title_input").performTextInput("Server upgrade")
        compose.onNodeWithTag("community_image_url_input").performTextInput("https://img.example/up.jpg")
        compose.onNodeWithTag("community_poll_toggle").performScrollTo().performClick()
        compose.onNodeWithTag("community_poll_option_1").performTextInput("Yes")
        compose.onNodeWithTag("community_poll_option_2").performTextInput("No")
        compose.onNodeWithTag("publish_community_post_button").performScrollTo().performClick()
        // The view model must show one post and not be saving; otherwise the store read below
        // could race the save.
        waitForShown { it.size == 1 }
        val created = posts.single()
        assertEquals(listOf("Yes", "No"), created.pollOptions)
        assertEquals("https://img.example/up.jpg", created.imageUrl)

        // The list is the only node that can scroll to an index; it brings the row buttons and
        // then the form back into view.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasContentDescription("Edit post"))
        compose.onNodeWithContentDescription("Edit post").performClick()
        list.performScrollToNode(hasText("Update Community Post"))
        compose.onNodeWithTag("community_title_input").performTextClearance()
        compose.onNodeWithTag("community_title_input").performTextInput("Server upgraded")
        compose.onNodeWithTag("publish_community_post_button").performScrollTo().performClick()
        waitForShown { it.singleOrNull()?.title == "Server upgraded" }
        // The update kept the post's id, with no new post added.
        assertEquals(listOf(created.id), posts.map { it.id })

        list.performScrollToNode(hasContentDescription("Delete post"))
        compose.onNodeWithContentDescription("Delete post").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Checked at once: Cancel dismisses the confirmation without a deletion.
        assertEquals(1, posts.size)
        compose.onNodeWithContentDescription("Delete post").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The store itself is polled, since deleting ends with no saving state to wait for.
        waitFor { posts.isEmpty() }
    }

    // The editor of the second AdminCommunityScreen (a post list and a Uri with each save), which the panel doesn't show.
    @Test
    fun editingAnotherAuthorsPostKeepsItsAuthor() {
        val theirs = CommunityPostItem(id = "p1", title = "Old", authorUid = "ann", authorName = "Ann", authorAvatarUrl = "https://img.example/ann.jpg", authorRole = UserRole.STAFF, createdAt = 5L)
        var saved: CommunityPostItem? = null
        compose.runOnUiThread {
            // Replaces the panel with the screen alone; the save callback only records the post it
            // is given.
            compose.activity.setContent { YellowFlixTheme { AdminCommunityScreen(listOf(theirs), vm.uiState.value, vm.uiState.value.currentUser, { post, _ -> saved = post }, {}, { _, _ -> }) } }
        }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("Edit post"))
        compose.onNodeWithContentDescription("Edit post").performClick()
        compose.onNodeWithTag("publish_community_post_button").performScrollTo().performClick()
        // Publishing an unchanged post by a STAFF author keeps its id and every author field.
        assertEquals(listOf("p1", "ann", "Ann", "https://img.example/ann.jpg", UserRole.STAFF), saved!!.run { listOf(id, authorUid, authorName, authorAvatarUrl, authorRole) })
    }

    @Test
    fun aDraftWithNothingInItIsRefusedWithTheEditorsMessage() {
        compose.onNodeWithTag("publish_community_post_button").performScrollTo().performClick()
        waitForText("Add at least a title, description, photo, or a poll to publish.")
        // The refused draft reached the store as nothing.
        assertEquals(0, posts.size)
    }
}
