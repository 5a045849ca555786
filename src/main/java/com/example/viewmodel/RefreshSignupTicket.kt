/*
 * Refreshes one signup ticket for an admin or its user, marks the other side's messages seen, and
 * writes the ticket into UI state as the active request. A failed fetch returns without changing
 * anything.
 */
package com.example.viewmodel

import com.example.models.SignupRequestStatus
import com.example.services.YellowFlixNotificationManager
import kotlinx.coroutines.flow.update
import kotlin.math.max

internal suspend fun StreamViewModel.refreshSignupTicket(
    isAdmin: Boolean,
    code: String
) {
    // Only admins send an ID token with the fetch and seen-marking calls; users pass null.
    val adminIdToken = if (isAdmin) {
        _uiState.value.currentUser?.idToken
    } else {
        null
    }
    val ticket = runCatching {
        repository.fetchSignupTicket(code, adminIdToken)
    }.getOrNull() ?: return
    // Only messages written by the other side count as unread for this viewer.
    val unreadMessages = ticket.messages.filter { message ->
        if (isAdmin) {
            !message.isFromAdmin
        } else {
            message.isFromAdmin
        }
    }
    // Zero when the other side has written nothing, which skips both the seen update and the
    // notification call.
    val latestMessageAt = unreadMessages.maxOfOrNull { it.createdAt } ?: 0L
    val existingSeenAt = if (isAdmin) ticket.adminLastSeenAt else ticket.userLastSeenAt
    var resolvedTicket = ticket
    if (latestMessageAt > existingSeenAt) {
        // Taking the max keeps the mark at or after the newest message, e.g. latest 5000 with
        // clock 4000 gives 5000.
        val seenAt = max(System.currentTimeMillis(), latestMessageAt)
        // A failure here is ignored; the local ticket still records the new seen time.
        runCatching {
            repository.markSignupChatSeen(code, isAdmin, seenAt, adminIdToken)
        }
        resolvedTicket = if (isAdmin) {
            resolvedTicket.copy(adminLastSeenAt = seenAt)
        } else {
            resolvedTicket.copy(userLastSeenAt = seenAt)
        }
    }
    if (latestMessageAt > 0L) {
        YellowFlixNotificationManager.markChatMessagesSeen(
            getApplication(),
            isAdmin,
            latestMessageAt
        )
    }

    val storedPendingStatus = _uiState.value.pendingSignup?.status
    _uiState.update { state ->
        val updatedRequests = if (state.signupRequests.any { it.code == resolvedTicket.code }) {
            state.signupRequests.map { request ->
                if (request.code == resolvedTicket.code) resolvedTicket else request
            }
        } else {
            state.signupRequests
        }
        val updatedPendingSignup = if (isAdmin) {
            state.pendingSignup
        } else {
            // Only a pending signup with the same code takes the ticket's status; otherwise it is
            // kept as is.
            state.pendingSignup?.takeIf { it.code == resolvedTicket.code }
                ?.copy(status = resolvedTicket.status)
                ?: state.pendingSignup
        }
        state.copy(
            signupRequests = updatedRequests,
            pendingSignup = updatedPendingSignup,
            activeSignupTicket = resolvedTicket
        )
    }

    if (!isAdmin) {
        val pending = _uiState.value.pendingSignup
        // Runs after the state update, persisting a changed status and finishing the signup once
        // it is approved.
        if (pending != null && pending.code == ticket.code) {
            if (ticket.status != storedPendingStatus) {
                sessionStore.updatePendingStatus(ticket.status)
            }
            if (ticket.status == SignupRequestStatus.APPROVED) {
                finalizeApprovedPendingSignup()
            }
        }
    }
}
