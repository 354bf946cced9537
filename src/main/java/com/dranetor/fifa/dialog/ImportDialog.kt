/*
 * Takes pasted text from etImport and imports it as profiles. Empty input shows a toast and keeps
 * the dialog open. Otherwise the text's bytes are wrapped as a one-stream sequence for
 * ProfileManager.createProfilesFromJson. A ProfileChangeEvent is then posted on the default
 * EventBus for its subscribers, and the dialog closes.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.text.TextUtils

import com.dranetor.fifa.R
import com.dranetor.fifa.event.ProfileChangeEvent
import com.dranetor.fifa.utils.ToastUtil
import com.kyle.shadowsocks.core.database.ProfileManager
import com.lxj.xpopup.core.CenterPopupView

import java.io.ByteArrayInputStream

import kotlinx.android.synthetic.main.dialog_import.view.*

import org.greenrobot.eventbus.EventBus

class ImportDialog(context: Context) : CenterPopupView(context) {
    override fun onCreate() {
        super.onCreate()

        btnImport.setOnClickListener {
            val str = etImport.text.toString()
            if (TextUtils.isEmpty(str)) {
                ToastUtil.toast("导入内容为空")
                return@setOnClickListener
            }

            // Kotlin's toByteArray encodes as UTF-8 by default, so the JSON is read back from
            // UTF-8 bytes.
            ProfileManager.createProfilesFromJson(sequenceOf(ByteArrayInputStream(str.toByteArray())),
                true)
            EventBus.getDefault().post(ProfileChangeEvent())
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_import
    }
}
