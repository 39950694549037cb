package com.renmetor.bczh.deltaforce

/**
 * The defaults give an empty, idle list with no modcodeType and a blank searchQuery.
 */
data class ModcodesListUiState(
    val items: List<ModcodeItem> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val hasNextPage: Boolean = false,
    val modcodeType: String? = null,
    val searchQuery: String = ""
)
