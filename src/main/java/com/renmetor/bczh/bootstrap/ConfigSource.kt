/*
 * Tags which source supplied the configuration in a BootstrapResolved result.
 */
package com.renmetor.bczh.bootstrap

enum class ConfigSource {
    NETWORK,
    CACHE,
    BUNDLED,
    DEFAULT,
}
