/*
 * Orders SignupChatMessage entries ascending by createdAt, so the oldest message comes first.
 */
package com.example.services

import com.example.models.SignupChatMessage
import java.util.Comparator

class ParseSignupTicketCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SignupChatMessage).createdAt, (b as SignupChatMessage).createdAt)
}
