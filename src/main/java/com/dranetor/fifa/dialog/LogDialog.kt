/*
 * Holds an AlertDialog plus a text buffer filled through addMsg. The buffer is emptied by clear
 * and whenever the dialog is dismissed.
 */
package com.dranetor.fifa.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

class LogDialog(var context: Context) {
    private var totalMsg = StringBuilder()
    var dialog: AlertDialog? = null

    init {
        init()
    }

    private fun init() {
        dialog = AlertDialog.Builder(context).setOnDismissListener {
            totalMsg.clear()
        }.create()
    }

    fun changeContext(context: Context) {
        // Builds a new dialog against the new context and replaces the old reference, while the
        // buffered text is kept.
        this.context = context
        init()
    }

    fun addMsg(msg: String) {
        totalMsg.append(msg)
    }

    fun clear() {
        totalMsg.clear()
    }

    fun showLog(msg: String) {
    }
}
