package com.evneza.teleprompter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat

/**
 * Foreground service of a floating session: it keeps the session (and, with the microphone type,
 * voice capture) alive while the app is in the background, and shows the overlay, hosted by the
 * connected [PromptAccessibilityService] or else by its own [SystemFloatingOverlay].
 */
class FloatingPrompterService : Service() {
    private var overlay: SystemFloatingOverlay? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first: a service started with startForegroundService must enter the foreground
        // within seconds or the system stops the app.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        running = this
        PrompterRuntime.initialize(this)
        showPrompt()
        PrompterRuntime.controller.startFloatingWhenReady()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        hidePrompt()
        if (running === this) running = null
        super.onDestroy()
    }

    private fun showPrompt() {
        val host = PromptAccessibilityService.instance
        if (host != null) {
            host.showPrompt()
        } else {
            (overlay ?: SystemFloatingOverlay(this, PrompterRuntime).also { overlay = it }).show()
        }
    }

    private fun hidePrompt() {
        // hidePrompt, not stopPrompt: the latter ends the session and calls back into stopSession.
        PromptAccessibilityService.instance?.hidePrompt()
        overlay?.hide()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "悬浮提词", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("悬浮提词进行中")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "floating_prompter"
        private const val NOTIFICATION_ID = 1

        /** The started service, or null when no floating session runs; the calls below need it. */
        private var running: FloatingPrompterService? = null

        /** Ends the floating session: hides the overlay, stops the controller and the service. */
        fun stopSession() {
            val service = running ?: return
            // Cleared at once so later calls are no-ops before onDestroy arrives.
            running = null
            service.hidePrompt()
            PrompterRuntime.controller.stop()
            service.stopSelf()
        }

        /** Hides whichever overlay is up and keeps the service, as while the script is edited. */
        fun hideOverlay() {
            running?.hidePrompt()
        }

        /** Shows the overlay again after [hideOverlay]. */
        fun showOverlay() {
            running?.showPrompt()
        }
    }
}
