/*
 * Enumerates the three left navigation actions: none, back and home.
 */
package com.renmetor.bczh.web

enum class WebLeftNavAction {
    NONE,
    BACK,
    HOME,
}
