/*
 * A small stat card: an icon, a figure and its label, on the dark surface. The admin dashboard
 * and the admin community screen lay them out in rows.
 */
package com.example.widgets

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.amberAccent
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

// Small card with an icon, a figure and its label.
@Composable
fun StreamStatCard(modifier: Modifier, label: String, value: String, icon: ImageVector) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = oledBackground, border = BorderStroke(1.dp, oledBorder)) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Icon(icon, contentDescription = null, tint = amberAccent, modifier = Modifier.size(18.dp))
            Text(value, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
            Text(label, style = MaterialTheme.typography.labelSmall.copy(color = textMuted), maxLines = 1)
        }
    }
}
