/*
 * Outcome of one page fetch: either items with pagination and an append flag, or an error message.
 */
package com.renmetor.bczh.deltaforce

sealed class DeltaForcePageResult<out T> {
    data class Success<T>(
        val items: List<T>,
        val pagination: PaginationMeta,
        val append: Boolean,
    ) : DeltaForcePageResult<T>()

    data class Error(val message: String) : DeltaForcePageResult<Nothing>()
}
