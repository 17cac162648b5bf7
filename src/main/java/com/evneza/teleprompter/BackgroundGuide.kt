package com.evneza.teleprompter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Reads the states the background guide shows and opens the system pages that change them.
 *
 * Each open* tries its pages in order and stops at the first that starts; a page the device
 * lacks (ActivityNotFoundException) or refuses (SecurityException) moves on, so a tap never
 * crashes the settings screen.
 */
internal object BackgroundGuide {

    /**
     * Vendor autostart managers. None is standard, so each is tried and the app details page is
     * the last resort.
     */
    private val autoStartPages = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** The list page rather than the per-app request, which needs a permission the app lacks. */
    fun openBatteryOptimization(context: Context) {
        open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun openAutoStart(context: Context) {
        open(context, *autoStartPages.map { Intent().setComponent(it) }.toTypedArray(), appDetails(context))
    }

    fun openOverlayPermission(context: Context) {
        open(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context)))
    }

    fun openAccessibility(context: Context) {
        open(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    fun openAppDetails(context: Context) {
        open(context, appDetails(context))
    }

    private fun appDetails(context: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    // NEW_TASK lets a non-activity context start the page too.
    private fun open(context: Context, vararg pages: Intent) {
        pages.firstOrNull { page ->
            runCatching { context.startActivity(page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
        }
    }
}
