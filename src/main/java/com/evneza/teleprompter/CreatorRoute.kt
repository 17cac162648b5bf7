/*
 * Names the four creator screens as plain values carrying no arguments.
 */
package com.evneza.teleprompter

enum class CreatorRoute {
    HOME, EDITOR, PREPARE, SETTINGS
}
