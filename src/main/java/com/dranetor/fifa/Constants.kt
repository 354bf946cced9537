/*
 * Shared key strings. KEY_MODE holds the stored Mode number that Mode.curMode reads.
 */
package com.dranetor.fifa

object Constants {
    const val KEY_USERNAME = "userName"
    const val KEY_PWD = "password"
    const val IS_LOGIN = "isLogin"
    const val PUSH_RESP = "pushResp"
    const val LOGIN_RESP = "loginResp"
    const val KEY_MODE = "mode"
    const val KEY_API = "api"


}
