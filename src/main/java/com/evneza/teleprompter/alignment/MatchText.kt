package com.evneza.teleprompter.alignment

/** Text paired with its pinyin for matching. */
data class MatchText(
    val chars: String,
    val pinyin: List<String>,
)
