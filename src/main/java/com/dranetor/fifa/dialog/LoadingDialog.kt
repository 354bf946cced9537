/*
 * Shows a bare loading popup in XPopup's view mode, with no animation, no shadow background and no
 * status-bar shadow. showLoading returns the shown popup so the caller can dismiss it later. It
 * returns null when the activity is already destroyed or when showing throws.
 */
package com.dranetor.fifa.dialog

import android.app.Activity
import android.content.Context
import android.util.Log

import com.dranetor.fifa.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.EmptyAnimator
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView

class LoadingDialog(context: Context) : CenterPopupView(context) {

    override fun beforeDismiss() {
        super.beforeDismiss()

    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_loading
    }

    companion object {
        fun showLoading(context: Context): BasePopupView? {
            // The cast requires an Activity context, and any other Context throws
            // ClassCastException here before the isDestroyed check.
            if ((context as Activity).isDestroyed) {
                return null
            }
            val loadingDialog = LoadingDialog(context)
            return try {
                XPopup.Builder(context)
                    .customAnimator(EmptyAnimator(loadingDialog, 0))
                    .hasShadowBg(false)
                    .hasStatusBarShadow(false)
                    .isViewMode(true)
                    .asCustom(loadingDialog)
                    .show()
            } catch (e: Exception) {
                Log.e("LoadingDialog", "showLoading failed")
                e.printStackTrace()
                null
            }
        }
    }
}
