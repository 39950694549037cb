/*
 * Calls onLoadMore once for every emitted value and ignores the value itself.
 */
package com.renmetor.bczh.deltaforce

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val onLoadMore: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onLoadMore()
    }
}
