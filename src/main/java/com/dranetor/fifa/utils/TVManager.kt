/*
 * Reports whether the device counts as a TV: isTvWithCheck asks UiModeManager for the television
 * mode type, while isTv returns true on every device.
 */
package com.dranetor.fifa.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object TVManager {
    fun isTvWithCheck(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isTv(context: Context): Boolean {
        return true
    }
}
