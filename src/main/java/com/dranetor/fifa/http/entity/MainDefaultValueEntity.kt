/*
 * Pairs a record string with an optional value that defaults to null.
 */
package com.dranetor.fifa.http.entity

data class MainDefaultValueEntity(var app_record: String?, var acc_vpn_main_value:AccVpnMainValue? = null)
