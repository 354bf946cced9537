package com.dranetor.fifa.http.entity

/**
 * Answer of the login and logout calls. vip and days come as strings.
 */
data class LoginResp(
    var username: String?,
    var expire: String?,
    var days: String?,
    var vip: String?,
    var msg: String?
) : Resp() {
    /**
     * The account is valid only while vip is 3 and days is not negative, as OverDateUtil checks.
     */
    fun isExpire(): Boolean {
        // Text that is not a number counts as expired, e.g. vip "2" or days "abc"; vip "3" with
        // days "0" is still valid.
        val days = days?.toIntOrNull()
        return vip?.toIntOrNull() != 3 || days == null || days < 0
    }
}
