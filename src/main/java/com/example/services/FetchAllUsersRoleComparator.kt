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
class FetchAllUsersRoleComparator(private val roleRank: Map<UserRole, Int>) : Comparator<UserAccountItem> {
    // Roles missing from the rank map get rank 5.
    override fun compare(a: UserAccountItem, b: UserAccountItem): Int =
        compareValues(roleRank[a.role] ?: 5, roleRank[b.role] ?: 5)
}
