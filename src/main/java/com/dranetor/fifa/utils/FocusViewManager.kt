/*
 * On TV devices only, makes the given views focusable and dims each one to 0.8 alpha while it has
 * focus, restoring full opacity when focus leaves.
 */
package com.dranetor.fifa.utils

import android.view.View
import com.dranetor.fifa.BaseApp

object FocusViewManager {

    val focusAlpha = 0.8f

    fun setFocus(vararg views:View){
        // On other devices this call leaves the views untouched.
        if(TVManager.isTv(BaseApp.instance)){
            views.forEach { view ->
                view.isFocusable = true
                view.setOnFocusChangeListener { v, hasFocus ->
                    view.alpha = if(hasFocus)focusAlpha else 1f
                }
            }
        }
    }
}
