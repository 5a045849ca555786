package com.example.viewmodel

import com.example.models.PendingLocalSignup
import kotlinx.coroutines.flow.update

internal suspend fun StreamViewModel.openUserVerificationChat(pending: PendingLocalSignup) {
    // Fetch the existing ticket and create one only if fetching throws or returns null; if both
    // fail, the ticket is null.
    val ticket = runCatching { repository.fetchSignupTicket(pending.code) }.getOrNull()
        ?: runCatching { repository.createSignupTicket(pending.code) }.getOrNull()

    // A null ticket or a null message list counts as the code not being in the chat.
    val codeAlreadyInChat = ticket?.messages?.any { message ->
        message.text.contains(pending.code, ignoreCase = true)
    } == true

    // Skip resending only when the flag is set and the code is also visible in the ticket, so a
    // flagged code missing from the chat is sent again.
    if (pending.codeAutoSent && codeAlreadyInChat) {
        refreshSignupTicket(isAdmin = false, code = pending.code)
        if (_uiState.value.currentUser?.role?.canManageSignups == true) {
            refreshAllSignupTickets()
        }
        return
    }

    val autoMessage = "Hello Admin! Here is my signup verification code: ${pending.code}\nPlease verify and approve my account."

    runCatching {
        repository.sendSignupChatMessage(
            code = pending.code,
            text = autoMessage,
            isFromAdmin = false,
            senderName = "Unknown"
        )
    }.onSuccess {
        sessionStore.markPendingCodeAutoSent()
        _uiState.update {
            // If the state has no pending signup, the passed-in one is stored with the flag set.
            it.copy(pendingSignup = it.pendingSignup?.copy(codeAutoSent = true) ?: pending.copy(codeAutoSent = true))
        }
    }.onFailure { error ->
        _uiState.update {
            it.copy(
                errorMessage = error.message ?: "Could not deliver verification code. Retrying…"
            )
        }
    }

    // Refresh runs whether the send succeeded or failed.
    refreshSignupTicket(isAdmin = false, code = pending.code)
    if (_uiState.value.currentUser?.role?.canManageSignups == true) {
        refreshAllSignupTickets()
    }
}
