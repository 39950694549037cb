package com.renmetor.bczh.deltaforce

/**
 * One shared modcode. Optional texts are null when the server sends them blank; counts default to 0.
 */
data class ModcodeItem(
    val type: String,
    val weaponName: String?,
    val weaponSlug: String?,
    val code: String,
    val description: String?,
    val value: String?,
    val copyCount: Int,
    val likeCount: Int,
    val imageUrl: String?
)
