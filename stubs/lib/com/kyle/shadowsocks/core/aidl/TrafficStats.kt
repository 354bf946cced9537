// Stand-in for the VPN core library's traffic counters (bytes per second and totals).
package com.kyle.shadowsocks.core.aidl

class TrafficStats
