/*
 * Shows an admin view of the movie catalog: the caller passes the full list plus edit and delete
 * callbacks, and the screen keeps only two pieces of local state, the search text and the movie
 * awaiting delete confirmation. Each time the query or the list changes, a filtered list is
 * derived and drives both the header count and the rows. Tapping delete on a row only marks that
 * movie; the dialog shown for it is what finally calls the delete callback with the movie's id.
 * The screen never edits the list itself, so rows change only when the caller supplies a new
 * movies list.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.example.models.MovieItem
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.widgets.StreamTextField

/**
 * Library search and management screen: lists the movies, filters them by a search query,
 * and asks for confirmation before deleting one.
 */
@Composable
fun AdminLibraryScreen(
    movies: List<MovieItem>,
    onEditMovie: (MovieItem) -> Unit,
    onDeleteMovie: (String) -> Unit
) {
    // Raw text as typed, spaces and case included; trimming and lowercasing happen only when
    // filtering, so the field shows exactly what was entered.
    var searchQuery by remember { mutableStateOf("") }
    // Movie whose deletion is pending; while it is non-null the confirmation dialog is shown, and
    // every dialog exit sets it back to null.
    var confirmDelete by remember { mutableStateOf<MovieItem?>(null) }

    // The query is matched against title, slug, categories and tags.
    val filtered = remember(movies, searchQuery) {
        // Matching is case-insensitive and ignores outer spaces, so "  Noir " becomes "noir" and
        // matches a category "Film Noir".
        val query = searchQuery.trim().lowercase()
        // A blank or all-space query returns the incoming list itself, so every title is shown.
        if (query.isEmpty()) movies
        else movies.filter { item ->
            item.title.lowercase().contains(query) ||
                item.slug.lowercase().contains(query) ||
                item.categories.any { it.lowercase().contains(query) } ||
                item.tags.any { it.lowercase().contains(query) }
        }
    }

    // Header and search field sit above the list and stay fixed while the rows scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(oledBackground)
    ) {
        // Manager header + search
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Library Manager",
                    style = MaterialTheme.typography.headlineSmall.copy(
                        color = textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                // Shown count against total, for example "3 / 10 titles" when three of ten movies
                // match.
                Text(
                    text = "${filtered.size} / ${movies.size} titles",
                    style = MaterialTheme.typography.labelMedium.copy(color = textMuted)
                )
            }

            // Each keystroke updates searchQuery, which recomputes the filtered list on the next
            // composition.
            StreamTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                label = "Search Library",
                placeholder = "Filter by title, slug, category, or tag…",
                modifier = Modifier.testTag("admin_library_search"),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textMuted) }
            )
        }

        // Library rows
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // With no matches, or an empty catalog, a single placeholder item replaces the rows.
            if (filtered.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(Icons.Default.LocalLibrary, contentDescription = null, tint = textMuted, modifier = Modifier.size(48.dp))
                        Text(
                            text = "No titles found",
                            style = MaterialTheme.typography.titleSmall.copy(color = textPrimary)
                        )
                        Text(
                            text = "Adjust the search query or upload a JSON catalog file.",
                            style = MaterialTheme.typography.labelSmall.copy(color = textMuted),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // The row key falls back to the slug when the id is blank, so a movie with id ""
                // and slug "the-matrix" gets key "the-matrix"; keys must stay unique across the
                // list because LazyColumn rejects duplicates.
                items(filtered, key = { it.id.ifBlank { it.slug } }) {
                    // Delete only records the movie for confirmation; edit goes straight to the
                    // caller.
                    MovieRow(
                        item = it,
                        onEdit = { onEditMovie(it) },
                        onDeleteRequest = { confirmDelete = it },
                        modifier = Modifier.testTag("admin_library_row_${it.id.ifBlank { it.slug }}")
                    )
                }
            }
            // Added in both branches so there is bottom space below the last row or the
            // placeholder.
            item { Spacer(modifier = Modifier.height(36.dp)) }
        }
    }

    // Permanent delete confirmation
    confirmDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete title?") },
            text = { Text("Permanently remove \"${target.title}\" from Firebase Realtime Database?") },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteMovie(target.id)
                    confirmDelete = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Cancel") }
            },
            containerColor = oledSurface,
            titleContentColor = textPrimary,
            textContentColor = textMuted
        )
    }
}

/**
 * One library row: the poster, the title with its year and badge, then edit and delete buttons.
 * Delete only asks; the caller shows the confirmation.
 */
@Composable
private fun MovieRow(
    item: MovieItem,
    onEdit: () -> Unit,
    onDeleteRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = oledSurface,
        border = BorderStroke(1.dp, oledBorder)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = item.posterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(width = 44.dp, height = 64.dp).clip(RoundedCornerShape(8.dp)).background(oledBackground)
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(item.subtitleMetadata, style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit", tint = textMuted) }
            IconButton(onClick = onDeleteRequest) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = statusRed) }
        }
    }
}
