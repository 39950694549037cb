/*
 * Building blocks for list rows: a clickable card on the soft brand panel, a rounded image
 * thumbnail, a gradient type badge, small metadata chips and a monospace code box.
 * DeltaWeaponListItem combines the card, thumbnail, name, badge and chips into one weapon row, and
 * the detail sheet reuses the thumbnail as its hero image. Every piece holds no state and takes
 * its look from MaterialTheme and the DeltaForceBrand gradients.
 */
package com.renmetor.bczh.deltaforce

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A weapon row: thumbnail, name with its type badge, and the stats that are present. */
@Composable
fun DeltaWeaponListItem(weapon: WeaponItem, onClick: () -> Unit) {
    DeltaListCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail falls back to previewImageUrl only when imageUrl is null. A blank
            // imageUrl string is still used as it is.
            DeltaWeaponThumbnail(
                weapon.imageUrl ?: weapon.previewImageUrl,
                weapon.name,
                modifier = Modifier.size(68.dp),
            )
            // weight(1f) gives the text column the width left over after the fixed 68.dp
            // thumbnail.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is cut to one line with an ellipsis and takes the remaining width,
                    // so the badge keeps its full size beside it.
                    Text(
                        text = weapon.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    DeltaTypeBadge(text = weapon.type)
                }
                // Each chip appears only when its value is non-null. With none present, the row
                // stays empty but the 6.dp column spacing above it still applies.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Damage and fire rate are shown behind a short text label, while the bullet
                    // type is shown as it is.
                    weapon.baseDamage?.let { DeltaMetaChip(text = "伤害 $it") }
                    weapon.fireRate?.let { DeltaMetaChip(text = "射速 $it") }
                    weapon.bulletType?.let { DeltaMetaChip(text = it) }
                }
            }
        }
    }
}

/** Clickable list card on the soft brand panel. */
@Composable
fun DeltaListCard(onClick: () -> Unit, content: @Composable () -> Unit) {
    // The Card handles the click, and its shape clips the inner gradient to 16.dp corners.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        // Padding comes after the background, so the gradient fills the whole card and only the
        // content is inset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(DeltaForceBrand.softPanelGradient)
                .padding(12.dp),
        ) {
            content()
        }
    }
}

/** Rounded thumbnail on the brand backdrop; a missing image shows the placeholder. */
@Composable
fun DeltaWeaponThumbnail(imageUrl: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    // Clipping comes before the background, so the gradient follows the 12.dp corners. The
    // caller's modifier sets the size, and the image fills it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(DeltaForceBrand.imageBackdropGradient),
    ) {
        RemoteImage(imageUrl, contentDescription, Modifier.fillMaxSize())
    }
}

@Composable
fun DeltaTypeBadge(text: String) {
    // The clip, background and padding order keeps the gradient pill tight around the text, with
    // its own inner padding.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onPrimary,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(DeltaForceBrand.gradient)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Monospace code text in a tinted box. */
@Composable
fun DeltaCodeSnippet(code: String) {
    // The box is tinted with the primary color at 8% alpha, a faint version of the text color.
    Text(
        text = code,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

@Composable
fun DeltaMetaChip(text: String) {
    // RoundedCornerShape(50) means 50% corners, which gives a full pill whatever the chip's
    // height.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
