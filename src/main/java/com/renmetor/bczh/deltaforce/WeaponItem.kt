/*
 * Immutable record of one weapon with identity, text, image links and combat figures; nullable
 * fields may be absent, while list fields are non-null but can be empty.
 */
package com.renmetor.bczh.deltaforce

data class WeaponItem(
    val id: Int,
    val objectId: Long?,
    val name: String,
    val type: String,
    val description: String?,
    val imageUrl: String?,
    val previewImageUrl: String?,
    val baseDamage: Int?,
    val fireRate: Int?,
    val headMultiplier: Double?,
    val bulletType: String?,
    val damageFalloffs: List<DamageFalloff>,
    val extraStats: List<Pair<String, String>>,
    val ammoObjectIds: List<Long>,
    val accessorySlots: List<String>
)
