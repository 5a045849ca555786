/*
 * Stores fixed pieces of the home browse UI as composable lambdas in vals of one object, so each
 * lambda is built once and the same instance is handed to every caller. Most take no parameters
 * and draw a single icon or text styled with theme colors. One lambda has a RowScope receiver and
 * one has a LazyGridItemScope receiver, so each can only be passed where that receiver is
 * supplied. Calls to stringResource resolve when the lambda is composed, so that text follows the
 * current configuration.
 */
package com.example.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * Composable lambdas shared by the home browse screen, each created once.
 */
internal object HomeBrowseScreenSingletons {
    // Admin badge: shield icon followed by a bold "Admin" label.
    internal val adminBadge: @Composable () -> Unit =
        @Composable {
          // Padding of 11dp horizontally and 8dp vertically sets the badge's inner spacing, and
          // centered vertical alignment keeps the 16dp icon level with the label.
          Row(
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
              ) {
                // Both the icon and the label use oledBackground as their color, so they are only
                // visible when drawn over a surface that contrasts with it.
                Icon(
                  imageVector = Icons.Rounded.AdminPanelSettings,
                  contentDescription = stringResource(id = R.string.action_admin_panel),
                  modifier = Modifier.size(16.dp),
                  tint = oledBackground,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Copying labelLarge keeps the theme's size and spacing and overrides only the
                // color and weight.
                Text(
                  text = "Admin",
                  style =
                      MaterialTheme.typography
                          .labelLarge
                          .copy(color = oledBackground, fontWeight = FontWeight.Bold),
                )
              }
        }

    /**
     * Draws the outlined person icon tinted textPrimary at the Material3 default size, with
     * "Profile" as the label read by screen readers.
     */
    internal val profileIcon: @Composable () -> Unit =
        @Composable {
          Icon(
            imageVector = Icons.Outlined.PersonOutline,
            contentDescription = "Profile",
            tint = textPrimary,
          )
        }

    /**
     * Resolves the search placeholder from string resources and draws it in the muted text color.
     */
    internal val searchPlaceholder: @Composable () -> Unit =
        @Composable {
          Text(
            text = stringResource(id = R.string.search_placeholder),
            color = textMuted,
          )
        }

    internal val searchIcon: @Composable () -> Unit =
        @Composable {
          // A null contentDescription marks this amber search glyph as decorative, so
          // accessibility services skip it.
          Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            tint = amberAccent,
          )
        }

    internal val clearSearchIcon: @Composable () -> Unit =
        @Composable {
          // The close icon carries "Clear search" as its description, which gives screen readers a
          // label for it.
          Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Clear search",
            tint = textMuted,
          )
        }

    internal val `lambda$_1328945665`: @Composable (Color) -> Unit =
        @Composable { _ -> }

    internal val `lambda$492305537`: @Composable (Color) -> Unit =
        @Composable { _ -> }

    internal val `lambda$_744552510`: @Composable (Color) -> Unit =
        @Composable { _ -> }

    internal val `lambda$_709595577`: @Composable () -> Unit =
        @Composable {}

    /**
     * The RowScope receiver is unused in the body but limits this bold amber "Retry" label to
     * slots that provide RowScope.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
        @Composable {
          Text(
            text = "Retry",
            color = amberAccent,
            fontWeight = FontWeight.Bold,
          )
        }

    // Bottom spacing at the end of the grid.
    internal val gridBottomSpacer: @Composable LazyGridItemScope.() -> Unit =
        @Composable {
          // Reserves 84dp of empty height as a grid item.
          Spacer(modifier = Modifier.height(84.dp))
        }
}
