/*
 * Base reply type whose nullable status decides success.
 */
package com.dranetor.fifa.http.entity

import java.io.Serializable

open class Resp : Serializable{
    var status: Int? = null

    /**
     * True only for status 1; null, 0 or any other value yields false.
     */
    fun isOk(): Boolean {
        status?.let {
            if (it == 1) {
                return true
            }
        }
        return false
    }

    fun isNotOk() : Boolean{
        return !isOk()
    }

}
