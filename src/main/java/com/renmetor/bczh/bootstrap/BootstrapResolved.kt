package com.renmetor.bczh.bootstrap

/**
 * Pairs the shell config with its optional runtime and where they came from.
 */
data class BootstrapResolved(
    val config: ShellConfig,
    val runtime: RuntimeConfig?,
    val source: ConfigSource,
    /** true 表示 API 响应中包含非空的 runtime 配置 */
    val hasRuntimeInResponse: Boolean = false,
)
