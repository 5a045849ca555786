/*
 * The catalogue: search, the media filter, category chips and the grid of titles, with the top
 * bar's entries to community, chat, requests, profile and, for an admin, the admin panel.
 */
package com.example.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.models.MovieItem
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledSurface
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.MediaFilter
import com.example.viewmodel.StreamUiState
import com.example.widgets.AgeRatingBadge
import com.example.widgets.ContentShimmerList
import com.example.widgets.EliteEmptyStateCard
import com.example.widgets.StreamHubLogo
import com.example.widgets.TopSyncProgressBar

/**
 * Renders the catalogue screen from one StreamUiState snapshot and sends each user action back
 * through a callback, so it keeps no state of its own. A top bar holds icon buttons and, for an
 * admin, a badge. Below it sit a search field and one scrolling strip of media-filter and category
 * chips. The body then picks a loading placeholder, an error with retry, an empty card or the
 * poster grid. Fixed slot contents come from HomeBrowseScreenSingletons through this alias, so the
 * same lambda instances are passed on every recomposition. HomeChip and MovieCard draw each chip
 * and each grid cell.
 */
private val Singletons = HomeBrowseScreenSingletons

@Composable
fun HomeBrowseScreen(
    uiState: StreamUiState,
    onSearchQueryChange: (String) -> Unit,
    onMediaFilterChange: (MediaFilter) -> Unit,
    onCategorySelected: (String) -> Unit,
    onRetry: () -> Unit,
    onOpenMovie: (MovieItem) -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAdmin: () -> Unit,
) {
    // The background comes before statusBarsPadding, so the dark color also fills the area under
    // the status bar while the content starts below it.
    Column(Modifier.fillMaxSize().background(oledBackground).statusBarsPadding()) {
        // The sync bar follows isRefreshing, not isLoading, so it can show above a list that is
        // already on screen.
        TopSyncProgressBar(visible = uiState.isRefreshing)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the logo all width left after the buttons and pushes them to the
            // end of the row. The subtitle counts uiState.movies, the unfiltered list, so it can
            // read 40 titles while a search shows only 3.
            Row(Modifier.weight(1f)) { StreamHubLogo(subtitle = "${uiState.movies.size} titles") }
            IconButton(onClick = onOpenCommunity, modifier = Modifier.testTag("home_community")) {
                // The tint turns amberAccent while hasUnreadCommunityPosts is true. The chat
                // button does the same with hasUnreadUserChat, and the requests button always uses
                // textPrimary.
                CampaignTintIcon(if (uiState.hasUnreadCommunityPosts) amberAccent else textPrimary)
            }
            IconButton(onClick = onOpenChat, modifier = Modifier.testTag("home_chat")) {
                ChatTintIcon(if (uiState.hasUnreadUserChat) amberAccent else textPrimary)
            }
            IconButton(onClick = onOpenRequests, modifier = Modifier.testTag("home_requests")) {
                ForumTintIcon(textPrimary)
            }
            // The same lambda instance from the singletons object is passed as the button content
            // on each recomposition.
            IconButton(onClick = onOpenProfile, modifier = Modifier.testTag("home_profile"), content = Singletons.profileIcon)
            // The badge is composed only when isAdmin is true. Its amber container is what makes
            // the oledBackground-colored icon and label inside it visible.
            if (uiState.isAdmin) {
                Surface(
                    onClick = onOpenAdmin,
                    shape = RoundedCornerShape(50),
                    color = amberAccent,
                    modifier = Modifier.testTag("home_admin"),
                    content = Singletons.adminBadge,
                )
            }
        }
        // The field shows uiState.searchQuery, not a local copy, so typed text appears only once
        // the caller feeds it back in a new state. The clear button exists only for a non-empty
        // query and sends an empty string through the same callback as typing.
        OutlinedTextField(
            value = uiState.searchQuery,
            onValueChange = onSearchQueryChange,
            singleLine = true,
            placeholder = Singletons.searchPlaceholder,
            leadingIcon = Singletons.searchIcon,
            trailingIcon = if (uiState.searchQuery.isEmpty()) null else {
                { IconButton(onClick = { onSearchQueryChange("") }, content = Singletons.clearSearchIcon) }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("home_search"),
        )
        // Media filters come first and categories after them in one LazyRow, so both kinds of chip
        // scroll together.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Labels are built from enum names: the name is lowercased and its first letter
            // capitalised, so an entry named TV_SHOWS would read Tv_shows. A chip is selected when
            // its entry equals uiState.mediaFilter.
            items(MediaFilter.entries) { filter ->
                HomeChip(filter.name.lowercase().replaceFirstChar { it.uppercase() }, uiState.mediaFilter == filter) {
                    onMediaFilterChange(filter)
                }
            }
            // Category ids must be unique here, because lazy layouts reject duplicate keys.
            // Selection compares names ignoring case, so a selectedCategory of drama marks a chip
            // named Drama. Tapping sends the name, not the id.
            items(uiState.effectiveCategories, key = { it.id }) { category ->
                HomeChip(category.name, uiState.selectedCategory.equals(category.name, ignoreCase = true)) {
                    onCategorySelected(category.name)
                }
            }
        }
        // filteredMovies drives the grid and the empty case, while the loading and error cases
        // test the unfiltered movies list.
        val movies = uiState.filteredMovies
        // Branches are tried in order. Loading and error views take over only while no movies are
        // loaded, so a refresh or an error after a load keeps the grid or the empty card on
        // screen.
        when {
            uiState.isLoading && uiState.movies.isEmpty() -> ContentShimmerList(count = 6)
            uiState.errorMessage != null && uiState.movies.isEmpty() -> Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The branch condition has already ruled out a null errorMessage here.
                Text(uiState.errorMessage, color = statusRed)
                // Retry only calls onRetry; the view leaves this branch once a new uiState arrives
                // with movies or without the error.
                TextButton(onClick = onRetry, content = Singletons.retryLabel)
            }
            // Reached when filtering leaves no titles, or when the unfiltered list is empty while
            // nothing is loading and there is no error.
            movies.isEmpty() -> Column(Modifier.padding(12.dp)) {
                EliteEmptyStateCard(
                    title = "Nothing to show",
                    subtitle = "No title matches this search or filter.",
                    icon = Icons.Rounded.Movie,
                )
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize().testTag("home_grid"),
            ) {
                // GridCells.Adaptive(112.dp) fits as many columns of at least 112dp as the width
                // allows. On a 360dp screen, 336dp remains after padding, and (336 + 10) / (112 +
                // 10) gives 2 columns. Cards are keyed by movie id, and each card hands its own
                // movie to onOpenMovie.
                items(movies, key = { it.id }) { movie -> MovieCard(movie) { onOpenMovie(movie) } }
                // This last item spans the whole line and adds 84dp of blank height after the
                // final row of posters.
                item(span = { GridItemSpan(maxLineSpan) }, content = Singletons.gridBottomSpacer)
            }
        }
    }
}

/**
 * Wraps FilterChip in the screen's colors, where a selected chip turns amber with oledBackground
 * text. The test tag is built from the label, so two chips with the same label get the same tag.
 */
@Composable
private fun HomeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = oledSurface,
            labelColor = textPrimary,
            selectedContainerColor = amberAccent,
            selectedLabelColor = oledBackground,
        ),
        modifier = Modifier.testTag("chip_$label"),
    )
}

/**
 * Draws a full-width poster at a 2:3 ratio, so a 163dp cell gives a height of about 244dp. The
 * image is cropped to fill that box and clipped to rounded corners, with oledSurface showing
 * wherever it draws nothing. Below it come a one-line title cut with an ellipsis and a row with
 * the rating badge and metadata. The whole column is clickable and tagged with the movie id.
 */
@Composable
private fun MovieCard(movie: MovieItem, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).testTag("movie_${movie.id}")) {
        AsyncImage(
            model = movie.posterUrl,
            contentDescription = movie.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(oledSurface),
        )
        // A spacer with only top padding gives a 6dp gap between poster and title.
        Spacer(Modifier.padding(top = 6.dp))
        Text(
            movie.title,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AgeRatingBadge(movie.rating)
            Text(movie.subtitleMetadata, color = textMuted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}
