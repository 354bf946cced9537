package com.dranetor.fifa.utils

import android.net.Uri

object UrlUtil {
    /**
     * Adds each parameter to the URL's query, replacing one of the same name.
     */
    fun addOrChangeParam(url: String, map: Map<String, String>): String {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        // Names not in the map keep all their values in order; e.g. a=1&b=2 with b=3 gives
        // a=1&b=3.
        uri.queryParameterNames.filter { !map.containsKey(it) }.forEach { name ->
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        map.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        return builder.build().toString()
    }
}
