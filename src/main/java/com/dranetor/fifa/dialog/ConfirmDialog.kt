/*
 * Shows a centred confirm popup with a title, a cancel button that only dismisses, and a confirm
 * button that passes the dialog to an OnConfirmListener. The companion builds and shows the popup
 * through XPopup. Its short overload supplies fixed button labels and passes false for showCancel.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.view.View

import com.dranetor.fifa.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView

import kotlinx.android.synthetic.main.dialog_confirm.view.*

class ConfirmDialog(
    context: Context,
    var title: String,
    var showCancel: Boolean = true,
    var cancelTxt: String,
    var sureTxt: String?,
    var listener: OnConfirmListener,
) : CenterPopupView(context) {
    override fun onCreate() {
        super.onCreate()
        tvTitle.text = title
        tvCancel.text = cancelTxt
        // sureTxt may be null, which leaves the confirm button without text.
        tvSure.text = sureTxt
        tvCancel.setOnClickListener { dismiss() }
        // Confirm does not dismiss the popup; the listener must call dismiss on the dialog it
        // receives.
        tvSure.setOnClickListener { listener.onConfirm(this) }
        if (showCancel) {
            tvCancel.visibility = View.VISIBLE
        } else {
            tvCancel.visibility = View.GONE
        }
    }

    interface OnConfirmListener {
        fun onConfirm(dialog: ConfirmDialog)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_confirm
    }

    companion object {
        /**
         * Because false is passed for showCancel, this form shows only the confirm button even
         * though a cancel label is supplied.
         */
        fun showConfirmDialog(context: Context, title: String, listener: OnConfirmListener) {
            showConfirmDialog(context, title, "取消", "确定", listener, false)
        }

        fun showConfirmDialog(
            context: Context,
            title: String,
            cancelTxt: String,
            sureTxt: String?,
            listener: OnConfirmListener,
            showCancel: Boolean = true,
        ) {
            XPopup.Builder(context).asCustom(
                ConfirmDialog(
                    context,
                    title,
                    showCancel,
                    cancelTxt,
                    sureTxt,
                    listener
                )
            )
                .show()
        }
    }
}
