/*
 * Orders UserAccountItem entries ascending by the rank roleRank gives their role, so lower ranks
 * sort first.
 */
package com.example.services

import com.example.models.UserAccountItem
import com.example.models.UserRole
import java.util.Comparator

/**
 * A role ranked exactly 5 in the map ties with unmapped roles.
 */
class FetchAllUsersRoleComparator<T>(private val roleRank: Map<UserRole, Int>) : Comparator<T> {
    // Roles missing from the rank map get rank 5.
    override fun compare(a: T, b: T): Int =
        compareValues(roleRank[(a as UserAccountItem).role] ?: 5, roleRank[(b as UserAccountItem).role] ?: 5)
}
