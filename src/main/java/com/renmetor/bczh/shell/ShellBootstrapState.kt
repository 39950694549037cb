/*
 * Sealed set of states: Loading, AwaitingFirstLaunchNetwork with title and message text, or Ready
 * holding a ShellConfig.
 */
package com.renmetor.bczh.shell

import com.renmetor.bczh.bootstrap.ShellConfig

sealed interface ShellBootstrapState {
    data object Loading : ShellBootstrapState

    data class AwaitingFirstLaunchNetwork(
        val title: String,
        val message: String,
    ) : ShellBootstrapState

    data class Ready(
        val config: ShellConfig,
    ) : ShellBootstrapState
}
