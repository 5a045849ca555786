/*
 * Renders a public request board that combines a submission form with a feed of earlier requests,
 * all driven by a StreamUiState snapshot passed in by the caller. The screen keeps only the two
 * text inputs as local state. Loading, saving and the request list come from uiState, and every
 * action is passed up through the onSubmitRequest, onRefresh and onBack callbacks. On first
 * composition the screen asks for a refresh. The LazyColumn then shows a banner, the form, a feed
 * header and one of three feed states: shimmer placeholders, an empty card, or one
 * PublicRequestCard per request.
 */
package com.example.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.models.MovieRequestItem
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusRed
import com.example.ui.theme.statusRedSoft
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.ContentShimmerList
import com.example.widgets.EliteEmptyStateCard
import com.example.widgets.PulsingAdminActiveBadge
import com.example.widgets.RequestStatusBadge
import com.example.widgets.StreamTextField
import com.example.widgets.TopSyncProgressBar
import com.example.widgets.YellowFlixDevBadge
import com.example.widgets.formatRelativeTimestamp
import java.util.Locale

/**
 * Public screen for requesting a title or reporting an error. Submits through
 * [onSubmitRequest] and lists all public requests below the form, with a sync
 * progress bar at the top while the requests refresh.
 */
@Composable
fun PublicRequestScreen(
    uiState: StreamUiState,
    onSubmitRequest: (name: String, message: String, onSuccess: () -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    // Null when there is no current user, in which case the name field starts empty and the feed
    // card later shows the anonymous label for a blank name.
    val defaultName = uiState.currentUser?.displayName
    // Keyed on defaultName, so a change in the signed-in user's display name throws away whatever
    // was typed and resets the field to the new default. With no user the key is null and the
    // field starts as an empty string.
    var nameInput by remember(defaultName) { mutableStateOf(defaultName ?: "") }
    // Plain remember with no key: the draft message survives recomposition and feed updates, but
    // not leaving the composition. A configuration change such as rotation also clears it, because
    // remember does not save state across it.
    var messageInput by remember { mutableStateOf("") }

    // Refresh once when the screen is first composed.
    LaunchedEffect(Unit) {
        // The Unit key means this runs once each time the screen enters composition, not on every
        // recomposition. Navigating away and back therefore triggers another refresh.
        onRefresh()
    }

    // While this screen is composed, the system back gesture goes to the same onBack callback as
    // the arrow button, so both exits behave the same way.
    BackHandler(onBack = onBack)

    // The Scaffold uses safeDrawing insets for its content. The top bar applies statusBarsPadding
    // itself, so its dark background extends behind the status bar while the row of controls sits
    // below it.
    Scaffold(
        topBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(oledBackground)
                    .statusBarsPadding()
            ) {
                // The row places the back arrow, then the title, then the refresh button. The
                // title's weight pushes the refresh button to the far end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Calls the same onBack that the BackHandler uses. Any cleanup the caller
                    // needs on exit must live in that callback so both paths run it.
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("request_back_button")
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back",
                            tint = textPrimary
                        )
                    }
                    // weight(1f) gives the title all space left over by the two fixed-size icon
                    // buttons, so a long localized title shrinks or wraps instead of pushing the
                    // refresh button off screen.
                    Text(
                        text = stringResource(R.string.request_screen_title),
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold
                        ),
                        modifier = Modifier.weight(1f)
                    )
                    // Triggers the same onRefresh as the LaunchedEffect. This button is not
                    // disabled while isRequestsRefreshing is true, so it is up to the
                    // caller whether repeated taps start overlapping refreshes.
                    IconButton(
                        onClick = onRefresh,
                        modifier = Modifier.testTag("request_refresh_button")
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Refresh,
                            contentDescription = "Refresh",
                            tint = amberAccent
                        )
                    }
                }
                // Sync progress bar shown while the requests refresh
                TopSyncProgressBar(visible = uiState.isRequestsRefreshing)
            }
        },
        containerColor = oledBackground,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(oledBackground),
            contentAlignment = Alignment.TopCenter
        ) {
            // widthIn(max = 700.dp) comes before fillMaxSize, so the list fills phones but is
            // capped at 700dp on wide screens. The parent Box's TopCenter alignment then centers
            // the capped column horizontally.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = 700.dp)
                    .fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // ── Banner ────────────────────────────────────────────────────────
                item(key = "header_banner") {
                    // Banner card. It uses the same surface color, 18dp corners and 1dp border as
                    // the form card below, so both read as one visual group.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = oledSurface,
                        shape = RoundedCornerShape(18.dp),
                        border = BorderStroke(1.dp, oledBorder)
                    ) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The badge sits left and the post count right because the row
                                // uses SpaceBetween.
                                PulsingAdminActiveBadge()
                                // The count is the size of the list currently held in uiState.
                                // During the first load it reads "0 public posts" until requests
                                // arrive.
                                Text(
                                    text = "${uiState.requests.size} public posts",
                                    style = MaterialTheme.typography.labelMedium.copy(color = textMuted)
                                )
                            }
                            // Introductory copy comes from string resources, unlike the hard-coded
                            // English labels elsewhere in this form.
                            Text(
                                text = stringResource(R.string.request_intro_message),
                                style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary)
                            )
                        }
                    }
                }

                // ── Submit form ───────────────────────────────────────────────────
                item(key = "request_form") {
                    // Form card holding the quick-fill chips, the name and message fields, and the
                    // submit button.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = oledSurface,
                        shape = RoundedCornerShape(18.dp),
                        border = BorderStroke(1.dp, oledBorder)
                    ) {
                        // Children are spaced 12dp apart and left-aligned, matching the banner
                        // card.
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The heading names both purposes that the two chips below prepare.
                            Text(
                                text = "Request a Title or Report an Error",
                                style = MaterialTheme.typography.titleMedium.copy(
                                    color = textPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                            )

                            // Quick-fill chips: tapping one prefixes the message with
                            // its tag, replacing the other chip's tag if present.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Request chip. If the message does not already start with the
                                // request tag, the code removes an error tag (only the exact form
                                // with a trailing space), trims leading whitespace, and prepends
                                // the request tag. Example: "[Error Report] Ep 2 stalls" becomes
                                // "[Movie Request] Ep 2 stalls". Tapping again does nothing. An
                                // empty message becomes the tag plus a space, which is not blank
                                // and so enables the submit button. The result is cut to the
                                // message field's 600-character cap.
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(10.dp))
                                        .clickable {
                                            if (!messageInput.startsWith("[Movie Request]")) {
                                                val cleaned = messageInput
                                                    .removePrefix("[Error Report] ")
                                                    .trimStart()
                                                messageInput = "[Movie Request] $cleaned".take(600)
                                            }
                                        },
                                    shape = RoundedCornerShape(10.dp),
                                    color = amberAccentSoft,
                                    border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.5f))
                                ) {
                                    // The chip contents are centered inside the half-width chip
                                    // given by weight(1f).
                                    Row(
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        // The icon is decorative (null contentDescription), so the
                                        // text label is what accessibility services read.
                                        Icon(
                                            imageVector = Icons.Rounded.Add,
                                            contentDescription = null,
                                            tint = amberAccent,
                                            modifier = Modifier.size(16.dp)
                                        )
                                        // Fixed 6dp gap between icon and label, the same in both
                                        // chips.
                                        Spacer(Modifier.width(6.dp))
                                        // Label color matches the chip's accent border and icon
                                        // tint.
                                        Text(
                                            text = "Request a Title",
                                            style = MaterialTheme.typography.labelLarge.copy(
                                                fontWeight = FontWeight.Bold,
                                                color = amberAccent
                                            ),
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }

                                // Error chip, the mirror of the request chip. It strips the
                                // request tag plus its space, trims leading whitespace and
                                // prepends the error tag. Example: "[Movie Request]   Add S4"
                                // becomes "Add S4" after stripping and trimming, then "[Error
                                // Report] Add S4", cut to 600 characters. A message already
                                // starting with the error tag is left unchanged.
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(10.dp))
                                        .clickable {
                                            if (!messageInput.startsWith("[Error Report]")) {
                                                val cleaned = messageInput
                                                    .removePrefix("[Movie Request] ")
                                                    .trimStart()
                                                messageInput = "[Error Report] $cleaned".take(600)
                                            }
                                        },
                                    shape = RoundedCornerShape(10.dp),
                                    color = statusRedSoft,
                                    border = BorderStroke(1.dp, statusRed.copy(alpha = 0.5f))
                                ) {
                                    // Same padding and centering as the request chip, so both
                                    // chips keep equal height.
                                    Row(
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        // Decorative icon; the visible label carries the meaning.
                                        Icon(
                                            imageVector = Icons.Rounded.BugReport,
                                            contentDescription = null,
                                            tint = statusRed,
                                            modifier = Modifier.size(16.dp)
                                        )
                                        // Keeps spacing identical to the request chip.
                                        Spacer(Modifier.width(6.dp))
                                        // Red label, matching the chip's red border and tint.
                                        Text(
                                            text = "Report an Error",
                                            style = MaterialTheme.typography.labelLarge.copy(
                                                fontWeight = FontWeight.Bold,
                                                color = statusRed
                                            ),
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }

                            // The 60-character limit works by rejecting the whole edit: a paste
                            // that would push the name past 60 is dropped entirely rather than
                            // cut. The value is passed to onSubmitRequest untrimmed.
                            StreamTextField(
                                value = nameInput,
                                onValueChange = { if (it.length <= 60) nameInput = it },
                                label = stringResource(R.string.request_name_label),
                                placeholder = "e.g., Alex (leave blank for Anonymous)",
                                modifier = Modifier.testTag("request_name_input")
                            )
                            // Same reject-the-edit rule with a 600-character cap. The field grows
                            // from 3 to 5 visible lines and scrolls beyond that.
                            StreamTextField(
                                value = messageInput,
                                onValueChange = { if (it.length <= 600) messageInput = it },
                                label = stringResource(R.string.request_message_label),
                                placeholder = "e.g., Add Panchayat S4 in Hindi, or Error: video won't load on Ep 2…",
                                modifier = Modifier.testTag("request_message_input"),
                                singleLine = false,
                                minLines = 3,
                                maxLines = 5
                            )
                            // onSubmitRequest receives the raw name and message plus an onSuccess
                            // lambda. The message is cleared only if the caller invokes that
                            // lambda, so a failed submit keeps the draft for retry. The name is
                            // kept either way for the next post. The button is enabled only while
                            // not saving and while the message has non-whitespace text, which
                            // prevents a second submit while one is in flight.
                            Button(
                                onClick = {
                                    onSubmitRequest(nameInput, messageInput) {
                                        // Clear the message but keep the name
                                        messageInput = ""
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                                    .testTag("post_comment_button"),
                                enabled = !uiState.isSaving && messageInput.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = amberAccent,
                                    contentColor = oledBackground,
                                    disabledContainerColor = oledSurfaceElevated,
                                    disabledContentColor = textMuted
                                )
                            ) {
                                // While isSaving is true, a small spinner in the background color
                                // replaces the icon and label inside the disabled button.
                                if (uiState.isSaving) {
                                    // The 20dp size and 2dp stroke fit the spinner inside the
                                    // 50dp-high button.
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = oledBackground,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    // Idle state: send icon and post label. The icon is decorative
                                    // because the label already names the action.
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Rounded.Send,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp)
                                    )
                                    // Fixed gap between the send icon and the button label.
                                    Spacer(Modifier.width(8.dp))
                                    // The label comes from resources, like the screen title.
                                    Text(
                                        text = stringResource(R.string.request_post_button),
                                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                                    )
                                }
                            }
                        }
                    }
                }

                // ── All requests ─────────────────────────────────────────────────
                item(key = "feed_header") {
                    // The feed header is always shown, whatever state the feed is in below it.
                    Text(
                        text = stringResource(R.string.request_all_posts_title),
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold
                        ),
                        modifier = Modifier.padding(start = 2.dp, top = 4.dp)
                    )
                }

                // Shimmers appear only when loading with nothing to show. If requests are already
                // present, a reload keeps the current list visible and relies on the top progress
                // bar, which follows the separate isRequestsRefreshing flag.
                if (uiState.isRequestsLoading && uiState.requests.isEmpty()) {
                    // The stable key lets the shimmer item be replaced cleanly when the state
                    // switches to the list or the empty card.
                    item(key = "requests_shimmers") {
                        // Three placeholder rows stand in for cards, whatever the eventual result
                        // count.
                        ContentShimmerList(count = 3)
                    }
                } else if (uiState.requests.isEmpty()) {
                    // Reached when not loading and the list is empty, for example after a finished
                    // load that returned no requests.
                    item(key = "empty_requests") {
                        // No action button is supplied, so the empty card is informational only.
                        EliteEmptyStateCard(
                            title = stringResource(R.string.request_empty_title),
                            subtitle = stringResource(R.string.request_empty_body),
                            icon = Icons.AutoMirrored.Rounded.Send,
                            action = null
                        )
                    }
                } else {
                    // Each item's key is the request id, or for a blank id a composite of
                    // createdAt and the message hash, such as "1700000000_-123456". LazyColumn
                    // keys must be unique, so two blank-id requests with the same createdAt and
                    // message would produce the same key.
                    items(
                        items = uiState.requests,
                        key = { request ->
                            if (request.id.isBlank()) "${request.createdAt}_${request.message.hashCode()}" else request.id
                        }
                    ) { request ->
                        PublicRequestCard(request = request)
                    }
                }

                // The trailing spacer gives 20dp of scroll room after the last item, in addition
                // to the 12dp content padding. It has no key and is tracked by position.
                item { Spacer(Modifier.height(20.dp)) }
            }
        }
    }
}

