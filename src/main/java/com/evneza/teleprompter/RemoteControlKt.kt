/*
 * Builds a RemotePolicy from JSON text, giving each missing field its default and returning null
 * when the text is not a JSON object. downloadAddress prefers updateUrl, otherwise a resource
 * address, trimmed.
 */
@file:JvmName("RemoteControlKt")

package com.evneza.teleprompter

import android.content.Context
import org.json.JSONObject

fun parsePolicy(raw: String): RemotePolicy? = runCatching {
    val root = JSONObject(raw)
    RemotePolicy(
        minVersionCode = root.optInt("minVersionCode", 0),
        latestVersionName = root.optString("latestVersionName", ""),
        disabled = root.optBoolean("disabled", false),
        message = root.optString("message", ""),
        updateUrl = root.optString("updateUrl", ""),
    )
}.getOrNull()

fun downloadAddress(context: Context, policy: RemotePolicy): String =
    policy.updateUrl.ifBlank {
        runCatching { context.getString(R.string.remote_download_url) }.getOrDefault("")
    }.trim()
