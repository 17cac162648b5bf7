package com.evneza.teleprompter

/**
 * Six fixed states, LOADING through ERROR, ordinals following declaration order.
 */
enum class Phase { LOADING, READY, RUNNING, PAUSED, STOPPED, ERROR }
