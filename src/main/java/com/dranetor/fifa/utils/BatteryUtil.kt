package com.dranetor.fifa.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Asks to leave the app out of battery optimisation, so the VPN is not stopped in the background.
 */
object BatteryUtil {
    fun hasBatteryPermission(activity: Activity): Boolean {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(activity.packageName)
    }

    /**
     * Lint flags this direct request; the manifest must also declare
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
     */
    @SuppressLint("BatteryLife")
    fun requestBatteryPermission(activity: Activity) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // The package URI names which app to exempt; the user must still confirm, so check
        // hasBatteryPermission again afterwards.
        intent.data = Uri.parse("package:" + activity.packageName)
        activity.startActivity(intent)
    }
}
