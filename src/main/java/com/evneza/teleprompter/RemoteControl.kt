/*
 * Downloads a JSON policy from up to two addresses held in string resources and keeps the raw text
 * of the last good response in private shared preferences. fetch runs on the IO dispatcher.
 * refresh prefers a fresh fetch and falls back to the cached copy when no endpoint both downloads
 * and parses.
 */
package com.evneza.teleprompter

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RemoteControl {

    private const val PREFS = "remote-control"
    private const val KEY_POLICY = "policy"
    private const val TIMEOUT_MILLIS = 8_000

    /**
     * Blank or unresolvable resources are dropped, so the list holds zero to two addresses; with
     * none, fetch returns null without a request.
     */
    fun endpoints(context: Context): List<String> =
        listOf(R.string.remote_policy_url, R.string.remote_policy_url_backup)
            .mapNotNull { resource ->
                runCatching { context.getString(resource).trim() }
                    .getOrNull()
                    ?.takeIf(String::isNotEmpty)
            }

    fun cached(context: Context): RemotePolicy? =
        prefs(context).getString(KEY_POLICY, null)?.let(::parse)

    // Tries each endpoint in order and caches the raw text of the first one that parses.
    suspend fun fetch(context: Context): RemotePolicy? = withContext(Dispatchers.IO) {
        endpoints(context).firstNotNullOfOrNull { address ->
            val raw = runCatching { download(address) }.getOrNull() ?: return@firstNotNullOfOrNull null
            val policy = parse(raw) ?: return@firstNotNullOfOrNull null
            // Only text that parsed is stored, so cached reads back a policy that parsed before.
            prefs(context).edit().putString(KEY_POLICY, raw).apply()
            policy
        }
    }

    suspend fun refresh(context: Context): RemotePolicy? = fetch(context) ?: cached(context)

    internal fun download(address: String): String {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            val code = connection.responseCode
            // A status outside 200..299 throws here, which fetch turns into a skipped endpoint.
            if (code !in 200..299) error("HTTP $code")
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    internal fun parse(raw: String): RemotePolicy? = parsePolicy(raw)

    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
