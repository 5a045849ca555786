/*
 * Records chat messages and status changes for signup requests under the path
 * signup_requests/<code>, with every write going through executeJson. Sending a message POSTs it
 * to the request's messages list, then PATCHes the request node with the code, a timestamp and the
 * sender side's last-seen time. A status update PATCHes the node first and then reuses the message
 * path to post an admin notice.
 */
package com.example.services

import com.example.models.SignupRequestStatus
import com.example.models.UserRole
import org.json.JSONObject

class FirebaseRtdbService {

    /**
     * Posts a chat message to a signup request and refreshes the request's metadata.
     * Returns the pushed message key, or an empty string if the response can't be parsed.
     */
    suspend fun sendSignupChatMessage(
        code: String,
        text: String,
        isFromAdmin: Boolean,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        authToken: String?
    ): String {
        val safeCode = requireSafeCodeKey(code)
        // Trimming comes before take(600), so whitespace-only text becomes empty and is rejected
        // on the next line. A 700-character message keeps only its first 600 characters.
        val cleanText = text.trim().take(600)
        require(cleanText.isNotEmpty()) { "Message cannot be empty" }
        val now = System.currentTimeMillis()
        val payload = JSONObject().apply {
            put("text", cleanText)
            put("isFromAdmin", isFromAdmin)
            // Non-admin messages always store "Unknown", the USER role and an empty avatar,
            // whatever the caller passes. A blank admin name falls back to a fixed default.
            put("senderName", if (isFromAdmin) senderName.trim().ifBlank { "Yellow Flix" } else "Unknown")
            put("senderRole", if (isFromAdmin) senderRole.value else UserRole.USER.value)
            put("senderAvatarUrl", if (isFromAdmin) sanitizeSafeUrl(senderAvatarUrl) else "")
            put("createdAt", now)
        }
        val res = executeJson("signup_requests/$safeCode/messages", "POST", payload.toString(), authToken)

        // This patch runs only after the POST call returns.
        val metaPatch = JSONObject().apply {
            put("code", safeCode)
            put("displayName", "Unknown")
            put("updatedAt", now)
            // Only the sender side's last-seen stamp moves, and it shares the message's createdAt
            // value.
            if (isFromAdmin) {
                put("adminLastSeenAt", now)
            } else {
                put("userLastSeenAt", now)
            }
        }
        executeJson("signup_requests/$safeCode", "PATCH", metaPatch.toString(), authToken)

        // The POST response carries the generated key under "name"
        return runCatching { JSONObject(res).optString("name", "") }.getOrDefault("")
    }

    /**
     * Sets the status of a signup request and posts a best-effort admin notice into its chat.
     */
    suspend fun updateSignupTicketStatus(
        code: String,
        status: SignupRequestStatus,
        adminName: String,
        adminRole: UserRole,
        adminAvatarUrl: String,
        authToken: String?
    ) {
        val safeCode = requireSafeCodeKey(code)
        val now = System.currentTimeMillis()
        val patch = JSONObject().apply {
            put("code", safeCode)
            put("displayName", "Unknown")
            put("status", status.value)
            put("updatedAt", now)
        }
        // The status is written before the notice, so a notice failure leaves the new status in
        // place.
        executeJson("signup_requests/$safeCode", "PATCH", patch.toString(), authToken)

        // The when must cover every status, so adding a status means adding its notice here.
        val noticeText = when (status) {
            SignupRequestStatus.PENDING -> "Verification request reopened as Pending."
            SignupRequestStatus.APPROVED -> "Signup approved! Your Yellow Flix account is now being activated automatically."
            SignupRequestStatus.REJECTED -> "Your signup verification request was declined by Admin."
        }
        // A failed notice does not fail the status update
        runCatching {
            sendSignupChatMessage(safeCode, noticeText, true, adminName, adminRole, adminAvatarUrl, authToken)
        }
    }
}
