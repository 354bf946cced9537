/*
 * Entry screen. It registers itself with AppManager and starts environment logging. It then either
 * returns early when HomeUtil.resolveRoot reports true, or shows a PrivacyDialog inside an XPopup.
 * Touching outside the popup does not dismiss it. Of the popup callbacks, only the back-press
 * handler does anything: it closes both the popup and the activity. Every other callback is empty.
 */
package com.dranetor.fifa

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dranetor.fifa.dialog.PrivacyDialog
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.HomeUtil
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.XPopupCallback
import com.wp.commonlib.log.EnvLogManager

class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        EnvLogManager.init(this)
        // When resolveRoot returns true, the method returns before any popup is built, so no
        // dialog is shown on this path.
        if(HomeUtil.resolveRoot(this)){
            return
        }
        // With outside touches disabled, the dialog's own controls and the back key are the only
        // ways to leave the popup.
        var builder = XPopup.Builder(this)
            .setPopupCallback(object : XPopupCallback {
                // Returning true consumes the back press, so XPopup does no default handling.
                // Calling finish here means one back press both closes the dialog and leaves the
                // screen.
                override fun onBackPressed(popupView: BasePopupView?): Boolean {
                    popupView?.dismiss()
                    finish()
                    return true
                }

                override fun beforeShow(popupView: BasePopupView?) {
                }

                override fun beforeDismiss(popupView: BasePopupView?) {
                }

                override fun onCreated(popupView: BasePopupView?) {
                }

                override fun onShow(popupView: BasePopupView?) {
                }

                override fun onDismiss(popupView: BasePopupView?) {
                }

                override fun onKeyBoardStateChanged(
                    popupView: BasePopupView?,
                    height: Int
                ) {
                }

                override fun onDrag(
                    popupView: BasePopupView?,
                    value: Int,
                    percent: Float,
                    upOrLeft: Boolean
                ) {
                }

                override fun onClickOutside(popupView: BasePopupView?) {
                }
            })
            .dismissOnTouchOutside(false)

        builder.asCustom(
            PrivacyDialog(
                this
            )
        )
            .show()
    }
}
