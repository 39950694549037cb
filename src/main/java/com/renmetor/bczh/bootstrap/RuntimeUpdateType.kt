/*
 * Kind of runtime update; fromRaw matches hot or force, ignoring case and whitespace, and anything
 * else gives NONE.
 */
package com.renmetor.bczh.bootstrap

enum class RuntimeUpdateType {
    HOT,
    FORCE,
    NONE;

    companion object {
        fun fromRaw(raw: String?): RuntimeUpdateType =
            when (raw?.trim()?.lowercase()) {
                "hot" -> HOT
                "force" -> FORCE
                else -> NONE
            }
    }
}
