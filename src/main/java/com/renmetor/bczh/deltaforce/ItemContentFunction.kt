package com.renmetor.bczh.deltaforce

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the item at the given list index with the supplied content. */
internal class ItemContentFunction<T : Any>(
    private val items: List<T>,
    private val itemContent: @Composable (T) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The LazyItemScope is not passed on; itemContent receives only the item.
        val item = items[index]
        itemContent(item)
    }
}
