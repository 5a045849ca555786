/*
 * The Add tab's title editor, for a new title or one picked in the Library. The form holds a
 * MovieItem draft: title, type, year, description, poster URL (typed, or picked and uploaded
 * through the caller), video URL for a movie, categories and tags picked from the effective
 * lists, and for a series its episodes, kept in season-then-episode order. Saving hands the draft
 * to the caller, which calls back once it is stored; the form then starts afresh.
 */
package com.example.screens.admin

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.models.EpisodeItem
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.StreamTextField

/**
 * The whole form lives in draft, keyed on editingMovie: it starts as the picked title or a blank
 * MovieItem, and every field edit replaces it with draft.copy(...). Nothing reaches the caller
 * until Save. Both onUploadPoster and onSaveMovie take a callback that the caller runs later, to
 * write the uploaded URL into draft or to reset the form.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminEditorScreen(
    uiState: StreamUiState,
    editingMovie: MovieItem?,
    isImgBbConfigured: Boolean,
    onUploadPoster: (Context, Uri, (String?) -> Unit) -> Unit,
    onSaveMovie: (MovieItem, () -> Unit) -> Unit,
    onDone: () -> Unit
) {
    // Everything restarts when another title is picked for editing.
    var draft by remember(editingMovie) { mutableStateOf(editingMovie ?: MovieItem()) }
    // Season and episode are kept as text so a field can be empty while typing. They are parsed
    // only when an episode is added, and restart at "1" whenever editingMovie changes.
    var season by remember(editingMovie) { mutableStateOf("1") }
    var episode by remember(editingMovie) { mutableStateOf("1") }
    var episodeTitle by remember(editingMovie) { mutableStateOf("") }
    var episodeUrl by remember(editingMovie) { mutableStateOf("") }
    // Holds the only validation message. Save sets it when the title is blank and clears it on the
    // next accepted Save.
    var error by remember(editingMovie) { mutableStateOf<String?>(null) }
    // Remembered without a key, so one comparator lasts for the screen's life. It re-sorts the
    // episode list after each add.
    val episodeOrder = remember { SeasonThenEpisodeComparator(SeasonComparator()) }
    val context = LocalContext.current
    // A null uri means the picker was closed without a choice, and nothing happens. The upload
    // callback sets posterUrl only for a non-null url, so a failed upload leaves the typed URL as
    // it was. It reads draft when the upload finishes, so edits made meanwhile are kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { onUploadPoster(context, it) { url -> url?.let { draft = draft.copy(posterUrl = url) } } }
    }
    // Adds the name if it is absent and removes it otherwise: ["Drama"].toggled("Drama") gives []
    // and [].toggled("Drama") gives ["Drama"].
    fun List<String>.toggled(name: String) = if (name in this) this - name else this + name

    Column(
        Modifier.fillMaxSize().background(oledBackground).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                if (editingMovie == null) "Add a Title" else "Edit \"${editingMovie.title}\"",
                style = MaterialTheme.typography.headlineSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold)
            )
            // Cancel appears only when an existing title is being edited; a new title can only be
            // saved.
            if (editingMovie != null) TextButton(onClick = onDone) { Text("Cancel") }
        }
        StreamTextField(draft.title, { draft = draft.copy(title = it) }, "Title", Modifier.testTag("editor_title"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per MediaType entry, labelled with its value upper-cased at the
            // first letter ("series" becomes "Series"). Switching type only hides the video URL or
            // the episode fields; their values stay in the draft and are saved with it.
            MediaType.entries.forEach { type ->
                EditorChip(type.value.replaceFirstChar { it.uppercase() }, draft.type == type, "editor_type_${type.value}") { draft = draft.copy(type = type) }
            }
        }
        StreamTextField(draft.year, { draft = draft.copy(year = it) }, "Year", Modifier.testTag("editor_year"))
        StreamTextField(draft.description, { draft = draft.copy(description = it) }, "Description", Modifier.testTag("editor_description"), singleLine = false, minLines = 3)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StreamTextField(draft.posterUrl, { draft = draft.copy(posterUrl = it) }, "Poster URL", Modifier.weight(1f).testTag("editor_poster_url"))
            // The Upload button is off unless ImgBB is configured. It is also off while uiState
            // reports an upload running, so a second pick cannot start during one.
            OutlinedButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = isImgBbConfigured && !uiState.isUploadingPoster
            ) { Text("Upload") }
        }
        // The bar reads uiState.uploadProgress and is shown only while an upload is running.
        if (uiState.isUploadingPoster) LinearProgressIndicator(progress = { uiState.uploadProgress }, Modifier.fillMaxWidth(), color = amberAccent)
        // A single video URL belongs only to a movie; a series carries its URLs per episode.
        if (draft.type == MediaType.MOVIE) {
            StreamTextField(draft.videoUrl, { draft = draft.copy(videoUrl = it) }, "Video URL", Modifier.testTag("editor_video_url"))
        }
        Text("Categories", style = MaterialTheme.typography.titleSmall.copy(color = textPrimary))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips come from effectiveCategories and are matched by name. A category on the draft
            // that is missing from that list gets no chip but stays in draft.categories.
            uiState.effectiveCategories.forEach { category ->
                EditorChip(category.name, category.name in draft.categories, "editor_category_${category.name}") {
                    draft = draft.copy(categories = draft.categories.toggled(category.name))
                }
            }
        }
        Text("Tags", style = MaterialTheme.typography.titleSmall.copy(color = textPrimary))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tag chips work the same way, with the tag string as both label and key.
            uiState.effectiveTags.forEach { tag ->
                EditorChip(tag, tag in draft.tags, "editor_tag_$tag") { draft = draft.copy(tags = draft.tags.toggled(tag)) }
            }
        }
        // The episode editor is drawn only for SERIES.
        if (draft.type == MediaType.SERIES) {
            Text("Episodes (${draft.episodes.size})", style = MaterialTheme.typography.titleSmall.copy(color = textPrimary))
            // Each row shows an episode's codeLabel and title. Removing uses list minus item,
            // which drops the first element equal to it.
            draft.episodes.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${item.codeLabel}  ${item.title}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary))
                    IconButton(onClick = { draft = draft.copy(episodes = draft.episodes - item) }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Remove ${item.codeLabel}", tint = statusRed)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only digits are kept, so typing "2a" leaves "2". An emptied field parses to null
                // and falls back to 1 when the episode is added.
                StreamTextField(season, { season = it.filter(Char::isDigit) }, "Season", Modifier.weight(1f).testTag("episode_season"))
                StreamTextField(episode, { episode = it.filter(Char::isDigit) }, "Episode", Modifier.weight(1f).testTag("episode_number"))
            }
            StreamTextField(episodeTitle, { episodeTitle = it }, "Episode title", Modifier.testTag("episode_title"))
            StreamTextField(episodeUrl, { episodeUrl = it }, "Episode video URL", Modifier.testTag("episode_video_url"))
            // For example, season "" and episode "3" add S1 E3 with its title and URL trimmed;
            // neither is checked, so both may be blank. Afterwards the episode field becomes "4"
            // while season stays, and title and URL clear, ready for the next episode of the same
            // season.
            OutlinedButton(
                onClick = {
                    val added = EpisodeItem(season.toIntOrNull() ?: 1, episode.toIntOrNull() ?: 1, episodeTitle.trim(), videoUrl = episodeUrl.trim())
                    // An episode with the same season and number replaces the one there.
                    val kept = draft.episodes.filterNot { it.season == added.season && it.episode == added.episode }
                    draft = draft.copy(episodes = (kept + added).sortedWith(episodeOrder))
                    episode = (added.episode + 1).toString()
                    episodeTitle = ""
                    episodeUrl = ""
                },
                modifier = Modifier.testTag("add_episode_button")
            ) { Text("Add Episode") }
        }
        // The message sits just above Save.
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall.copy(color = statusRed)) }
        // A title of only spaces counts as blank and stops here. Otherwise the draft goes out with
        // its title trimmed. The form resets only when the caller runs the callback, so until then
        // the draft stays on screen and the button stays off while uiState.isSaving is set.
        Button(
            onClick = {
                if (draft.title.isBlank()) {
                    error = "Give the title a name."
                    return@Button
                }
                error = null
                onSaveMovie(draft.copy(title = draft.title.trim())) {
                    // Draft, season and episode are reset before onDone, so the form is blank if
                    // it stays on screen.
                    draft = MovieItem()
                    season = "1"
                    episode = "1"
                    onDone()
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("save_movie_button"),
            enabled = !uiState.isSaving,
            colors = ButtonDefaults.buttonColors(containerColor = amberAccent, contentColor = oledBackground)
        ) { Text(if (editingMovie == null) "Save Title" else "Save Changes") }
    }
}

/**
 * One FilterChip style serves the type, category and tag pickers. The caller supplies whether the
 * chip is selected and its test tag.
 */
@Composable
private fun EditorChip(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.testTag(tag),
        colors = FilterChipDefaults.filterChipColors(
            labelColor = textMuted,
            selectedContainerColor = amberAccent,
            selectedLabelColor = oledBackground
        )
    )
}
