package com.dranetor.fifa.http

import com.dranetor.fifa.Constants
import com.dranetor.fifa.http.entity.Api
import com.dranetor.fifa.utils.PreferenceHelper
import com.google.gson.Gson

object Url {
    var BASE_URL: String? = null
    var gson: Gson = Gson()
    var api: Api
        get() {
            // Reads the Api stored by the setter as JSON under Constants.KEY_API.
            return gson.fromJson(PreferenceHelper.readString(Constants.KEY_API), Api::class.java)
        }

        /**
         * Stores the Api as JSON so the getter can rebuild it later.
         */
        set(value) {
            PreferenceHelper.write(Constants.KEY_API, gson.toJson(value))
        }
}
