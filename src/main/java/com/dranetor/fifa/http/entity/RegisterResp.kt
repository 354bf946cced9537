/*
 * Adds required data, info and code values to the status inherited from Resp.
 */
package com.dranetor.fifa.http.entity

import java.io.Serializable

class RegisterResp: Resp,Serializable{
    var data: Entity
    var info: String
    var code: String

    constructor(data: Entity, info: String, code: String) : super() {
        this.data = data
        this.info = info
        this.code = code
    }

    /**
     * As an inner class, each Entity holds a reference to its RegisterResp, which gets serialized
     * along with it.
     */
    inner class Entity(var userinfo: String, var info: String, var error: String): Serializable
}
