/*
 * Application entry point that installs CrashGuard as the process starts.
 */
package com.evneza.teleprompter

import android.app.Application

class PromptApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 安装崩溃兜底
        CrashGuard.install(this)
    }
}
