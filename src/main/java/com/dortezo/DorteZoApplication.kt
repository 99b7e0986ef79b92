/*
 * Creates the app-wide settings, content and server controller objects once per process in
 * onCreate, each built from the ones before it, and shares them through read-only properties. It
 * also observes the whole process lifecycle. When the app as a whole leaves the foreground, it
 * stops the server unless background running is enabled.
 */
package com.dortezo

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dortezo.network.NetworkMonitor
import com.dortezo.server.ServerController
import com.dortezo.settings.SettingsRepository
import com.dortezo.storage.ContentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DorteZoApplication : Application(), DefaultLifecycleObserver {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope that the controller
     * and network monitor share.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    lateinit var settings: SettingsRepository
        private set

    lateinit var content: ContentRepository
        private set

    lateinit var controller: ServerController
        private set

    override fun onCreate() {
        super<Application>.onCreate()
        settings = SettingsRepository(this)
        content = ContentRepository(this, settings)
        controller = ServerController(this, appScope, settings, content, NetworkMonitor(this, appScope))
        // Registered last because onStop reads controller, and a lateinit property throws if it is
        // read before assignment.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        // This is read at each stop, so a changed setting takes effect the next time the app goes
        // to the background.
        if (!controller.settings.value.backgroundEnabled) {
            appScope.launch { controller.stop() }
        }
    }
}
