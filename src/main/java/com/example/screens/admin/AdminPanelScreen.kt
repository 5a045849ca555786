/*
 * The admin panel's frame: a top bar with the way back, the row of AdminTab entries and the
 * selected tab's content, which the caller draws. A user whose role may not use developer mode
 * gets a refusal instead of the tabs. Beside it: the Stats tab's content and a two-way section
 * switch that tabs holding two screens (Add, Signups) put above them.
 */
package com.example.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.EliteEmptyStateCard
import com.example.widgets.StreamStatCard

/**
 * The caller owns selectedTab and draws each tab's content; this frame only reports taps through
 * onSelectTab.
 */
@Composable
fun AdminPanelScreen(
    uiState: StreamUiState,
    selectedTab: AdminTab,
    onSelectTab: (AdminTab) -> Unit,
    onBack: () -> Unit,
    content: @Composable (AdminTab) -> Unit
) {
    Column(Modifier.fillMaxSize().background(oledBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("admin_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = textPrimary)
            }
            Text("Admin Panel", style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        }
        // The role decides, not the developer-mode switch: a plain member never gets the tabs.
        if (!uiState.canToggleDeveloperMode) {
            // The refusal fills the space where the tabs would be.
            Box(Modifier.fillMaxSize().padding(24.dp).testTag("admin_refused"), contentAlignment = Alignment.Center) {
                EliteEmptyStateCard("Admins only", "Your account's role may not open the admin panel.", Icons.Rounded.Lock)
            }
            // Leaving the Column here skips the tab row and content, so content is never called
            // for a refused user.
            return@Column
        }
        // The selected index is the tab's ordinal. This matches because the tabs below are drawn
        // in AdminTab.entries order.
        ScrollableTabRow(
            selectedTabIndex = selectedTab.ordinal,
            containerColor = oledBackground,
            contentColor = amberAccent,
            edgePadding = 8.dp
        ) {
            AdminTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                Tab(
                    selected = selected,
                    onClick = { onSelectTab(tab) },
                    modifier = Modifier.testTag("admin_tab_${tab.name}"),
                    text = { Text(tab.label) },
                    icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null) },
                    selectedContentColor = amberAccent,
                    unselectedContentColor = textMuted
                )
            }
        }
        // The caller's content takes all the space left under the tab row.
        Box(Modifier.fillMaxSize()) { content(selectedTab) }
    }
}

/** The Stats tab: counts of what the state holds, one card each; the signup tickets load on opening. */
@Composable
fun AdminDashboardScreen(uiState: StreamUiState, onRefresh: () -> Unit) {
    // Keyed on Unit, so onRefresh runs once each time the tab enters composition, not on every
    // recomposition. The counts follow uiState as it changes.
    LaunchedEffect(Unit) { onRefresh() }
    // Each card is a label, a count and an icon. The label also forms the test tag, such as
    // "stat_Titles".
    val cards = listOf(
        Triple("Titles", uiState.movies.size, Icons.Rounded.VideoLibrary),
        Triple("Requests pending", uiState.pendingRequestsCount, Icons.Rounded.Forum),
        Triple("Signups pending", uiState.pendingSignupsCount, Icons.Rounded.VerifiedUser),
        Triple("Posts", uiState.communityPosts.size, Icons.Rounded.Campaign)
    )
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) gives two rows: Titles with Requests pending, and Signups pending with Posts.
        // weight(1f) splits each row evenly, so a fifth card would fill its row alone.
        cards.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (label, count, icon) ->
                    StreamStatCard(Modifier.weight(1f).testTag("stat_$label"), label, count.toString(), icon)
                }
            }
        }
    }
}

/** A two-way switch above [content], which draws the section picked (0 or 1). */
@Composable
fun AdminSections(first: String, second: String, content: @Composable (Int) -> Unit) {
    // The choice is held here with no key. It survives recomposition but starts again at 0, the
    // first section, when the switch leaves and returns to composition.
    var section by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp)).background(oledSurface).padding(4.dp)
        ) {
            // The index is what content receives: first gives 0 and second gives 1.
            listOf(first, second).forEachIndexed { index, label ->
                val selected = section == index
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(9.dp)).background(if (selected) amberAccent else Color.Transparent)
                        .clickable { section = index }.padding(vertical = 8.dp).testTag("admin_section_$label"),
                    contentAlignment = Alignment.Center
                ) {
                    // The selected label is dark on amber; the other is muted on the surface
                    // colour.
                    Text(label, style = MaterialTheme.typography.labelLarge.copy(color = if (selected) oledBackground else textMuted, fontWeight = FontWeight.Bold))
                }
            }
        }
        // content is called with the current section every time it changes.
        content(section)
    }
}
