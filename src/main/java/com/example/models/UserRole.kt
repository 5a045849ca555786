/*
 * Defines five ranked roles and derives every permission by comparing ranks, so a higher role
 * keeps all rights of lower ones. fromRaw turns stored strings into a role, and the other methods
 * read rank or identity.
 */
package com.example.models

import java.util.Locale

enum class UserRole(val value: String, val label: String, val rank: Int) {
    OWNER("owner", "Owner", 4),
    OWNER_WIFE("owner_wife", "Owner Wife", 3),
    MANAGER("manager", "Manager", 2),
    STAFF("staff", "Staff", 1),
    USER("user", "Member", 0);

    /**
     * Thresholds compare ranks: MANAGER (2) passes the STAFF (1) check, while USER (0) fails it.
     */
    val canUseDeveloperMode: Boolean get() = rank >= STAFF.rank
    val canManageMovies: Boolean get() = rank >= STAFF.rank
    val canManageCommunity: Boolean get() = rank >= STAFF.rank
    val canManageRequests: Boolean get() = rank >= STAFF.rank
    val canManageTaxonomy: Boolean get() = rank >= MANAGER.rank
    val canManageStaff: Boolean get() = rank >= MANAGER.rank
    val canManageManagers: Boolean get() = rank >= OWNER_WIFE.rank
    val canManageOwnerWife: Boolean get() = this == OWNER
    val canManageSignups: Boolean get() = rank >= MANAGER.rank

    /**
     * A role needs a strictly higher rank and must be at least MANAGER; MANAGER over STAFF (2 > 1)
     * passes, MANAGER over MANAGER fails, and OWNER is never a target.
     */
    fun canModifyRole(targetRole: UserRole): Boolean {
        if (targetRole == OWNER) return false
        return rank > targetRole.rank && rank >= MANAGER.rank
    }

    fun publicDisplayLabel(viewerIsOwner: Boolean = false): String =
        when (this) {
            OWNER_WIFE -> if (viewerIsOwner) "Wife" else "Verified Team"
            else -> label
        }

    companion object {
        private const val OWNER_EMAIL = "owner@mail.example"

        // The owner's e-mail always resolves to OWNER; the stored value "admin" is treated as owner too.
        fun fromRaw(raw: String?, email: String = ""): UserRole {
            if (email.trim().equals(OWNER_EMAIL, ignoreCase = true)) return OWNER
            // Locale.US keeps lowercasing independent of the device locale; null, blank or unknown
            // input falls to USER.
            return when (raw?.trim()?.lowercase(Locale.US)) {
                "owner" -> OWNER
                "owner_wife", "ownerwife", "wife" -> OWNER_WIFE
                "manager" -> MANAGER
                "staff" -> STAFF
                "admin" -> OWNER
                else -> USER
            }
        }
    }
}
