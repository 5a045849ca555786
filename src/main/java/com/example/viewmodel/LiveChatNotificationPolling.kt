/*
 * Runs one polling round in the caller's scope. Every fetch is started with async before any
 * await, so the requests overlap, and all results are merged in one atomic uiState update. A null
 * fetch result keeps the previous value of that state field. Users whose role can use developer
 * mode take the staff branch; everyone else, including a null user, takes the personal-chat
 * branch.
 */
package com.example.viewmodel

import android.app.Application
import com.example.models.AuthUser
import com.example.models.StaffGroupRoom
import com.example.services.YellowFlixNotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

/**
 * Live chat notifications (admin/staff + user): fetches calls, chats and signup data in parallel,
 * raises local notifications for new messages and merges the results into the UI state.
 */
internal suspend fun CoroutineScope.pollLiveChatNotifications(
    activeUser: AuthUser?,
    viewModel: StreamViewModel
) {
    val callsDeferred = async { fetchActiveCalls(viewModel, activeUser) }
    if (activeUser?.role?.canUseDeveloperMode == true) {
        val threadsDeferred = async { viewModel.fetchThreads(activeUser) }
        val ticketsDeferred = if (activeUser.role.canManageSignups) {
            async { viewModel.fetchTickets(activeUser) }
        } else null
        val groupsDeferred = async { fetchStaffGroups(viewModel, activeUser) }
        // The group id is captured before fetching so that the update can apply the fetched
        // messages only if the same group is still selected when they arrive.
        val selectedGroupId = viewModel._uiState.value.selectedStaffGroupId
        val messagesDeferred = async { fetchStaffMessages(viewModel, selectedGroupId, activeUser) }
        val directDeferred = async { fetchTeamDmSummaries(viewModel, activeUser) }
        // Team users are fetched only while the stored list is empty; once loaded, that list is
        // kept on later rounds.
        val teamDeferred = if (viewModel._uiState.value.teamUsers.isEmpty()) {
            async { viewModel.fetchTeamUsers(activeUser) }
        } else null

        val liveCalls = callsDeferred.await()
        val threads = threadsDeferred.await()
        val tickets = ticketsDeferred?.await()
        val staffGroups = groupsDeferred.await()
        val staffMessages = messagesDeferred.await()
        val directSummaries = directDeferred.await()
        val teamUsers = teamDeferred?.await()

        if (threads != null || tickets != null) {
            // When only one of threads or tickets was fetched, the other falls back to the stored
            // list, so the notification check always gets both.
            val nextThreads = threads ?: viewModel._uiState.value.supportChatThreads
            val nextTickets = tickets ?: viewModel._uiState.value.signupRequests
            YellowFlixNotificationManager.checkAndNotifyAdminChatMessages(viewModel.getApplication<Application>(), nextThreads, nextTickets)
        }
        // The staff message check is skipped when the selected id is a direct room id.
        if (staffMessages != null && !StaffGroupRoom.isDirectRoomId(selectedGroupId)) {
            YellowFlixNotificationManager.checkAndNotifyStaffChatMessages(viewModel.getApplication<Application>(), staffMessages, activeUser.uid)
        }
        if (directSummaries != null) {
            YellowFlixNotificationManager.checkAndNotifyTeamDirectMessages(viewModel.getApplication<Application>(), directSummaries, activeUser.uid)
        }

        viewModel._uiState.update { it.copy(
            activeCalls = liveCalls ?: it.activeCalls,
            supportChatThreads = threads ?: it.supportChatThreads,
            signupRequests = tickets ?: it.signupRequests,
            staffGroups = staffGroups ?: it.staffGroups,
            staffChatMessages = if (it.selectedStaffGroupId == selectedGroupId && staffMessages != null) staffMessages else it.staffChatMessages,
            teamDirectSummaries = directSummaries ?: it.teamDirectSummaries,
            teamUsers = teamUsers ?: it.teamUsers,
            joinedCallSession = if (liveCalls != null && it.joinedCallSession != null) {
                // find yields null when the joined room is no longer live, which clears the
                // session; for example, a joined room r1 with live calls [r2] gives null.
                liveCalls.find { c -> c.roomId == it.joinedCallSession.roomId }
            } else it.joinedCallSession,
            dismissedCallRoomIds = if (liveCalls != null) {
                // This keeps only dismissed ids whose rooms are still live; for example, dismissed
                // {r1, r3} with live calls [r1, r2] becomes {r1}.
                it.dismissedCallRoomIds.filter { id -> liveCalls.any { c -> c.roomId == id } }.toSet()
            } else it.dismissedCallRoomIds
        ) }
    } else {
        val threadId = viewModel.mySupportChatId
        val threadDeferred = async { fetchSupportChatThread(viewModel, threadId, activeUser) }
        // The pending ticket is fetched only when a pending signup code exists; otherwise ticket
        // stays null.
        val ticketCode = viewModel._uiState.value.pendingSignup?.code
        val ticketDeferred = ticketCode?.let { code ->
            async { fetchSignupTicket(viewModel, code) }
        }
        val liveCalls = callsDeferred.await()
        val thread = threadDeferred.await()
        val ticket = ticketDeferred?.await()
        if (thread != null || ticket != null) {
            YellowFlixNotificationManager.checkAndNotifyUserChatMessages(viewModel.getApplication<Application>(), thread, ticket)
        }
        viewModel._uiState.update { it.copy(
            activeCalls = liveCalls ?: it.activeCalls,
            mySupportChatThread = thread ?: it.mySupportChatThread,
            activeSignupTicket = if (ticket != null && it.activeSignupTicket?.code == ticket.code) ticket
                else it.activeSignupTicket ?: ticket,
            joinedCallSession = if (liveCalls != null && it.joinedCallSession != null) {
                // This is the same joined-session rule as in the staff branch: the session is
                // cleared once its room stops being live.
                liveCalls.find { c -> c.roomId == it.joinedCallSession.roomId }
            } else it.joinedCallSession,
            dismissedCallRoomIds = if (liveCalls != null) {
                // As in the staff branch, dismissed ids are pruned to rooms that are still live,
                // and only when the call fetch succeeded.
                it.dismissedCallRoomIds.filter { id -> liveCalls.any { c -> c.roomId == id } }.toSet()
            } else it.dismissedCallRoomIds
        ) }
    }
}
