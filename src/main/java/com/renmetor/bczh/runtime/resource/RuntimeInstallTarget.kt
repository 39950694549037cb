/*
 * Names the two bundle directories an install can target.
 */
package com.renmetor.bczh.runtime.resource

enum class RuntimeInstallTarget { CURRENT, PENDING }
