/*
 * Task-navigation helpers: one sends the whole task to the background, the other finishes a
 * launcher-started activity that is not the task root.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import android.content.Context
import android.content.Intent

object HomeUtil {

    /**
     * 返回桌面
     */
    fun goHome(context: Context){
        (context as Activity).moveTaskToBack(true)
    }

    /**
     * Returns true after finishing the activity when a LAUNCHER-category intent started it on top
     * of an existing task; otherwise it does nothing and returns false.
     */
    fun resolveRoot(activity: Activity): Boolean {
        if (!activity.isTaskRoot) {
            val intent = activity.intent
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                activity.finish()
                return true
            }
        }
        return false
    }

}