// ─── Request card ───────────────────────────────────────────────────────────

@Composable
private fun PublicRequestCard(request: MovieRequestItem) {
    // The test tag embeds the request id, so a request with a blank id gets the bare prefix as its
    // tag.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("public_request_card_${request.id}"),
        color = oledSurface,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, oledBorder)
    ) {
        // Card layout: author row, message text, then an optional reply block, spaced 10dp apart.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The outer row puts the author group on the left and the status badge on the right.
            // The author group's weight keeps the badge visible when a name is long.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) makes this group absorb the free width, so the badge keeps its
                // natural size.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Circular 34dp avatar that shows a single letter on an elevated surface.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(oledSurfaceElevated),
                        contentAlignment = Alignment.Center
                    ) {
                        // Takes the first character of the name and uppercases it with
                        // Locale.ROOT, so the result does not depend on the device locale (for
                        // example, 'i' becomes 'I', not a dotted capital). firstOrNull returns
                        // null only for an empty name, and only then does the "G" fallback apply.
                        val initial = request.name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "G"
                        Text(
                            text = initial,
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = amberAccent,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    // Gap between the avatar and the name/time column.
                    Spacer(Modifier.width(10.dp))
                    // The name sits above the relative timestamp.
                    Column {
                        // ifBlank covers both empty and whitespace-only names, replacing them with
                        // the anonymous label, which matches the form's "leave blank" hint.
                        Text(
                            text = request.name.ifBlank { "Anonymous Viewer" },
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = textPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        // The request's createdAt value is formatted by the shared relative-time
                        // helper.
                        Text(
                            text = formatRelativeTimestamp(request.createdAt),
                            style = MaterialTheme.typography.labelSmall.copy(color = textMuted)
                        )
                    }
                }
                // The request's status value is handed straight to the shared badge, which decides
                // its look.
                RequestStatusBadge(request.status)
            }

            // The message is shown in full, including any chip tag prefix it was posted with.
            Text(
                text = request.message,
                style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary)
            )

            // Admin reply block if it exists
            if (request.adminReply.isNotBlank()) {
                // Rendered only when adminReply has non-whitespace content. An empty or blank
                // reply adds no block and no extra spacing to the card.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = amberAccentSoft,
                    border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.45f))
                ) {
                    // The reply block stacks a branded header row above the reply text with a
                    // tight 4dp gap.
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Header row: a 20dp circular logo with an accent ring, the brand name,
                        // and a developer badge, laid out left to right.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // Admin avatar/logo
                            Image(
                                painter = painterResource(R.drawable.ic_yellow_flix_cinema_logo_1797066429477),
                                contentDescription = "Yellow Flix logo",
                                modifier = Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .border(1.dp, amberAccent.copy(alpha = 0.7f), CircleShape),
                                contentScale = ContentScale.Crop
                            )
                            // Gap between the logo and the brand name.
                            Spacer(Modifier.width(6.dp))
                            // Brand name in bold, the same weight as the author name, so the reply
                            // header reads as an author line.
                            Text(
                                text = "Yellow Flix",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    color = textPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            // A slightly narrower gap before the badge than before the name.
                            Spacer(Modifier.width(5.dp))
                            // The badge is drawn unconditionally on every reply header.
                            YellowFlixDevBadge()
                        }
                        // The reply text is shown as stored, in a smaller style than the request
                        // message so the original post stays dominant.
                        Text(
                            text = request.adminReply,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = textPrimary
                            )
                        )
                    }
                }
            }
        }
    }
}
