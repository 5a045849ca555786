package com.example.viewmodel

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import com.example.models.MovieItem
import com.example.models.UserRole
import com.example.services.SessionStore
import com.example.services.StreamRepository
import com.example.services.UpdateSyncJobService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class UpdateSyncJobServiceTest {
    private val backend = Backend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = StreamRepository()

    @After
    fun stop() = backend.stop()

    /**
     * Builds a new service for each run, starts the job by hand and runs the main looper until the
     * shadow reports that jobFinished was called.
     */
    private fun runSyncOnce() {
        val service = Robolectric.buildService(UpdateSyncJobService::class.java).create().get()
        // The parameters are built directly, with job id 9043 and empty extras, since no
        // JobScheduler starts this job.
        val params = JobParameters(null, "", 9_043, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        service.onStartJob(params)
        waitFor { Shadow.extract<ShadowJobService>(service).isJobFinished }
    }

    @Test
    fun aSyncNotifiesANewTitleButNotTheUsersOwnChatMessage() {
        // The guest chat id is created before any sync, so the later message lands in the thread
        // the service treats as the user's own.
        val guestId = SessionStore(app).getOrCreateGuestChatId()
        runBlocking { repository.saveMovie(MovieItem(title = "Old title")) }
        runSyncOnce()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.size())

        runBlocking {
            repository.saveMovie(MovieItem(title = "Brand new title"))
            repository.sendSupportChatMessage(
                chatId = guestId, text = "Is there a new season?", isFromAdmin = false, senderName = "Guest",
                senderRole = UserRole.USER, senderAvatarUrl = "", userName = "Guest", userEmail = "", userAvatarUrl = ""
            )
        }
        runSyncOnce()

        // single() fails if the user's own message also raised a notification.
        val text = notifications.allNotifications.single().extras.getString("android.text")
        assertTrue(text!!.contains("Brand new title"))
    }
}
