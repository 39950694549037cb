/*
 * Immutable snapshot of the weapon list state; its defaults give an empty, idle list with no
 * error, no selected type and an empty search query.
 */
package com.renmetor.bczh.deltaforce

data class WeaponsListUiState(
    val items: List<WeaponItem> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val errorMessage: String? = null,
    val hasNextPage: Boolean = false,
    val selectedType: String? = null,
    val searchQuery: String = ""
)
