/*
 * Groups an app string list with nullable bypass and enabled flags.
 */
package com.dranetor.fifa.http.entity

import java.util.ArrayList

data class ProxyApps(
    var android_list: ArrayList<String>?,
    var bypass: Boolean?,
    var enabled: Boolean?
)
