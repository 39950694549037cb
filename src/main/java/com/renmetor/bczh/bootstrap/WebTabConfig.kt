package com.renmetor.bczh.bootstrap

/**
 * One bottom tab: a web page at [url], or the native screen [nativeScreen] (its url may then be
 * empty).
 */
data class WebTabConfig(
    val id: String?,
    val title: String?,
    val icon: String?,
    val url: String,
    val nativeScreen: NativeTabScreen? = null,
) {
    val isNative: Boolean get() = nativeScreen != null

    /**
     * The id that selection and routing match on: the configured id, else the native screen's
     * name ("armory"), else the url.
     */
    fun stableId(): String =
        id?.takeIf { it.isNotBlank() } ?: nativeScreen?.name?.lowercase() ?: url
}
