/*
 * Sealed set of states: Hidden, Downloading with progress and byte counts, or Failed carrying a
 * message.
 */
package com.renmetor.bczh.shell

sealed interface RuntimeDownloadState {
    data object Hidden : RuntimeDownloadState

    data class Downloading(
        val progress: Float,
        val loaded: Long,
        val total: Long,
    ) : RuntimeDownloadState

    data class Failed(
        val message: String,
    ) : RuntimeDownloadState
}
