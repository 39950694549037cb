/*
 * Outcome of resolving the shell: a resolved bootstrap, or a blocked first launch.
 */
package com.renmetor.bczh.bootstrap

sealed interface ShellResolveResult {
    data class Success(val resolved: BootstrapResolved) : ShellResolveResult

    /** 首次启动被拦截，不进入主壳。 */
    data class FirstLaunchBlocked(val detail: String?) : ShellResolveResult
}
