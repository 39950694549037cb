/*
 * Renders a searchable, filterable, paginated list of gun modification codes, with a copy button
 * on each card and a bottom sheet showing one code's details. State flows one way:
 * ModcodesListViewModel exposes uiState, the screen reads the query, type filter, items and paging
 * flags from it, and user actions call back into the view model's setters, loadMore and refresh.
 * The selected item is local Compose state, and setting it opens the detail sheet while clearing
 * it to null hides the sheet. Copying from either the card or the sheet goes through one shared
 * lambda that writes the code to the clipboard and shows a toast.
 */
package com.renmetor.bczh.deltaforce

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

// Filter value (null = all) paired with its chip label.
private val modcodeTypeFilters = listOf(
    null to "全部",
    "weapon" to "武器码",
    "streamer" to "主播码",
)

@Composable
fun ModcodesTabScreen(
    modifier: Modifier = Modifier,
    viewModel: ModcodesListViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the UI
    // stops observing while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so an open sheet is dropped if the activity
    // is recreated.
    var selectedModcode by remember { mutableStateOf<ModcodeItem?>(null) }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Shared by the card button and the sheet button, so both copy the same text, namely the raw
    // code, and show the same toast.
    val copy = { modcode: ModcodeItem ->
        clipboard.setText(AnnotatedString(modcode.code))
        Toast.makeText(context, "已复制改枪码", Toast.LENGTH_SHORT).show()
    }
    // The full-screen spinner and the error view appear only while the list is empty. A failed
    // refresh or page load therefore leaves the items already shown in place. Retry calls
    // refresh() with its default argument, while pull-to-refresh below passes true.
    DeltaForceListScaffold(
        title = "改枪码",
        subtitle = "一键复制 · 主播推荐",
        searchHint = "搜索武器名称",
        searchQuery = state.searchQuery,
        onSearchQueryChange = viewModel::setSearchQuery,
        filterRow = {
            FilterChipRow(
                options = modcodeTypeFilters,
                selected = state.modcodeType,
                onSelect = viewModel::setModcodeType,
            )
        },
        isLoading = state.loading && state.items.isEmpty(),
        errorMessage = if (state.items.isEmpty()) state.error else null,
        onRetry = { viewModel.refresh() },
        modifier = modifier,
    ) {
        // The key joins type and code, so the same code listed under two types still gets distinct
        // keys. The empty text tells apart "no data at all" from "nothing matches the current
        // search or filter".
        PaginatedLazyList(
            items = state.items,
            loadingMore = state.loadingMore,
            hasNextPage = state.hasNextPage,
            onLoadMore = viewModel::loadMore,
            refreshing = state.refreshing,
            onRefresh = { viewModel.refresh(true) },
            emptyText = if (state.searchQuery.isBlank() && state.modcodeType == null) "暂无改枪码" else "没有匹配的改枪码",
            key = { "${it.type}-${it.code}" },
            itemContent = { item ->
                ModcodeCard(
                    item = item,
                    onClick = { selectedModcode = item },
                    onCopy = copy,
                )
            },
        )
    }

    ModcodeDetailBottomSheet(
        item = selectedModcode,
        onDismiss = { selectedModcode = null },
        onCopy = copy,
    )
}

@Composable
private fun ModcodeCard(
    item: ModcodeItem,
    onClick: () -> Unit,
    onCopy: (ModcodeItem) -> Unit,
) {
    // Types other than the two known ones are shown as their raw value rather than being hidden.
    val typeLabel = when (item.type) {
        "weapon" -> "武器码"
        "streamer" -> "主播码"
        else -> item.type
    }
    // A missing weapon name falls back to a generic title chosen by type, and the same rule is
    // repeated in the detail sheet.
    val title = item.weaponName
        ?: if (item.type == "streamer") "主播推荐" else "改枪方案"
    DeltaListCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Without a non-blank image URL the thumbnail is skipped, and the weighted text column
            // then takes the whole row.
            if (!item.imageUrl.isNullOrBlank()) {
                DeltaWeaponThumbnail(
                    item.imageUrl,
                    title,
                    modifier = Modifier.size(68.dp),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    DeltaTypeBadge(text = typeLabel)
                }
                item.description?.let { desc ->
                    Text(
                        text = desc,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                DeltaCodeSnippet(code = item.code)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    item.value?.let { DeltaMetaChip(text = it) }
                    // Counts of zero or below are hidden rather than shown as "0".
                    if (item.copyCount > 0) DeltaMetaChip(text = "复制 ${formatCount(item.copyCount)}")
                    if (item.likeCount > 0) DeltaMetaChip(text = "赞 ${formatCount(item.likeCount)}")
                }
            }
            FilledTonalIconButton(onClick = { onCopy(item) }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Rounded.ContentCopy, contentDescription = "复制")
            }
        }
    }
}

/**
 * Integer division truncates the 万 unit: 25300 gives "2万". The k branch rounds to one decimal with
 * the default locale, so 1250 gives "1.3k" and 9999 gives "10.0k". Values below 1000, including
 * negatives, are printed as they are.
 */
private fun formatCount(n: Int): String = when {
    n >= 10000 -> "${n / 10000}万"
    n >= 1000 -> "${String.format("%.1f", n / 1000.0)}k"
    else -> n.toString()
}

@Composable
private fun ModcodeDetailBottomSheet(
    item: ModcodeItem?,
    onDismiss: () -> Unit,
    onCopy: (ModcodeItem) -> Unit,
) {
    // The item is nullable because the sheet is always composed and only toggled by visibility, so
    // the title and label must still compute when nothing is selected.
    val title = item?.weaponName
        ?: if (item?.type == "streamer") "主播推荐" else "改枪方案"
    val typeLabel = when (item?.type) {
        "weapon" -> "武器改枪码"
        "streamer" -> "主播推荐码"
        else -> item?.type
    }
    DeltaForceDetailBottomSheet(
        visible = item != null,
        onDismiss = onDismiss,
        title = title,
        subtitle = typeLabel,
    ) {
        // Everything below needs a non-null item, so the content returns early when there is none.
        val modcode = item ?: return@DeltaForceDetailBottomSheet

        DetailHeroImage(
            modcode.imageUrl,
            title,
        )

        modcode.description?.let { desc ->
            DetailSectionTitle("方案说明")
            DetailParagraph(desc)
        }

        DetailSectionTitle("改枪码")
        DeltaCodeSnippet(code = modcode.code)

        // Only values that are present or positive are added, so the stat grid never shows empty
        // or zero rows, and it is omitted entirely when no rows remain.
        val stats = buildList {
            modcode.value?.let { add("估值" to it) }
            modcode.weaponSlug?.let { add("Slug" to it) }
            if (modcode.copyCount > 0) add("复制次数" to formatCount(modcode.copyCount))
            if (modcode.likeCount > 0) add("点赞" to formatCount(modcode.likeCount))
        }
        if (stats.isNotEmpty()) {
            DetailStatGrid(stats)
        }

        Button(
            onClick = { onCopy(modcode) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) {
            // No content description because the button's text label right after it already names
            // the action.
            Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("复制改枪码")
        }
    }
}
