/*
 * Holds the fixed pieces of the watch player screen's UI as composable lambdas, each stored once
 * in an object field so every caller reuses the same instance instead of building a new lambda.
 * They read strings, typography and colors only when composed.
 */
package com.example.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.oledBackground
import com.example.ui.theme.textPrimary

/**
 * Label text is drawn in the oledBackground color, so it only shows up against a differently
 * colored fill behind it.
 */
internal object ComposableSingletonsWatchPlayerScreenKt {
  // Back arrow shown in the player's top bar.
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = stringResource(R.string.action_back),
      tint = textPrimary
    )
  }

  // Badge marking the item that is currently playing.
  internal val playingLabel: @Composable () -> Unit = {
    Text(
      text = "PLAYING",
      modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
      style = MaterialTheme.typography.labelSmall.copy(
        color = oledBackground,
        fontWeight = FontWeight.Bold
      )
    )
  }
}
