/*
 * Raises local notifications for the news that the background sync and the live polling find: new
 * titles, new community posts, and chat messages written by someone else. Each kind keeps a
 * watermark, the newest time already notified or seen, in SharedPreferences, so a later run only
 * reports what came after it. A kind met for the first time only records its watermark, so the
 * first run does not bring up old items.
 */
package com.example.services

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.R
import com.example.models.CommunityPostItem
import com.example.models.MovieItem
import com.example.models.SignupRequestTicket
import com.example.models.StaffChatMessage
import com.example.models.SupportChatThread
import com.example.models.TeamDirectSummary

object YellowFlixNotificationManager {
    private const val PREFS_NAME = "yellow_flix_notification_prefs"
    private const val CHANNEL_CONTENT = "yellow_flix_new_content"
    private const val CHANNEL_CHAT = "yellow_flix_chat"
    private const val KEY_MOVIES = "last_movie_at"
    private const val KEY_POSTS = "last_post_at"
    private const val KEY_ADMIN_CHAT = "last_admin_chat_at"
    private const val KEY_USER_CHAT = "last_user_chat_at"
    private const val KEY_STAFF_CHAT = "last_staff_chat_at"
    private const val KEY_TEAM_DM = "last_team_dm_at"

    fun ensureChannels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL_CONTENT, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("New titles & posts").build())
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL_CHAT, NotificationManagerCompat.IMPORTANCE_HIGH).setName("Chat messages").build())
    }

    fun checkAndNotifyNewContent(context: Context, movies: List<MovieItem>, posts: List<CommunityPostItem>) {
        notifyNewer(context, KEY_MOVIES, CHANNEL_CONTENT, "New on Yellow Flix", movies.map { it.createdAt to it.title })
        notifyNewer(context, KEY_POSTS, CHANNEL_CONTENT, "New community post", posts.map { it.createdAt to it.title })
    }

    // For staff: what users wrote in their support threads and signup chats.
    fun checkAndNotifyAdminChatMessages(context: Context, threads: List<SupportChatThread>, signupTickets: List<SignupRequestTicket>) {
        val fromUsers = threads.flatMap { thread ->
            thread.messages.filter { !it.isFromAdmin }.map { it.createdAt to "${thread.userName.ifBlank { "Guest" }}: ${it.text}" }
        } + signupTickets.flatMap { ticket ->
            ticket.messages.filter { !it.isFromAdmin }.map { it.createdAt to "Signup ${ticket.code}: ${it.text}" }
        }
        notifyNewer(context, KEY_ADMIN_CHAT, CHANNEL_CHAT, "New support message", fromUsers)
    }

    fun checkAndNotifyStaffChatMessages(context: Context, messages: List<StaffChatMessage>, myUid: String) {
        val fromOthers = messages.filter { it.senderUid != myUid }.map { it.createdAt to "${it.senderName}: ${it.text}" }
        notifyNewer(context, KEY_STAFF_CHAT, CHANNEL_CHAT, "New staff room message", fromOthers)
    }

    fun checkAndNotifyTeamDirectMessages(context: Context, summaries: List<TeamDirectSummary>, myUid: String) {
        val fromOthers = summaries.filter { it.lastSenderUid != myUid }.map { it.updatedAt to "${it.lastSenderName}: ${it.lastMessageText}" }
        notifyNewer(context, KEY_TEAM_DM, CHANNEL_CHAT, "New direct message", fromOthers)
    }

    // For members and guests: the admins' replies in their own support thread and signup chat.
    fun checkAndNotifyUserChatMessages(context: Context, thread: SupportChatThread?, ticket: SignupRequestTicket?) {
        val fromAdmins = thread?.messages.orEmpty().filter { it.isFromAdmin }.map { it.createdAt to "${it.senderName}: ${it.text}" } +
            ticket?.messages.orEmpty().filter { it.isFromAdmin }.map { it.createdAt to "${it.senderName}: ${it.text}" }
        notifyNewer(context, KEY_USER_CHAT, CHANNEL_CHAT, "New reply from Admin", fromAdmins)
    }

    fun markChatMessagesSeen(context: Context, isAdmin: Boolean, latestMessageAt: Long) {
        val key = if (isAdmin) KEY_ADMIN_CHAT else KEY_USER_CHAT
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(key, maxOf(prefs.getLong(key, 0L), latestMessageAt)).apply()
    }

    private fun notifyNewer(context: Context, key: String, channel: String, title: String, items: List<Pair<Long, String>>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(key)) {
            prefs.edit().putLong(key, items.maxOfOrNull { it.first } ?: System.currentTimeMillis()).apply()
            return
        }
        val seen = prefs.getLong(key, 0L)
        val fresh = items.filter { it.first > seen }.sortedBy { it.first }
        if (fresh.isEmpty()) return
        prefs.edit().putLong(key, fresh.last().first).apply()

        val text = if (fresh.size == 1) fresh[0].second else "${fresh.size} new: " + fresh.takeLast(3).joinToString(" · ") { it.second }
        // The job can run in a process where MainActivity has not created the channels.
        ensureChannels(context)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_yellow_flix_cinema_logo_1797066429477)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(launch?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) })
            .build()
        NotificationManagerCompat.from(context).notify(key.hashCode(), notification)
    }
}
