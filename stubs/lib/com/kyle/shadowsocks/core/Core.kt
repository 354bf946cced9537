// Stand-in for the VPN core library's Core and BootReceiver: state lives in memory for one app process.
package com.kyle.shadowsocks.core

import android.app.Application
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import kotlin.reflect.KClass

object Core {
    /** Start of a new app process: forgets the lines, the selection and the tunnel state. */
    fun init(app: Application, configureClass: KClass<out Any>) {
        ProfileManager.reset()
        DataStore.profileId = 0
        VpnManager.instance.reset()
    }

    fun updateNotificationChannels() {}

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    fun reloadService() = VpnManager.instance.reload()

    fun stopService() = VpnManager.instance.stop()
}

object BootReceiver {
    var enabled = false
}
