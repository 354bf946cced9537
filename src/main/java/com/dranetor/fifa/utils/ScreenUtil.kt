/*
 * Gives the display width in pixels from the context's resource metrics.
 */
package com.dranetor.fifa.utils

import android.content.Context

object ScreenUtil {
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
