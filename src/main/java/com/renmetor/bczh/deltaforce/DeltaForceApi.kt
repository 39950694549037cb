package com.renmetor.bczh.deltaforce

/** 武器属性中文标签 */
private val weaponStatLabels = mapOf(
    "baseDamage" to "基础伤害",
    "fireRate" to "射速",
    "recoil" to "后坐力",
    "accuracy" to "精准度",
    "range" to "有效射程",
    "mobility" to "机动性",
    "control" to "操控速度",
    "stability" to "稳定性",
    "hipFire" to "腰射",
    "muzzleVelocity" to "枪口初速"
)
