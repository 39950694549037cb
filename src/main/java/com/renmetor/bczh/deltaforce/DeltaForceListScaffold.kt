/*
 * Lays out the common frame of a searchable, filterable list screen, and provides a reusable chip
 * row for its filters. The scaffold holds no state of its own: the query, loading flag and error
 * come from the caller, and edits go back through onSearchQueryChange. Only the body area changes
 * with loading and error. The header, search field and filter row stay visible the whole time, so
 * filters can be changed while a load runs or after it fails.
 */
package com.renmetor.bczh.deltaforce

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared frame of the list tabs: gradient header, search field and filter row above the body. The
 * body is a spinner while [isLoading], the error with a retry button when [errorMessage] is set,
 * and [content] otherwise.
 */
@Composable
fun DeltaForceListScaffold(
    title: String,
    subtitle: String,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    searchHint: String,
    filterRow: @Composable () -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        // The title and subtitle use onPrimary over the brand gradient, with the subtitle at 85%
        // alpha so it reads as secondary.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DeltaForceBrand.gradient)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
            )
        }
        // The field is fully controlled: typed text appears only once the caller passes it back as
        // searchQuery.
        TextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            placeholder = { Text(searchHint) },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
        filterRow()
        // weight(1f) gives the body all the height left below the header, the search field and the
        // filters.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The order of the branches sets precedence: loading beats an error, and content shows
            // only when neither is set.
            when {
                isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                errorMessage != null -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(errorMessage, color = MaterialTheme.colorScheme.error)
                    // onRetry is passed through as it is. The scaffold never clears errorMessage
                    // itself.
                    Button(onClick = onRetry) { Text("重试") }
                }
                else -> content()
            }
        }
    }
}

/**
 * Horizontally scrolling filter chips. Each option pairs a filter value (null = all) with its label.
 */
@Composable
fun FilterChipRow(
    options: List<Pair<String?, String>>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // horizontalScroll lets any number of chips run past the screen edge instead of wrapping or
    // being squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected when its value equals selected, so the null all option is highlighted
        // while selected is null. Tapping the current chip calls onSelect with the same value
        // again, which ModcodesListViewModel.setModcodeType ignores.
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label) },
            )
        }
    }
}
