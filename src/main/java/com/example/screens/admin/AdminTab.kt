/*
 * Lists the admin screen's tabs. Each tab pairs a display label with a rounded icon for the
 * selected state and an outlined icon for the unselected state. Declaration order fixes each
 * entry's ordinal and its place in entries.
 */
package com.example.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBox as OutlinedAddBox
import androidx.compose.material.icons.outlined.Campaign as OutlinedCampaign
import androidx.compose.material.icons.outlined.Dashboard as OutlinedDashboard
import androidx.compose.material.icons.outlined.Forum as OutlinedForum
import androidx.compose.material.icons.outlined.Lock as OutlinedLock
import androidx.compose.material.icons.outlined.ManageAccounts as OutlinedManageAccounts
import androidx.compose.material.icons.outlined.VerifiedUser as OutlinedVerifiedUser
import androidx.compose.material.icons.outlined.VideoLibrary as OutlinedVideoLibrary
import androidx.compose.material.icons.rounded.AddBox
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

// ── Tab definitions ───────────────────────────────────────────────────────────
enum class AdminTab(val label: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
    /**
     * Outlined icons are imported under an Outlined prefix because they share names with the
     * rounded ones. The alias renames the extension property, hence
     * Icons.Outlined.OutlinedDashboard.
     */
    DASHBOARD("Stats",    Icons.Rounded.Dashboard,       Icons.Outlined.OutlinedDashboard),
    /**
     * Labels need not match entry names: DASHBOARD shows Stats, and EDITOR shows Add.
     */
    EDITOR("Add",         Icons.Rounded.AddBox,          Icons.Outlined.OutlinedAddBox),
    LIBRARY("Library",    Icons.Rounded.VideoLibrary,    Icons.Outlined.OutlinedVideoLibrary),
    POSTS("Posts",        Icons.Rounded.Campaign,        Icons.Outlined.OutlinedCampaign),
    REQUESTS("Requests",  Icons.Rounded.Forum,           Icons.Outlined.OutlinedForum),
    SIGNUPS("Signups",    Icons.Rounded.VerifiedUser,    Icons.Outlined.OutlinedVerifiedUser),
    TEAM("Team",          Icons.Rounded.ManageAccounts,  Icons.Outlined.OutlinedManageAccounts),
    /**
     * Kotlin allows the trailing comma after the last entry, and no semicolon is needed because
     * the enum has no body.
     */
    STAFF_CHAT("Staff Room", Icons.Rounded.Lock,        Icons.Outlined.OutlinedLock),
}
