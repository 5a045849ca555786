package com.example

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.models.CommunityPostItem
import com.example.services.StreamRepository
import com.example.viewmodel.Backend
import com.example.viewmodel.StreamViewModel
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The users' community feed, driven through MainActivity against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommunityFeedTest {
    /**
     * Shared by the class's one test: the Backend and the id returned for the seeded post.
     */
    companion object {
        private lateinit var backend: Backend
        private lateinit var postId: String

        /**
         * Runs once before the test; the repository calls finish inside runBlocking before the
         * activity starts.
         */
        @BeforeClass @JvmStatic
        fun seed() {
            backend = Backend()
            runBlocking {
                val repo = StreamRepository()
                repo.signUp("Ann", "ann@gmail.com", "secret-1")
                // createdAt is the current time in milliseconds; Dune and Heat are the options the
                // test can vote on.
                postId = repo.saveCommunityPost(
                    CommunityPostItem(title = "Weekend poll", pollQuestion = "Next title?", pollOptions = listOf("Dune", "Heat"), createdAt = System.currentTimeMillis())
                )
            }
        }

        /**
         * Stops the Backend once, after the class's test has run.
         */
        @AfterClass @JvmStatic
        fun stop() = backend.stop()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches whole text only, so waiting for 1 like is not satisfied by a longer label that
     * merely contains it.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aGuestReadsAndASignedInUserLikesCommentsRepliesAndVotes() {
        // The view model may keep the user of an earlier test (the lifecycle factory holds the first
        // Application), so the feed is opened signed out.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[StreamViewModel::class.java].signOut() }
        waitForTag("home_community")
        compose.onNodeWithTag("home_community").performClick()
        waitForTag("community_like_$postId")
        // Signed out, the post's like button is shown but disabled.
        compose.onNodeWithTag("community_like_$postId").assertIsNotEnabled()
        // The feed's Sign in text leads to the auth screen.
        compose.onNodeWithText("Sign in").performClick()
        waitForTag("auth_email_input")
        compose.onNodeWithTag("auth_email_input").performTextInput("ann@gmail.com")
        compose.onNodeWithTag("auth_password_input").performTextInput("secret-1")
        compose.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
        // After sign-in the app lands on home, so the feed is opened again.
        waitForTag("home_community")
        compose.onNodeWithTag("home_community").performClick()
        waitForTag("community_like_$postId")

        compose.onNodeWithTag("community_like_$postId").performClick()
        // Each action is confirmed by its counter text; one like shows as 1 like.
        waitForText("1 like")
        compose.onNodeWithTag("community_comments_$postId").performClick()
        compose.onNodeWithTag("community_comment_input").performScrollTo().performTextInput("See you there")
        compose.onNodeWithTag("community_comment_input_send").performClick()
        waitForText("1 comment")
        compose.onNodeWithText("Reply").performScrollTo().performClick()
        compose.onNodeWithTag("community_reply_input").performScrollTo().performTextInput("Me too")
        compose.onNodeWithTag("community_reply_input_send").performClick()
        // The reply counts as a comment too, raising 1 comment to 2 comments.
        waitForText("2 comments")
        compose.onNodeWithText("Me too").assertExists()
        // Votes for Heat, one of the seeded poll's two options.
        compose.onNodeWithText("Heat").performScrollTo().performClick()
        waitForText("1 vote")
        // onNodeWithText needs a single match, so only one Delete is on screen. Going from 2
        // comments to 0 shows that its reply went with the comment.
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        waitForText("0 comments")
    }
}
