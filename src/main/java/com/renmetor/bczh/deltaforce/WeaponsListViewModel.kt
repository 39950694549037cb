/*
 * Keeps the paged weapon list as one immutable state that the UI observes through uiState, loading
 * pages from DeltaForceApi with the current search text and type filter. refresh cancels any
 * running load, then refetches page 1 and replaces the list; loadMore appends the page held in
 * nextPage. The filter and query setters store the new value in state before refreshing, because
 * loadPage reads both from state when it fetches.
 */
package com.renmetor.bczh.deltaforce

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WeaponsListViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(WeaponsListUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Page the next loadMore requests; refresh resets it to 1, and each success sets it to the
     * reported page plus one.
     */
    private var nextPage = 1
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        refresh()
    }

    fun refresh(fromPull: Boolean = false) {
        // A newer refresh replaces one still running, so an older answer never lands last.
        refreshJob?.cancel()
        // A page still loading for the old filters is dropped too, so it never joins the new list.
        loadMoreJob?.cancel()
        refreshJob = viewModelScope.launch {
            // A pull sets refreshing and keeps the current rows; any other refresh sets loading,
            // and either flag also blocks loadMore.
            _uiState.update { current ->
                if (fromPull) {
                    current.copy(refreshing = true, loadingMore = false, errorMessage = null)
                } else {
                    current.copy(loading = true, loadingMore = false, errorMessage = null)
                }
            }
            nextPage = 1
            when (val result = loadPage(page = 1, append = false)) {
                is DeltaForcePageResult.Success -> {
                    _uiState.update {
                        it.copy(
                            items = result.items,
                            loading = false,
                            refreshing = false,
                            errorMessage = null,
                            hasNextPage = result.pagination.hasNextPage,
                        )
                    }
                    // Derived from the page the server reports: a success for page 1 sets 2.
                    nextPage = result.pagination.page + 1
                }

                is DeltaForcePageResult.Error -> _uiState.update {
                    // A failed pull keeps the rows already shown; any other failed refresh empties
                    // the list.
                    it.copy(
                        items = if (fromPull) it.items else emptyList(),
                        loading = false,
                        refreshing = false,
                        errorMessage = result.message,
                    )
                }
            }
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // A call while any load is running, or after the last page, returns at once, so repeated
        // scroll events do not stack requests.
        if (current.loading || current.refreshing || current.loadingMore || !current.hasNextPage) {
            return
        }
        loadMoreJob = viewModelScope.launch {
            _uiState.update { it.copy(loadingMore = true) }
            when (val result = loadPage(page = nextPage, append = true)) {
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

                is DeltaForcePageResult.Error -> {
                    // items, hasNextPage and nextPage stay unchanged, so the next loadMore asks
                    // for the same page again.
                    _uiState.update {
                        it.copy(loadingMore = false, errorMessage = result.message)
                    }
                }
            }
        }
    }

    fun setTypeFilter(type: String?) {
        // An unchanged value returns early and does not reload.
        if (_uiState.value.selectedType == type) return
        _uiState.update { it.copy(selectedType = type) }
        refresh()
    }

    fun setSearchQuery(query: String) {
        if (_uiState.value.searchQuery == query) return
        _uiState.update { it.copy(searchQuery = query) }
        refresh()
    }

    private suspend fun loadPage(
        page: Int,
        @Suppress("UNUSED_PARAMETER") append: Boolean,
    ): DeltaForcePageResult<WeaponItem> {
        val state = _uiState.value
        return DeltaForceApi.fetchWeapons(
            page = page,
            name = state.searchQuery.ifBlank { null },
            type = state.selectedType,
        )
    }
}
