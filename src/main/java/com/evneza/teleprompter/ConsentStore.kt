package com.evneza.teleprompter

import android.content.Context
import android.content.SharedPreferences

/**
 * Records which version of the privacy notice the creator has accepted.
 *
 * Stored as a revision rather than a boolean so that raising POLICY_REVISION
 * invalidates earlier consent.
 */
object ConsentStore {
    private const val PREFS = "privacy-consent"
    private const val KEY_REVISION = "accepted-revision"

    /** Current revision of the privacy notice. */
    const val POLICY_REVISION = 1

    /**
     * A missing key reads as 0, so a fresh install or a reset() never counts as accepted while
     * POLICY_REVISION is at least 1.
     */
    fun accepted(context: Context): Boolean =
        prefs(context).getInt(KEY_REVISION, 0) >= POLICY_REVISION

    /**
     * Stores the current revision. Once POLICY_REVISION is raised, accepted() returns false until
     * this runs again.
     */
    fun accept(context: Context) {
        prefs(context).edit().putInt(KEY_REVISION, POLICY_REVISION).apply()
    }

    /** Clears the stored acceptance. */
    fun reset(context: Context) {
        prefs(context).edit().remove(KEY_REVISION).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
