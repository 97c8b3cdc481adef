package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.localHubColors

@Composable
private fun SectionTitle(text: String) {
    // Read inside composition, so the title follows the hub colours provided above it.
    val c = localHubColors.current
    Text(
        text = text,
        color = c.text,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun GroupDivider() {
    val c = localHubColors.current
    // Full-width, 1.dp-high empty box; only its background paints, so the line takes the current
    // hub border colour.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(c.border),
    )
}
