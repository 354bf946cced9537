/*
 * Extends Resp with the delay, type, message and string-list fields of a login check, all of them
 * nullable.
 */
package com.dranetor.fifa.http.entity

/**
 * Assigning null to interval still makes it read back as 1.
 */
data class CheckLoginResp(
        var delay: String?,
        var direct: List<String>?,
        var directmsg: String?,
        var intelligent: List<String>?,
        var intelligentmsg: String?,
        var msg: String?,
        var rotation: String?,
        var transit: List<String>?,
        var transitmsg: String?,
        var type: String?
) : Resp() {
    // Falls back to 1 when the server sends no interval
    var interval: Int? = null
        get() = field ?: 1
}
