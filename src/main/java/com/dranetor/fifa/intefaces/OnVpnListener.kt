/*
 * Declares a two-outcome callback, success or failure, with neither method carrying any data.
 */
package com.dranetor.fifa.intefaces

interface OnVpnListener {

    fun onSuccess()

    fun onFail()

}
