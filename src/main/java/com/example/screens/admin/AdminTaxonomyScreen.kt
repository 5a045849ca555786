/*
 * Renders an admin page where categories and tags are added, listed and deleted, plus a header
 * button that asks for the default set to be seeded. The lists and the isSaving flag come from the
 * caller, and every change is reported through the callbacks, so the screen never edits the lists
 * itself. An entry appears or disappears only when the caller passes new lists in. The only local
 * state is the two draft text fields, the chosen group and whether the group menu is open. Each
 * add button passes cleaned-up text to its callback and then clears its draft, and all three
 * action buttons are disabled while isSaving is true.
 */
package com.example.screens.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.models.CategoryItem
import com.example.models.StreamDefaults
import com.example.models.TagItem
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusRed
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.widgets.StreamTextField

/**
 * Admin screen for managing categories (with a category-group dropdown) and tags,
 * plus a button that seeds the default taxonomy.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminTaxonomyScreen(
    categories: List<CategoryItem>,
    tags: List<TagItem>,
    isSaving: Boolean,
    onAddCategory: (String, String) -> Unit,
    onDeleteCategory: (String) -> Unit,
    onAddTag: (String) -> Unit,
    onDeleteTag: (String) -> Unit,
    onSeedDefaults: () -> Unit
) {
    // Draft text for the next category. It uses remember rather than rememberSaveable, so it
    // survives recomposition but not a configuration change or leaving the composition.
    var categoryName by remember { mutableStateOf("") }
    // Starts as "Genre" and changes only through the dropdown. It is not reset after an add, so
    // several categories in a row keep the last group picked.
    var categoryGroup by remember { mutableStateOf("Genre") }
    // Set to true by the tap overlay, and back to false by a menu pick or a dismiss request. It is
    // the only input that controls whether the DropdownMenu is shown.
    var groupDropdownExpanded by remember { mutableStateOf(false) }
    // Draft tag text. The field's change handler keeps it at no more than 16 characters.
    var tagName by remember { mutableStateOf("") }

    // Each of the first three items has a fixed key, so its state stays tied to the same card.
    // Each card still composes its entire category or tag list inside a single item rather than as
    // separate lazy items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(oledBackground),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // SpaceBetween pins the title to the left edge and the seed button to the right edge.
        item(key = "header") {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    "Categories & Tags",
                    style = MaterialTheme.typography.headlineSmall.copy(
                        color = textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                // Seeding is passed straight to the caller. Disabling it while isSaving is true
                // keeps repeated taps from being sent during a save.
                OutlinedButton(
                    onClick = onSeedDefaults,
                    modifier = Modifier.testTag("seed_defaults_button"),
                    enabled = !isSaving,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.6f))
                ) { Text("Seed Defaults") }
            }
        }

        // Categories
        item(key = "categories_card") {
            // The card groups the add form with the current category list.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = oledSurface,
                border = BorderStroke(1.dp, oledBorder)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The count is the size of the list passed in, so it changes only when the
                    // caller supplies a new list.
                    Text(
                        "Categories (${categories.size} in Firebase)",
                        style = MaterialTheme.typography.titleMedium.copy(color = textPrimary)
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The weights 1.2 and 1 split the row so the name field gets about 1.2 /
                        // 2.2 ≈ 55% of the width and the group picker the rest.
                        StreamTextField(
                            categoryName, { categoryName = it }, "New Category",
                            Modifier.weight(1.2f), "e.g., Anime"
                        )
                        // Group picker: a read-only field with a clickable overlay that opens the menu.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Because the field is disabled, it takes no focus and opens no
                            // keyboard, and its value changes only through the menu. That is why
                            // onValueChange is empty.
                            OutlinedTextField(
                                value = categoryGroup,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth(),
                                enabled = false, readOnly = true,
                                label = { Text("Group") },
                                trailingIcon = {
                                    Icon(Icons.Rounded.ArrowDropDown, null, tint = textPrimary)
                                },
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = textPrimary,
                                    unfocusedTextColor = textPrimary,
                                    focusedContainerColor = oledSurface,
                                    unfocusedContainerColor = oledSurface,
                                    focusedBorderColor = amberAccent,
                                    unfocusedBorderColor = oledBorder
                                )
                            )
                            // This overlay is declared after the field, so it is drawn on top and
                            // receives the taps. matchParentSize makes it cover exactly the
                            // field's area without making the Box larger.
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .clickable { groupDropdownExpanded = true }
                            )
                            // The menu is placed inside the same Box, so it opens anchored to the
                            // group field.
                            DropdownMenu(
                                expanded = groupDropdownExpanded,
                                onDismissRequest = { groupDropdownExpanded = false },
                                containerColor = oledSurfaceElevated
                            ) {
                                // There is one menu item per entry in
                                // StreamDefaults.CATEGORY_GROUPS. Picking one stores it as the
                                // group and closes the menu in the same click.
                                StreamDefaults.CATEGORY_GROUPS.forEach { grp ->
                                    DropdownMenuItem(
                                        text = { Text(grp, color = textPrimary) },
                                        onClick = { categoryGroup = grp; groupDropdownExpanded = false }
                                    )
                                }
                            }
                        }
                    }
                    // The blank check is repeated inside onClick even though enabled already
                    // covers it. The name is trimmed before it is sent, for example "  Anime "
                    // becomes "Anime", and the group is passed as chosen. The draft is cleared
                    // only after the callback returns.
                    Button(
                        onClick = {
                            if (categoryName.isNotBlank()) {
                                onAddCategory(categoryName.trim(), categoryGroup)
                                categoryName = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth().testTag("add_category_button"),
                        enabled = !isSaving && categoryName.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = amberAccent,
                            contentColor = oledBackground
                        )
                    ) { Text("Add Category") }

                    // When the list is empty, a hint replaces the list and points to the seed
                    // button.
                    if (categories.isEmpty()) {
                        Text(
                            "No custom categories in Firebase yet. Tap \"Seed Defaults\" to populate Hollywood, Bollywood, South, Korean, Genres & Languages.",
                            style = MaterialTheme.typography.bodySmall.copy(color = textMuted)
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Every category gets its own row, built eagerly inside this card.
                            // Deletion is keyed by category.id, not by the name shown.
                            categories.forEach { category ->
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(10.dp),
                                    color = oledBackground,
                                    border = BorderStroke(1.dp, oledBorder)
                                ) {
                                    Row(
                                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // The name and its group chip are grouped in an inner Row,
                                        // so SpaceBetween pushes only the delete button to the far
                                        // edge.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(
                                                category.name,
                                                style = MaterialTheme.typography.titleSmall.copy(
                                                    color = textPrimary
                                                )
                                            )
                                            Spacer(Modifier.width(8.dp))
                                            // The chip shows the group stored on the category, not
                                            // the group currently selected in the form.
                                            Surface(
                                                shape = RoundedCornerShape(6.dp),
                                                color = amberAccentSoft
                                            ) {
                                                Text(
                                                    category.group,
                                                    modifier = Modifier.padding(
                                                        horizontal = 7.dp, vertical = 2.dp
                                                    ),
                                                    style = MaterialTheme.typography.labelSmall.copy(
                                                        color = amberAccent
                                                    )
                                                )
                                            }
                                        }
                                        // The 34dp button around an 18dp icon gives a larger tap
                                        // area than the icon alone. The icon's description
                                        // includes the category name, so each row's button can be
                                        // told apart.
                                        IconButton(
                                            onClick = { onDeleteCategory(category.id) },
                                            modifier = Modifier.size(34.dp)
                                        ) {
                                            Icon(
                                                Icons.Rounded.DeleteOutline,
                                                "Delete ${category.name}",
                                                modifier = Modifier.size(18.dp),
                                                tint = statusRed
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Tags
        item(key = "tags_card") {
            // The tag card mirrors the category card: a count title, an add row, and a list or an
            // empty-state hint.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = oledSurface,
                border = BorderStroke(1.dp, oledBorder)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Tags / Languages (${tags.size} in Firebase)",
                        style = MaterialTheme.typography.titleMedium.copy(color = textPrimary)
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The change handler drops any edit that would make the text longer than
                        // 16 characters instead of cutting it short. For example, pasting 20
                        // characters leaves the field unchanged. The limit counts the raw text,
                        // including spaces that are trimmed later.
                        StreamTextField(
                            tagName,
                            { if (it.length <= 16) tagName = it },
                            "New Tag",
                            Modifier.weight(1f),
                            "HI, EN, TA, 4K, DUAL…"
                        )
                        // The button sits in the same row as the field, and CenterVertically
                        // aligns the two along their centres.
                        Button(
                            onClick = {
                                if (tagName.isNotBlank()) {
                                    // Tags are sent trimmed and uppercased, so " hi " is sent as
                                    // "HI". The draft is then cleared.
                                    onAddTag(tagName.trim().uppercase())
                                    tagName = ""
                                }
                            },
                            modifier = Modifier.height(54.dp).testTag("add_tag_button"),
                            enabled = !isSaving && tagName.isNotBlank(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = amberAccent,
                                contentColor = oledBackground
                            )
                        ) { Text("Add Tag") }
                    }

                    // When there are no tags, the hint replaces the chip area.
                    if (tags.isEmpty()) {
                        Text(
                            "No tags saved in Firebase yet. Tap \"Seed Defaults\" or add custom tags above.",
                            style = MaterialTheme.typography.bodySmall.copy(color = textMuted)
                        )
                    } else {
                        // FlowRow wraps the chips onto new lines when they run out of width. The
                        // 8dp spacing applies both between chips and between lines.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each tag becomes a rounded chip. It has less end padding than start
                            // padding so the close icon sits near the chip's edge.
                            tags.forEach { tag ->
                                Surface(
                                    shape = RoundedCornerShape(20.dp),
                                    color = oledBackground,
                                    border = BorderStroke(1.dp, oledBorder)
                                ) {
                                    Row(
                                        Modifier.padding(
                                            start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp
                                        ),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        // The name is uppercased only for display, so a tag stored
                                        // in lower case still shows as upper case.
                                        Text(
                                            tag.name.uppercase(),
                                            style = MaterialTheme.typography.labelLarge.copy(
                                                color = textPrimary
                                            )
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        // The icon is made clickable directly instead of being
                                        // wrapped in an IconButton, so its tap area is only 18dp.
                                        // Deletion passes tag.id to the caller.
                                        Icon(
                                            Icons.Rounded.Close,
                                            "Delete ${tag.name}",
                                            modifier = Modifier
                                                .size(18.dp)
                                                .clickable { onDeleteTag(tag.id) },
                                            tint = statusRed
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This unkeyed trailing item adds 24dp of space below the last card, on top of the list's
        // 14dp bottom content padding.
        item { Spacer(Modifier.height(24.dp)) }
    }
}
