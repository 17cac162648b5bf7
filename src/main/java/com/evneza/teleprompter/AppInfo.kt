/*
 * Reads this app's version name and code through the package manager; both public functions share
 * one lookup and fall back to fixed defaults if it throws.
 */
package com.evneza.teleprompter

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

internal object AppInfo {
    const val FALLBACK_VERSION_NAME = "1.0.0"

    fun versionName(context: Context): String = runCatching {
        // A null versionName also yields the fallback.
        packageInfo(context).versionName ?: FALLBACK_VERSION_NAME
    }.getOrDefault(FALLBACK_VERSION_NAME)

    fun versionCode(context: Context): Long = runCatching {
        val packageInfo = packageInfo(context)
        // Older releases expose only the int versionCode, which is widened here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }.getOrDefault(0L)

    private fun packageInfo(context: Context): PackageInfo {
        return context.packageManager.getPackageInfo(context.packageName, 0)
    }
}
