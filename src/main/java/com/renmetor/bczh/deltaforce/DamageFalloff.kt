/*
 * Holds one damage multiplier keyed by distance, parsed from a weapon's damageFalloffs array.
 */
package com.renmetor.bczh.deltaforce

data class DamageFalloff(val distance: Int, val multiplier: Double)
