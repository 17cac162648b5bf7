/*
 * Names five settings pages; the enum holds no data beyond its entry names.
 */
package com.evneza.teleprompter

enum class SettingsPage { MAIN, PRIVACY, BACKGROUND, CRASH, VERSION }
