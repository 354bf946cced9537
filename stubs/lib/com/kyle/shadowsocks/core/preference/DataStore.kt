// Stand-in for the VPN core library's settings: only the selected line's id.
package com.kyle.shadowsocks.core.preference

object DataStore {
    var profileId = 0L
}
