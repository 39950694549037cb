package com.renmetor.bczh.deltaforce

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Paged modcode list, with the same paging rules as [WeaponsListViewModel]. The type filter and
 * search query live in the UI state, and loadPage reads them when each request starts.
 */
class ModcodesListViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(ModcodesListUiState())
    val uiState = _uiState.asStateFlow()

    private var nextPage = 1
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        refresh()
    }

    /**
     * A pull refresh sets refreshing instead of loading. If it fails, the current items stay on
     * screen; a normal refresh that fails clears them.
     */
    fun refresh(fromPull: Boolean = false) {
        // A newer refresh replaces one still running, so an older answer never lands last.
        refreshJob?.cancel()
        // A page still loading for the old filters is dropped too, so it never joins the new list.
        loadMoreJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.update { current ->
                if (fromPull) {
                    current.copy(refreshing = true, loadingMore = false, error = null)
                } else {
                    current.copy(loading = true, loadingMore = false, error = null)
                }
            }
            nextPage = 1
            when (val result = loadPage(page = 1)) {
                is DeltaForcePageResult.Success -> {
                    _uiState.update {
                        it.copy(
                            items = result.items,
                            loading = false,
                            refreshing = false,
                            error = null,
                            hasNextPage = result.pagination.hasNextPage,
                        )
                    }
                    nextPage = result.pagination.page + 1
                }

                is DeltaForcePageResult.Error -> _uiState.update {
                    it.copy(
                        items = if (fromPull) it.items else emptyList(),
                        loading = false,
                        refreshing = false,
                        error = result.message,
                    )
                }
            }
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // Returns early while any load is running or when there is no further page.
        if (current.loading || current.refreshing || current.loadingMore || !current.hasNextPage) {
            return
        }
        loadMoreJob = viewModelScope.launch {
            _uiState.update { it.copy(loadingMore = true) }
            when (val result = loadPage(page = nextPage)) {
                is DeltaForcePageResult.Success -> {
                    _uiState.update {
                        it.copy(
                            items = it.items + result.items,
                            loadingMore = false,
                            hasNextPage = result.pagination.hasNextPage,
                        )
                    }
                    nextPage = result.pagination.page + 1
                }

                // A failed append keeps the items and hasNextPage, so the next loadMore retries.
                is DeltaForcePageResult.Error -> _uiState.update {
                    it.copy(loadingMore = false, error = result.message)
                }
            }
        }
    }

    fun setModcodeType(type: String?) {
        // An unchanged filter returns early and does not reload.
        if (_uiState.value.modcodeType == type) return
        _uiState.update { it.copy(modcodeType = type) }
        refresh()
    }

    fun setSearchQuery(query: String) {
        if (_uiState.value.searchQuery == query) return
        _uiState.update { it.copy(searchQuery = query) }
        refresh()
    }

    private suspend fun loadPage(page: Int): DeltaForcePageResult<ModcodeItem> {
        // A blank search is sent as no weapon name (null).
        val state = _uiState.value
        return DeltaForceApi.fetchModcodes(
            page = page,
            modcodeType = state.modcodeType,
            weaponName = state.searchQuery.ifBlank { null },
        )
    }
}
