// Stand-in for the VPN core library's service states.
package com.kyle.shadowsocks.core.bg

interface BaseService {
    enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }
}
