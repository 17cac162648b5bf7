package com.evneza.teleprompter

/** Whether a newer release exists. */
sealed interface UpdateCheck {
    /** No check has run. */
    object Idle : UpdateCheck

    /** A check is in flight. */
    object Checking : UpdateCheck

    /** The installed build is current. */
    object UpToDate : UpdateCheck

    /** A release newer than the installed build is available. */
    data class Available(val versionName: String) : UpdateCheck

    /** The check itself failed. */
    object Unreachable : UpdateCheck
}
