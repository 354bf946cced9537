package com.dranetor.fifa.http

import com.dranetor.fifa.http.entity.Api
import com.dranetor.fifa.utils.PreferenceHelper
import com.google.gson.Gson

object Url {
    var BASE_URL: String? = null
    fun getApi(): Api {
        // Reads the Api stored by setApi as JSON under the "api" key.
        return gson.fromJson(PreferenceHelper.readString("api"), Api::class.java)
    }

    var gson: Gson = Gson()
    /**
     * Stores the Api as JSON so getApi can rebuild it later.
     */
    fun setApi(value: Api) {
        PreferenceHelper.write("api", gson.toJson(value))
    }
}
