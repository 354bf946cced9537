// Stand-in for the VPN core library's line store: lines parsed from shadowsocks JSON, kept in memory.
package com.kyle.shadowsocks.core.database

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStream

class Profile(
    val id: Long,
    val name: String?,
    val host: String,
    val remotePort: Int,
    val password: String,
    val method: String,
    val route: String,
    val remoteDns: String,
    val ipv6: Boolean,
    val udpdns: Boolean,
    val metered: Boolean,
    val proxyApps: Boolean,
    val bypass: Boolean,
    val individual: List<String>,
) {
    /** The line's configuration as one shadowsocks JSON object, the form it is imported from. */
    override fun toString() = JsonObject().apply {
        addProperty("server", host)
        addProperty("server_port", remotePort)
        addProperty("password", password)
        addProperty("method", method)
        addProperty("remarks", name)
        addProperty("route", route)
        addProperty("remote_dns", remoteDns)
        addProperty("ipv6", ipv6)
        addProperty("udpdns", udpdns)
        addProperty("metered", metered)
        add("proxy_apps", JsonObject().apply {
            addProperty("enabled", proxyApps)
            addProperty("bypass", bypass)
            add("android_list", JsonArray().apply { individual.forEach { add(it) } })
        })
    }.toString()
}

object ProfileManager {
    private var profiles = listOf<Profile>()
    private var nextId = 1L

    /** Each stream holds one object or an array; objects without server or server_port are skipped. */
    fun createProfilesFromJson(jsons: Sequence<InputStream>, replace: Boolean = false) {
        val parsed = jsons.flatMap { stream ->
            val e = stream.reader().use { JsonParser.parseReader(it) }
            if (e.isJsonArray) e.asJsonArray.asSequence() else sequenceOf(e)
        }.filter { it.isJsonObject }.map { it.asJsonObject }.filter { has(it, "server") && has(it, "server_port") }.map { o ->
            val apps = o.get("proxy_apps")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            Profile(
                nextId++, o.str("remarks"), o.str("server")!!, o.get("server_port").asInt, o.str("password") ?: "",
                o.str("method") ?: "aes-256-cfb", o.str("route") ?: "all", o.str("remote_dns") ?: "dns.google",
                o.bool("ipv6"), o.bool("udpdns"), o.bool("metered"),
                apps.bool("enabled"), apps.bool("bypass"),
                apps.get("android_list")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: listOf(),
            )
        }.toList()
        profiles = if (replace) parsed else profiles + parsed
    }

    /**
     * Never null in this stub, as the list lives in memory; the library reads a database and gives
     * null when that read fails.
     */
    fun getAllProfiles(): List<Profile>? = profiles

    fun getProfile(id: Long) = profiles.find { it.id == id }

    internal fun reset() {
        profiles = listOf()
        nextId = 1
    }

    private fun has(o: JsonObject, key: String) = o.get(key)?.isJsonNull == false

    private fun JsonObject.str(key: String) = if (has(this, key)) get(key).asString else null

    private fun JsonObject.bool(key: String) = has(this, key) && get(key).asBoolean
}
