/*
 * Holds the page number, page size, totals and whether a next page exists.
 */
package com.renmetor.bczh.deltaforce

data class PaginationMeta(
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val totalPages: Int,
    val hasNextPage: Boolean
)
