/*
 * Holds policy fields; blocks is true when disabled or the given versionCode is below
 * minVersionCode.
 */
package com.evneza.teleprompter

data class RemotePolicy(
    val minVersionCode: Int = 0,
    val latestVersionName: String = "",
    val disabled: Boolean = false,
    val message: String = "",
    val updateUrl: String = "",
) {
    fun blocks(versionCode: Long): Boolean = disabled || versionCode < minVersionCode
}
