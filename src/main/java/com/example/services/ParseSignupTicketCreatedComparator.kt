/*
 * Orders SignupChatMessage entries ascending by createdAt, so the oldest message comes first.
 */
package com.example.services

import com.example.models.SignupChatMessage
import java.util.Comparator

class ParseSignupTicketCreatedComparator : Comparator<SignupChatMessage> {
    override fun compare(a: SignupChatMessage, b: SignupChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
