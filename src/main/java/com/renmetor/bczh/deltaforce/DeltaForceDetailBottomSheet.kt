/*
 * Building blocks for a modal detail sheet: the sheet itself, which composes nothing while hidden,
 * and smaller pieces for its scrolling content. These pieces are a wide hero image, section
 * titles, a two-column stat grid, a paragraph and label-value rows. All of them take plain strings
 * and read their styles from MaterialTheme and the DeltaForceBrand gradients, and none holds state
 * of its own. The caller alone controls visibility: onDismiss only reports a dismiss request.
 */
package com.renmetor.bczh.deltaforce

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Detail sheet shared by the list tabs. Nothing is composed while [visible] is false; the
 * [content] is laid out in a scrolling column below the title and the optional subtitle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeltaForceDetailBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    subtitle: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning early removes the sheet from composition. Showing it again starts with a fresh
    // sheet state and scroll position.
    if (!visible) return
    // A swipe down or a tap outside calls onDismiss. The sheet leaves composition only once the
    // caller sets visible to false.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // verticalScroll lets content taller than the sheet scroll inside it. The 12.dp spacing
        // applies between the title, the subtitle and each content child.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // A null subtitle adds no child, so no empty gap appears between the title and the
            // content.
            subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            }
            content()
        }
    }
}

/** Wide image on the brand backdrop; a missing image shows the placeholder. */
@Composable
fun DetailHeroImage(imageUrl: String?, contentDescription: String?) {
    // The hero reuses the list thumbnail at full width and 180.dp tall, so it gets the same
    // rounded backdrop and image handling.
    DeltaWeaponThumbnail(imageUrl, contentDescription, Modifier.fillMaxWidth().height(180.dp))
}

/**
 * A bold heading in the primary color. Its top padding adds to the column's 12.dp spacing to set
 * sections apart.
 */
@Composable
fun DetailSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/** Label/value cells, two per row; an odd last cell keeps half the width. */
@Composable
fun DetailStatGrid(stats: List<Pair<String, String>>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) splits five stats into rows of 2, 2 and 1. An empty list draws no rows.
        stats.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each cell has weight 1, so two cells split the row equally. The value is drawn
                // above its label.
                row.forEach { (label, value) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DeltaForceBrand.softPanelGradient)
                            .padding(10.dp),
                    ) {
                        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Text(
                            label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // A lone cell would otherwise stretch across the whole row. The spacer takes the
                // second weight, so the cell stays half wide and lines up with the cells above.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Body text with no line limit, so long descriptions wrap fully inside the scrolling sheet.
 */
@Composable
fun DetailParagraph(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun DetailInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has weight 1 and is measured after the value, so the value keeps its natural
        // width at the right edge while a long label wraps.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}
