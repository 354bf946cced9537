/*
 * Shows the contents of the EnvLogManager log file in a text view and lets the user clear it, copy
 * it to the clipboard, or copy the current profile's settings after the server accepts a password.
 * initLog reads the file when the activity is created and again after each clear, so the view
 * matches the file after those steps. The password popup is built on the first tap, stored in
 * dialog and reused after that. Its confirm callback first sends the server check, then requires a
 * VPN state that can be stopped before anything is copied.
 */
package com.dranetor.fifa.log

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dranetor.fifa.R
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.CheckLogResp
import com.dranetor.fifa.utils.ToastUtil
import com.gyf.barlibrary.ImmersionBar
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.InputConfirmPopupView
import com.wp.commonlib.log.EnvLogManager
import java.io.BufferedReader
import java.io.FileReader

class EnvLogActivity : AppCompatActivity() {

    /**
     * Stays null until the first tap of the copy-line button, then keeps the popup and its
     * callback for the life of this activity instance.
     */
    var dialog: InputConfirmPopupView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives a white status bar with dark icons and lets the layout fit below the system bars.
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true)
            .init()
        setContentView(R.layout.activity_env_log)
        findViewById<LinearLayout>(R.id.llback).setOnClickListener { finish() }
        // FileReader throws if EnvLogManager.file cannot be opened, so the file must exist and be
        // readable before this activity is created.
        initLog()
        findViewById<TextView>(R.id.tvClear).setOnClickListener {
            // The file is read again after clearing, so an empty file leaves the view empty.
            EnvLogManager.clearAndClose(this)
            initLog()
        }
        findViewById<TextView>(R.id.tvCopy).setOnClickListener {
            // Copies the text currently shown rather than reading the file again; any exception
            // here is shown in a dialog with its message instead of ending the activity.
            try {
                val service = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData =
                    ClipData.newPlainText(
                        null,
                        findViewById<TextView>(R.id.tvEnvLog).text.toString()
                    )
                service.primaryClip = clipData
                AlertDialog.Builder(this)
                    .setMessage("复制成功")
                    .setNegativeButton("确定") { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
                    .show()
            } catch (throwable: Exception) {
                AlertDialog.Builder(this)
                    .setMessage("复制失败,错误信息：" + throwable.message)
                    .setNegativeButton("确定") { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
                    .show()
            }

        }

         findViewById<TextView>(R.id.tvCopyLine).setOnClickListener {

             if(dialog==null){

                 dialog = XPopup.Builder(this)
                     .asInputConfirm("温馨提示", "请输入密码") { text ->
                         if (TextUtils.isEmpty(text)) {
                             ToastUtil.toast("请输入密码")
                         } else {
                             // If getInstance returns null, the ?. call skips the request and the
                             // user sees nothing.
                             ApiService.getInstance(this)?.checkLog(
                                 text,
                                 object : ApiService.OnFinishListener<CheckLogResp?>(true) {
                                     override fun onResp(t: CheckLogResp?) {
                                         // Only the exact string "true" counts as a correct
                                         // password; a null response or any other value leads to
                                         // the wrong-password toast.
                                         if (t?.status == "true") {
                                             // canStop serves as the test for an active
                                             // connection; when it is false, nothing is copied and
                                             // a not-connected toast is shown.
                                             if (VpnManager.instance.state.canStop) {
                                                 // The profile selected by DataStore.profileId is
                                                 // copied as its toString text, not the log text.
                                                 val profile =ProfileManager.getProfile(DataStore.profileId)
                                                 val service = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                                 val pClipData = ClipData.newPlainText(
                                                     null,
                                                     profile.toString()
                                                 )
                                                 service.primaryClip = pClipData
                                                 Toast.makeText(
                                                     this@EnvLogActivity,
                                                     "配置信息已复制到剪贴板",
                                                     Toast.LENGTH_LONG
                                                 ).show()
                                             } else {
                                                 ToastUtil.toast("当前未连接线路，无法复制！")
                                             }
                                         } else {
                                             ToastUtil.toast("密码错误")
                                         }
                                     }
                                 })
                         }
                     }

             }
             // Runs on every tap, including the first, so the popup built above opens immediately.
             dialog?.show()

        }
    }

    /**
     * Each line of the file gets two newlines appended, so the lines "a" and "b" display as a, a
     * blank line, b, and a blank line; the result replaces the view's text.
     */
    private fun initLog() {
        val fileReader = FileReader(EnvLogManager.file)
        val reader = BufferedReader(fileReader)
        var text: String?
        val strBuilder = StringBuilder()
        // readLine returns null at end of file; also assigns each line to text before the null
        // test.
        while (reader.readLine().also { text = it } != null) {
            strBuilder.append(text).append("\n\n")
        }
        reader.close()
        findViewById<TextView>(R.id.tvEnvLog).text = strBuilder.toString()
    }

}
