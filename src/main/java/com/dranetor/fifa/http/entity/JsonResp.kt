/*
 * Holds one proxy server profile; every field is nullable, so any missing key stays null.
 */
package com.dranetor.fifa.http.entity

data class JsonResp(
    var ipv6: Boolean?,
    var metered: Boolean?,
    var method: String?,
    var password: String?,
    var proxy_apps: ProxyApps?,
    var remarks: String?,
    var remote_dns: String?,
    var route: String?,
    var server: String?,
    var server_port: Int?,
    var udpdns: Boolean?
)
