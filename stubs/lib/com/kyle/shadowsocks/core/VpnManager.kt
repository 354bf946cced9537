// Stand-in for the VPN core library's VpnManager: the tunnel is a device service, so this only moves
// through the states and tells the listener of each one on the main thread.
package com.kyle.shadowsocks.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService.State
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore

class VpnManager private constructor() {
    interface OnStatusChangeListener {
        fun onStatusChanged(state: State, msg: String)
        fun onTrafficUpdated(profileId: Long, stats: TrafficStats)
    }

    /** The last state delivered to the listener. */
    var state = State.Idle
        private set
    private var listener: OnStatusChangeListener? = null

    fun init(context: Context) {}

    fun onStart() {}

    fun onStop() {}

    fun setOnStatusChangeListener(listener: OnStatusChangeListener) {
        this.listener = listener
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun run(activity: Activity) {
        ProfileManager.getProfile(DataStore.profileId) ?: throw Exception("No line selected")
        move(listOf(State.Connecting, State.Connected))
    }

    internal fun reload() {
        if (state.canStop) move(listOf(State.Connecting, State.Connected))
    }

    internal fun stop() {
        if (state.canStop) move(listOf(State.Stopping, State.Stopped))
    }

    internal fun reset() {
        state = State.Idle
        listener = null
    }

    /** Posts the first step; each step posts the next, so every one is a separate main-thread message. */
    private fun move(steps: List<State>) {
        if (steps.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            state = steps[0]
            val p = ProfileManager.getProfile(DataStore.profileId)
            listener?.onStatusChanged(state, p?.run { name ?: "$host:$remotePort" } ?: "")
            move(steps.drop(1))
        }
    }

    companion object {
        @get:JvmName("instance")
        val instance = VpnManager()

        fun getInstance() = instance
    }
}
