/*
 * Renders a generic paged list inside a pull-to-refresh box, and asks for the next page when the
 * last row scrolls into view. A LaunchedEffect turns the visible item indexes into a flow and
 * hands it, together with hasNextPage and loadingMore, to FilteredFlow. LoadMoreCollector then
 * collects the result with onLoadMore. The caller owns the refresh and paging state, which is only
 * read here.
 */
package com.renmetor.bczh.deltaforce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Pull-to-refresh list that calls [onLoadMore] once the last item is visible, while a next page
 * exists and nothing is loading. An empty list shows [emptyText] and can still be pulled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T : Any> PaginatedLazyList(
    items: List<T>,
    loadingMore: Boolean,
    hasNextPage: Boolean,
    onLoadMore: () -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    emptyText: String,
    key: (T) -> Any,
    itemContent: @Composable (T) -> Unit,
) {
    val listState = rememberLazyListState()
    // The effect restarts whenever hasNextPage, loadingMore or the item count changes. This way
    // the flags it captured stay current, and after a page is appended the check targets the new
    // last index.
    LaunchedEffect(listState, hasNextPage, loadingMore, items.size) {
        // snapshotFlow re-evaluates as scrolling changes the visible items. For an empty list
        // lastIndex is -1, which no visible index matches, so the empty message never triggers a
        // load.
        FilteredFlow(
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.index == items.lastIndex } },
            hasNextPage,
            loadingMore,
        ).collect(LoadMoreCollector(onLoadMore))
    }
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty message is a list item inside the LazyColumn rather than a replacement for
            // it, so the refresh box still has a scrollable child to pull.
            if (items.isEmpty()) {
                item {
                    Text(
                        text = emptyText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    )
                }
            }
            // Rows are drawn by index through rowContent, and ItemKeyFunction applies the caller's
            // key to each item. Stable keys let the list keep its scroll position and row state
            // when pages are appended. Every row gets a null content type.
            val rowContent = ItemContentFunction(items, itemContent)
            items(
                count = items.size,
                key = ItemKeyFunction(key, items),
                contentType = ItemContentTypeFunction({ null }, items),
                itemContent = { index -> rowContent(this, index) },
            )
            // The spinner row's index is items.size, one past lastIndex, so it is never the item
            // the load-more check looks for.
            if (loadingMore) {
                item {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                }
            }
        }
    }
}
