package com.dranetor.fifa.http.entity

/**
 * Title and text of the recharge dialog.
 */
data class AccVpnMainValue(var title: String?, var info: String?)
