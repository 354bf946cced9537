/*
 * Sets up the process once at start: it stores itself as the global instance, takes the HTTP base
 * URL from a string resource, initializes the shadowsocks core with MainActivity, enables the boot
 * receiver and starts the VPN manager. A configuration change refreshes the notification channels,
 * and termination stops the VPN manager.
 */
package com.dranetor.fifa

import android.app.Application
import android.content.res.Configuration

import com.dranetor.fifa.http.Url
import com.kyle.shadowsocks.core.BootReceiver
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager

class BaseApp : Application() {
    companion object {
        lateinit var instance: BaseApp

    }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this line runs throws.
        instance = this
        Url.BASE_URL = getString(R.string.base_url)
        Core.init(this, MainActivity::class)
        BootReceiver.enabled = true
        VpnManager.getInstance().apply {
            init(this@BaseApp)
            onStart()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }

    override fun onTerminate() {
        super.onTerminate()
        VpnManager.getInstance().apply {
            onStop()
        }
    }
}
