/*
 * Runs one background sync per scheduled job: it fetches content and chat data, then passes the
 * results to the notification manager, which decides what to show. Movie and community-post
 * fetches always start first. A signed-in user with developer mode also gets admin support
 * threads, staff chat and, if allowed, signup tickets. Everyone else gets their own support thread
 * and any pending signup ticket. Each fetch runs in its own async task, and a failed fetch gives
 * an empty or null result.
 */
package com.example.services

import android.app.job.JobParameters
import android.app.job.JobService
import com.example.models.SignupRequestTicket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class UpdateSyncJobService : JobService() {

    /**
     * Holds the current run so a new start or a stop request can cancel it.
     */
    private var activeJob: Job? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope; the IO dispatcher
     * suits the network fetches. onDestroy cancels this scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        // Cancels any run still in progress so two syncs never overlap.
        activeJob?.cancel()
        activeJob = serviceScope.launch {
            try {
                val rtdb = FirebaseRtdbService()
                val sessionStore = SessionStore(applicationContext)
                val user = sessionStore.loadUser()

                // coroutineScope returns only after every async child ends, so the finally block
                // runs after all fetches.
                coroutineScope {
                    // runCatching turns a failed fetch into an empty list, so one failure does not
                    // stop the other fetches.
                    val monitoredMoviesDeferred = async { runCatching { rtdb.fetchMovies() }.getOrDefault(emptyList()) }
                    val monitoredPostsDeferred = async { runCatching { rtdb.fetchCommunityPosts() }.getOrDefault(emptyList()) }

                    if (user != null && user.role.canUseDeveloperMode) {
                        val adminThreadsDeferred = async { runCatching { rtdb.fetchAllSupportChatThreads(user.idToken) }.getOrDefault(emptyList()) }
                        // Signup tickets are fetched only when the role can manage signups;
                        // otherwise the null deferred becomes an empty list when awaited.
                        val adminSignupsDeferred = if (user.role.canManageSignups) async { runCatching { rtdb.fetchAllSignupTickets(user.idToken) }.getOrDefault(emptyList<SignupRequestTicket>()) } else null
                        val staffChatsDeferred = async { runCatching { rtdb.fetchStaffChatMessages(authToken = user.idToken) }.getOrDefault(emptyList()) }

                        val monitoredMovies = monitoredMoviesDeferred.await()
                        val monitoredPosts = monitoredPostsDeferred.await()
                        
                        // When both lists are empty, as when both fetches failed, the new-content
                        // check is skipped.
                        if (monitoredMovies.isNotEmpty() || monitoredPosts.isNotEmpty()) {
                            YellowFlixNotificationManager.checkAndNotifyNewContent(applicationContext, monitoredMovies, monitoredPosts)
                        }

                        val adminThreads = adminThreadsDeferred.await()
                        val adminSignups = adminSignupsDeferred?.await() ?: emptyList()
                        YellowFlixNotificationManager.checkAndNotifyAdminChatMessages(applicationContext, adminThreads, adminSignups)

                        val staffChats = staffChatsDeferred.await()
                        if (staffChats.isNotEmpty()) {
                            YellowFlixNotificationManager.checkAndNotifyStaffChatMessages(applicationContext, staffChats, user.uid)
                        }
                    } else {
                        // A null or blank uid falls back to the session store's guest chat id.
                        val userChatId = user?.uid?.takeIf { it.isNotBlank() } ?: sessionStore.getOrCreateGuestChatId()
                        val myThreadDeferred = async { runCatching { rtdb.fetchSupportChatThread(userChatId, user?.idToken) }.getOrNull() }

                        val pending = sessionStore.loadPendingSignup()
                        // Only a pending signup that has a code leads to a ticket fetch; otherwise
                        // myTicket stays null.
                        val myTicketDeferred = pending?.code?.let { async { runCatching { rtdb.fetchSignupTicket(it) }.getOrNull() } }

                        val monitoredMovies = monitoredMoviesDeferred.await()
                        val monitoredPosts = monitoredPostsDeferred.await()
                        
                        if (monitoredMovies.isNotEmpty() || monitoredPosts.isNotEmpty()) {
                            YellowFlixNotificationManager.checkAndNotifyNewContent(applicationContext, monitoredMovies, monitoredPosts)
                        }

                        val myThread = myThreadDeferred.await()
                        val myTicket = myTicketDeferred?.await()
                        
                        YellowFlixNotificationManager.checkAndNotifyUserChatMessages(applicationContext, myThread, myTicket)
                    }
                }
            } finally {
                // Runs after success, failure or cancellation, so a follow-up is always scheduled.
                // Passing false to jobFinished asks for no reschedule.
                UpdateSyncScheduler.scheduleFastFollowUp(applicationContext)
                jobFinished(params, false)
            }
        }
        // True tells the system the work goes on asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        activeJob?.cancel()
        // True asks the system to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }
}
