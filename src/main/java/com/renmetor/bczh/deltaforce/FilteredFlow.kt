/*
 * Forwards only true values from upstream, and only while hasNextPage is true and loadingMore is
 * false. Both flags are fixed at construction, so changed state needs a new instance.
 */
package com.renmetor.bczh.deltaforce

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredFlow(
    private val upstream: Flow<Boolean>,
    private val hasNextPage: Boolean,
    private val loadingMore: Boolean
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(object : FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                if (value && hasNextPage && !loadingMore) {
                    collector.emit(value)
                }
            }
        })
    }
}
