/*
 * Shows the weapon list tab: the view model's state drives search, type filtering, paging and
 * pull-to-refresh, and the screen forwards user input back to the model. Tapping a row stores that
 * weapon in local state. That non-null selection shows the detail bottom sheet, and dismissing the
 * sheet clears it. The sheet builds its sections only from the weapon fields that are present.
 */
package com.renmetor.bczh.deltaforce

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt

/**
 * Each pair is a filter value and its chip label; the null entry clears the type filter.
 */
private val weaponTypeFilters = listOf<Pair<String?, String>>(
    null to "全部",
    "步枪" to "步枪",
    "冲锋枪" to "冲锋枪",
    "射手步枪" to "射手步枪",
    "狙击步枪" to "狙击步枪",
    "霰弹枪" to "霰弹枪",
    "手枪" to "手枪",
    "机枪" to "机枪",
)

@Composable
fun ArmoryTabScreen(
    modifier: Modifier = Modifier,
    model: WeaponsListViewModel = viewModel(),
) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // The selection lives in this composable rather than the view model; null keeps the sheet
    // hidden.
    var selectedWeapon by remember { mutableStateOf<WeaponItem?>(null) }

    // The full-screen spinner and error appear only while no items are loaded, so a failed refresh
    // or page load leaves the existing list on screen.
    DeltaForceListScaffold(
        title = "军械库",
        subtitle = "三角洲行动 · 枪械 Wiki",
        searchQuery = uiState.searchQuery,
        onSearchQueryChange = model::setSearchQuery,
        searchHint = "搜索枪械名称",
        filterRow = { FilterChipRow(weaponTypeFilters, uiState.selectedType, model::setTypeFilter) },
        isLoading = uiState.loading && uiState.items.isEmpty(),
        errorMessage = if (uiState.items.isEmpty()) uiState.errorMessage else null,
        onRetry = { model.refresh() },
        modifier = modifier,
    ) {
        // Rows are keyed by weapon id, and the empty text distinguishes "no data" from "no
        // matches" by checking for a blank query and no type filter.
        PaginatedLazyList(
            items = uiState.items,
            loadingMore = uiState.loadingMore,
            hasNextPage = uiState.hasNextPage,
            onLoadMore = model::loadMore,
            refreshing = uiState.refreshing,
            onRefresh = { model.refresh(fromPull = true) },
            emptyText = if (uiState.searchQuery.isBlank() && uiState.selectedType == null) "暂无枪械数据" else "没有匹配的枪械",
            key = { it.id },
        ) { weapon ->
            DeltaWeaponListItem(
                weapon = weapon,
                onClick = { selectedWeapon = weapon },
            )
        }
    }

    WeaponDetailBottomSheet(
        item = selectedWeapon,
        onDismiss = { selectedWeapon = null },
    )
}

@Composable
private fun WeaponDetailBottomSheet(
    item: WeaponItem?,
    onDismiss: () -> Unit,
) {
    DeltaForceDetailBottomSheet(
        visible = item != null,
        onDismiss = onDismiss,
        title = item?.name.orEmpty(),
        subtitle = item?.type,
    ) {
        // Returning early when no weapon is selected lets the code below use item without null
        // checks.
        if (item == null) return@DeltaForceDetailBottomSheet

        // Falls back to the preview image when no full image URL exists.
        DetailHeroImage(imageUrl = item.imageUrl ?: item.previewImageUrl, contentDescription = item.name)

        // Only non-null fields become stats, so the section is skipped when all four are missing.
        val stats = buildList {
            item.baseDamage?.let { add("基础伤害" to it.toString()) }
            item.fireRate?.let { add("射速" to it.toString()) }
            // Two decimals plus "x", e.g. 1.5 becomes "1.50x".
            item.headMultiplier?.let { add("头部倍率" to "${String.format("%.2f", it)}x") }
            item.bulletType?.let { add("口径" to it) }
        }
        if (stats.isNotEmpty()) {
            DetailSectionTitle("核心数据")
            DetailStatGrid(stats)
        }

        item.description?.let { description ->
            DetailSectionTitle("描述")
            DetailParagraph(description)
        }

        // Extra stats come first, then the weapon id, then the object id if present.
        val properties = buildList {
            addAll(item.extraStats)
            add("枪械 ID" to item.id.toString())
            item.objectId?.let { add("对象 ID" to it.toString()) }
        }
        if (item.extraStats.isNotEmpty() || properties.isNotEmpty()) {
            DetailSectionTitle("属性")
            properties.forEach { (label, value) -> DetailInfoRow(label = label, value = value) }
        }

        if (item.damageFalloffs.isNotEmpty()) {
            DetailSectionTitle("距离衰减")
            item.damageFalloffs.forEach { falloff ->
                DetailInfoRow(
                    label = "${falloff.distance} 米",
                    value = "${(falloff.multiplier * 100).roundToInt()}% 伤害",
                )
            }
        }

        if (item.ammoObjectIds.isNotEmpty()) {
            DetailSectionTitle("可用弹药")
            // Ammo object ids are joined with a spaced dot separator into one paragraph.
            DetailParagraph(item.ammoObjectIds.joinToString(separator = "  ·  "))
        }

        if (item.accessorySlots.isNotEmpty()) {
            DetailSectionTitle("配件槽位")
            DetailParagraph(item.accessorySlots.joinToString(separator = "  ·  "))
        }
    }
}
