/*
 * Keeps the local sharing server alive as a foreground service with an ongoing notification. On
 * creation it shows a starting notification, then follows the controller's state and swaps in the
 * server address once the status is RUNNING. Start and stop intents are forwarded to the
 * controller, and starts are tagged with this instance's owner id. On destruction the state
 * collector is cancelled and the controller is asked to stop under the same owner.
 */
package com.dortezo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.dortezo.DorteZoApplication
import com.dortezo.MainActivity
import com.dortezo.R
import com.dortezo.model.ServerStatus
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ServerService : Service() {
    /**
     * The state collector runs in this scope, and onDestroy cancels it so collection ends with the
     * service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Identifies this service instance to the controller when starting and stopping the server.
    private val owner = UUID.randomUUID().toString()
    private val app: DorteZoApplication get() = application as DorteZoApplication

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Local sharing server", NotificationManager.IMPORTANCE_LOW))
        // Foreground starts in onCreate, before any command is handled. Android Q and later get
        // the connected-device type; older versions pass 0.
        ServiceCompat.startForeground(this, NOTIFICATION, notification("Starting local server…"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0)
        scope.launch {
            app.controller.state.collect { state ->
                if (state.status == ServerStatus.RUNNING)
                    // Only RUNNING updates the notification, and a null url shows empty text.
                    manager.notify(NOTIFICATION, notification(state.url.orEmpty(), running = true))
            }
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, and a null or unknown action stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = when (intent?.action) {
        // Stop runs in the application scope so it still completes if this service is destroyed
        // first.
        ACTION_STOP -> { app.appScope.launch { app.controller.stop() }; START_NOT_STICKY }
        ACTION_START -> { scope.launch { app.controller.start(owner) }; START_NOT_STICKY }
        else -> { stopSelf(); START_NOT_STICKY }
    }

    override fun onDestroy() {
        scope.cancel()
        // The application scope is used because this service's scope was cancelled just above.
        app.appScope.launch { app.controller.stop("Background service stopped by Android.", owner) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(address: String, running: Boolean = false): Notification {
        // Request codes 1 and 2 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 2, Intent(this, ServerService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_dortezo)
            .setContentTitle(if (running) "DorteZo running" else "DorteZo starting")
            .setContentText(address).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .addAction(0, "Stop Server", stop).build()
    }
    companion object {
        const val ACTION_START = "com.dortezo.START"
        const val ACTION_STOP = "com.dortezo.STOP"
        private const val CHANNEL = "dortezo_server"
        /**
         * startForeground and notify share this id, so each update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION = 1042
    }
}
