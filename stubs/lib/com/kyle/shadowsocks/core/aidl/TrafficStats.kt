// Stand-in for the VPN core library's traffic counters (bytes per second and totals).
package com.kyle.shadowsocks.core.aidl

class TrafficStats(var txRate: Long = 0, var rxRate: Long = 0, var txTotal: Long = 0, var rxTotal: Long = 0)
