/*
 * Lets the user switch between the global and shunt-flow values held in Mode.curMode. Tapping a
 * row calls changeMode, which asks the hosting MainActivity to fetch profiles for that mode from
 * the server while a progress view shows. Only a response updates Mode.curMode, refreshes the
 * activity and restyles the rows through initView. onFinish hides the progress view afterwards.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.view.View

import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.Mode
import com.dranetor.fifa.R
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.JsonResp
import com.lxj.xpopup.core.CenterPopupView

import kotlinx.android.synthetic.main.dialog_choose_mode.view.*

class ChooseModeDialog(context: Context) : CenterPopupView(context) {
    override fun onCreate() {
        super.onCreate()

        initView()

        llGlobal.setOnClickListener {
            changeMode(Mode.GLOBAL)
        }

        llFlow.setOnClickListener {
            changeMode(Mode.SHUNT_FLOW)
        }
    }

    private fun changeMode(mode: Mode) {
        // Picking the mode that is already active does nothing and sends no request.
        if (mode == Mode.curMode) return
        // The cast throws ClassCastException if the dialog is hosted by any activity other than
        // MainActivity.
        val activity = activity as MainActivity
        progress.visibility = View.VISIBLE
        activity.getProfileByServer(mode, object :
            ApiService.OnFinishListener<List<JsonResp>>() {
            override fun onResp(resp: List<JsonResp>) {
                // The mode changes only here, after the server answers, so a request without a
                // response leaves the selection unchanged.
                Mode.curMode = mode
                activity.initMode()
                initView()
            }

            override fun onFinish() {
                super.onFinish()
                progress.visibility = View.GONE
            }
        }, false)
    }

    // The selected row gets a stroke width of 1 and a visible check image, and the other row gets
    // neither. Any mode other than GLOBAL is styled as shunt flow.
    fun initView() {
        if (Mode.curMode == Mode.GLOBAL) {
            llGlobal.delegate.strokeWidth = 1
            imgGlobal.visibility = View.VISIBLE
            llFlow.delegate.strokeWidth = 0
            imgFlow.visibility = View.GONE
        } else {
            llFlow.delegate.strokeWidth = 1
            imgFlow.visibility = View.VISIBLE
            llGlobal.delegate.strokeWidth = 0
            imgGlobal.visibility = View.GONE
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_choose_mode
    }
}
