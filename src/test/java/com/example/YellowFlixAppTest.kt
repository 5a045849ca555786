/*
 * Runs end-to-end UI tests on MainActivity: browsing filters, the player chosen for each kind of
 * video URL, the next-episode button, posting a public request and signing in. The companion seeds
 * three categories, four titles and one account once for the whole class. It also serves a
 * one-segment HLS playlist from a loopback server that records every requested path. The tests
 * share that seed and wait on test tags or texts, because data arrives asynchronously.
 */
package com.example

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.models.EpisodeItem
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.services.StreamRepository
import com.example.viewmodel.Backend
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.baseUrl
import stubs.reply
import stubs.startServer

/** Drives the real MainActivity through YellowFlixApp against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class YellowFlixAppTest {
    companion object {
        /**
         * lateinit because it is created in seed() and stopped in stop(), once for the class.
         */
        private lateinit var backend: Backend
        /**
         * The server thread appends paths while the test thread reads them, and a copy-on-write
         * list allows both without locking.
         */
        private val requestedPaths = java.util.concurrent.CopyOnWriteArrayList<String>()

        // A one-segment HLS playlist on loopback; the native player fetches its segment only
        // through an HLS media source.
        private val hlsServer = startServer(0) { exchange ->
            requestedPaths += exchange.requestURI.path
            // seg0.ts is relative to the playlist, so a player that loads /live/night-feed.m3u8
            // requests /live/seg0.ts.
            val body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n".toByteArray()
            // Only .m3u8 paths get 200. The segment request gets 404 but is still recorded, and
            // recording is all the test checks.
            exchange.reply(if (exchange.requestURI.path.endsWith(".m3u8")) 200 else 404, body, "application/vnd.apple.mpegurl")
        }

        @BeforeClass @JvmStatic
        fun seed() {
            backend = Backend()
            runBlocking {
                val repo = StreamRepository()
                // Each category's list index becomes its order: Home 0, Action 1, Drama 2.
                listOf("Home", "Action", "Drama").forEachIndexed { i, name -> repo.addCategory(name, "Genre", i) }
                repo.saveMovie(MovieItem(id = "m1", title = "Ocean Run", categories = listOf("Action"), videoUrl = "https://cdn.example/ocean.mp4"))
                // h1 points at the loopback playlist. The other titles are an mp4 (m1), a YouTube
                // watch link (y1) and a two-episode series (s1), one for each player path.
                repo.saveMovie(MovieItem(id = "h1", title = "Night Feed", categories = listOf("Action"), videoUrl = "${hlsServer.baseUrl}/live/night-feed.m3u8"))
                repo.saveMovie(MovieItem(id = "y1", title = "Trailer Time", categories = listOf("Drama"), videoUrl = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
                repo.saveMovie(
                    MovieItem(
                        id = "s1", title = "Night Shift", type = MediaType.SERIES, categories = listOf("Drama"),
                        episodes = listOf(EpisodeItem(1, 1, "Pilot", videoUrl = "https://cdn.example/e1.mp4"), EpisodeItem(1, 2, "Second", videoUrl = "https://cdn.example/e2.mp4"))
                    )
                )
                // The account the sign-in test uses, with password secret-1.
                repo.signUp("Ann", "ann@gmail.com", "secret-1")
            }
        }

        @AfterClass @JvmStatic
        fun stop() {
            backend.stop()
            hlsServer.stop(0)
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 000 ms for a node with the tag; on timeout waitUntil throws and the test
     * fails.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun browsingNarrowsTheGrid() {
        waitForTag("movie_s1")
        // Searching night keeps s1, Night Shift, and drops m1, Ocean Run.
        compose.onNodeWithTag("home_search").performTextInput("night")
        compose.waitForIdle()
        check(shown("movie_s1") && !shown("movie_m1"))
        compose.onNodeWithContentDescription("Clear search").performClick()
        // The Series chip leaves only s1, the only SERIES item.
        compose.onNodeWithTag("chip_Series").performClick()
        compose.waitForIdle()
        check(shown("movie_s1") && !shown("movie_m1") && !shown("movie_y1"))
        // chip_All resets the filter before Action. Action then shows m1 and hides s1, which is
        // filed under Drama.
        compose.onNodeWithTag("chip_All").performClick()
        compose.onNodeWithTag("chip_Action").performClick()
        compose.waitForIdle()
        check(shown("movie_m1") && !shown("movie_s1"))
    }

    @Test
    fun watchingPicksThePlayerAndMovesToTheNextEpisode() {
        waitForTag("movie_m1")
        compose.onNodeWithTag("movie_m1").performClick()
        // The mp4 opens the native player and the YouTube link opens the embed. The .m3u8 URL
        // opens the native player labelled as HLS.
        waitForTag("player_native")
        compose.onNodeWithTag("watch_back_button").performClick()
        compose.onNodeWithTag("movie_y1").performClick()
        waitForTag("player_embed")
        check(!shown("player_native"))
        compose.onNodeWithTag("watch_back_button").performClick()
        compose.onNodeWithTag("movie_h1").performClick()
        waitForTag("player_native")
        check(compose.onAllNodes(hasText("Native HLS (.m3u8)")).fetchSemanticsNodes().isNotEmpty())
        // The segment path shows up only after the player fetches through an HLS source.
        compose.waitUntil(10_000) { "/live/seg0.ts" in requestedPaths }
        compose.onNodeWithTag("watch_back_button").performClick()
        compose.onNodeWithTag("movie_s1").performClick()
        waitForTag("player_native")
        compose.onNodeWithText("NOW PLAYING • S01 EP01").assertExists()
        // The next-episode button moves playback from S01 EP01 to S01 EP02.
        compose.onNodeWithTag("next_episode_button").performScrollTo().performClick()
        compose.onNodeWithText("NOW PLAYING • S01 EP02").assertExists()
    }

    @Test
    fun aPublicRequestIsSubmittedAndListed() {
        waitForTag("home_requests")
        compose.onNodeWithTag("home_requests").performClick()
        compose.onNodeWithText("Your name").performTextInput("Bo")
        compose.onNodeWithText("What would you like to watch?").performTextInput("Dune Part Three")
        compose.onNodeWithText("Post request").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Request posted")).fetchSemanticsNodes().isNotEmpty() }
        // The snackbar stays for its own duration.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Request posted").assertExists()
        // Nodes with a set-text action are excluded, so only the listed request matches, not the
        // text left in the input field.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Dune Part Three") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun signingInShowsTheErrorThenReachesHome() {
        waitForTag("home_profile")
        compose.onNodeWithTag("home_profile").performClick()
        compose.onNodeWithTag("auth_email_input").performTextInput("ann@gmail.com")
        compose.onNodeWithTag("auth_password_input").performTextInput("wrong-pass")
        compose.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
        // A wrong password shows an error containing INVALID_PASSWORD.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("INVALID_PASSWORD", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("auth_password_input").performTextClearance()
        compose.onNodeWithTag("auth_password_input").performTextInput("secret-1")
        compose.onNodeWithTag("auth_submit_button").performScrollTo().performClick()
        // Reaching home_search with no submit button left on screen shows that sign-in succeeded.
        waitForTag("home_search")
        check(!shown("auth_submit_button"))
    }
}
