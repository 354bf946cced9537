/*
 * Checks again and again whether the stored account is still valid and, when it is not, notifies
 * the handler and shows the server's message once. checkIsOverDate gets interval, rotation and
 * delay from the server, waits interval seconds on a background thread, then posts the values to
 * handlerCheckOverDate, which runs on the looper of the thread that constructed this object. That
 * handler starts a CountDownTimer that logs in again on each tick. isCancel is shared by all these
 * callbacks, so stop() or one invalid result makes the remaining steps do nothing.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.CheckLoginResp
import com.dranetor.fifa.http.entity.LoginResp

class OverDateUtil(var activity: Activity, var handler:OnCheckOverDateHandler) {

    /**
     * Set by stop() or by an invalid login result, and reset at the start of each checkIsOverDate;
     * the response callbacks and the delayed runnable test it before acting.
     */
    var isCancel = false
    /**
     * Holds the most recently created timer, which stop() and an invalid result cancel.
     */
    internal var timer: CountDownTimer? = null
    /**
     * Becomes non-null once the expiry dialog has been shown, which keeps onOverDate and the
     * dialog to one appearance per check; each new check clears it.
     */
    internal var loginTimeOutDialog: AlertDialog? = null

    /**
     * 检查账号是否过期
     */
    fun checkIsOverDate() {
        isCancel = false
        loginTimeOutDialog = null

        // A failed request is ignored, so in that case no polling starts.
        ApiService.getInstance(activity)?.isLogin(UserManager.getUserName(),object:ApiService.OnFinishListener<CheckLoginResp>(false){
            override fun onResp(resp: CheckLoginResp) {
                if(isCancel)return

                var interval = 0
                var rotation = 0
                var delay = 0

                // Each value stays 0 when its text is not a valid integer, for example "abc".
                try {
                    interval = Integer.valueOf(resp.interval!!)!!
                } catch (e: NumberFormatException) {
                }

                try {
                    rotation = Integer.valueOf(resp.rotation!!)!!
                } catch (e: NumberFormatException) {

                }

                try {
                    delay = Integer.valueOf(resp.delay!!)!!
                } catch (e: NumberFormatException) {

                }

                val intervalF = interval
                val rotationF = rotation
                val delayF = delay
                // Polling is set up only for a positive rotation; with delay 0 the thread still
                // sleeps but posts nothing.
                if (rotation > 0) {
                    val runnable = Runnable {
                        try {
                            // The product is a Long, so interval 30 waits 30 000 ms before
                            // anything is scheduled.
                            Thread.sleep(intervalF * 1000.toLong())
                            // isCancel is checked again after the sleep, so a stop() during the
                            // wait keeps the timer from starting.
                            if (delayF > 0&&!isCancel) {
                                // arg1 carries delay, arg2 carries rotation, and obj carries the
                                // activity that the dialogs attach to.
                                val message = Message()
                                message.arg1 = delayF
                                message.arg2 = rotationF
                                message.obj = activity
                                handlerCheckOverDate.sendMessage(message)
                            }
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    val thread = Thread(runnable)
                    thread.start()
                }
            }

            override fun onFail(t: Throwable) {

            }

        })
    }

    private val handlerCheckOverDate = object : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            var millisInFuture = 0
            var countDownInterval = 0

            val hostActivity = msg.obj as Activity
            val delay = msg.arg1
            val rotation = msg.arg2

            // delay 5 and rotation 60 give 300 000 ms in total with ticks 60 000 ms apart, so a
            // login runs when the timer starts and then about once a minute until five minutes
            // have passed.
            millisInFuture = delay * rotation * 1000
            countDownInterval = rotation * 1000

            timer = object : CountDownTimer(millisInFuture.toLong(), countDownInterval.toLong()) {
                override fun onTick(millisUntilFinished: Long) {
                    // Each tick logs in again with the stored credentials, and the response
                    // decides whether the account is still valid.
                    ApiService.getInstance(hostActivity)?.login(UserManager.getUserName(),UserManager.getPassword(),object:ApiService.OnFinishListener<LoginResp>(false){
                        override fun onResp(resp: LoginResp) {
                            if(isCancel)return

                            var vip = 0
                            var days = 0

                            // vip is assigned only after both values parse, so any failure leaves
                            // vip at 0, which the test below counts as invalid.
                            try {
                                val vipValue = Integer.valueOf(resp.vip!!)!!
                                days = Integer.valueOf(resp.days!!)!!
                                vip = vipValue
                            } catch (e: Exception) {

                            }

                            // Valid only when vip is exactly 3 and days is zero or more; vip 3
                            // with days -1, or vip 2 with days 10, are both treated as expired.
                            if (vip != 3 || days < 0) {
                                Log.e("检测", "无效")
                                //弹框提示
                                if (loginTimeOutDialog == null) {
                                    handler.onOverDate()
                                    loginTimeOutDialog = AlertDialog.Builder(hostActivity)
                                        .setMessage(resp.msg)
                                        .setNegativeButton("确定") { dialog, which -> dialog.dismiss() }
                                        .show()
                                }
                                // Stops later ticks and makes any login responses still in flight
                                // return at once.
                                isCancel = true
                                if (timer != null) {
                                    timer!!.cancel()
                                }

                                return
                            }

                            Log.e("检测", "有效")
                        }

                        // A failed login changes no state; the next tick tries again.
                        override fun onFail(t: Throwable) {

                        }

                    })
                }

                // When the timer runs out, nothing new is scheduled; another cycle needs another
                // checkIsOverDate call.
                override fun onFinish() {

                }
            }
            if (timer != null) {
                timer!!.start()
            }
        }
    }

    /**
     * Cancels the current timer and sets isCancel, so pending responses and a sleeping thread do
     * nothing; a later checkIsOverDate clears the flag and starts over.
     */
    fun stop() {
        if (timer != null) {
            timer!!.cancel()
        }
        isCancel = true
    }

    /**
     * Implemented by the caller to react when a tick finds the account invalid; it is called just
     * before the dialog is shown.
     */
    interface OnCheckOverDateHandler{
        fun onOverDate()
    }
}
