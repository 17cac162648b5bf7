package com.evneza.teleprompter

import android.content.Context

/** Keeps the floating window's geometry and the prompt style between sessions. */
interface FloatingPreferences {
    /** The saved geometry, or null when none was saved. */
    fun loadGeometry(): FloatingWindowGeometry?

    fun saveGeometry(geometry: FloatingWindowGeometry)

    fun loadStyle(): PromptStyleState

    fun saveStyle(style: PromptStyleState)
}

/** The app's floating preferences, kept in their own SharedPreferences file. */
fun floatingPreferences(context: Context): FloatingPreferences =
    SharedPreferencesFloatingPreferences(
        context.getSharedPreferences("floating_preferences", Context.MODE_PRIVATE),
    )
