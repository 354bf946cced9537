/*
 * Drives the main screen of a VPN client. It signs the device in, registering an account built
 * from the Android ID on first launch. It also loads server line profiles into a list and starts,
 * reloads or stops the VPN through VpnManager and Core. Taps on the start button or a line go
 * through toConnect, which checks battery permission and the saved profile before startVpn logs in
 * again and either shows a recharge popup for an expired account or runs the VPN. State changes
 * come back through the VpnManager listener into initBtn, which repaints the button and runs an IP
 * check once Connected. EventBus handlers and a five-second poll keep the chosen line, its delay
 * and the free-line card in step while disconnected.
 */
package com.dranetor.fifa

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity

import com.dranetor.fifa.dialog.ChooseModeDialog
import com.dranetor.fifa.dialog.ConfirmDialog
import com.dranetor.fifa.dialog.ImportDialog
import com.dranetor.fifa.dialog.LoadingDialog
import com.dranetor.fifa.event.LoginEvent
import com.dranetor.fifa.event.PingChangeEvent
import com.dranetor.fifa.event.ProfileChangeEvent
import com.dranetor.fifa.event.ProfileChooseStatusChangeEvent
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.MainDefaultValueEntity
import com.dranetor.fifa.http.entity.RegisterResp
import com.dranetor.fifa.intefaces.OnChangeLineListener
import com.dranetor.fifa.intefaces.OnVpnListener
import com.dranetor.fifa.log.EnvLogActivity
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.BatteryUtil
import com.dranetor.fifa.utils.ErrorInfoManager
import com.dranetor.fifa.utils.HomeUtil
import com.dranetor.fifa.utils.NetUtils
import com.dranetor.fifa.utils.OverDateUtil
import com.dranetor.fifa.utils.ToastUtil
import com.dranetor.fifa.utils.UserManager
import com.flyco.roundview.RoundLinearLayout
import com.flyco.roundview.RoundRelativeLayout
import com.flyco.roundview.RoundTextView
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.kyle.baserecyclerview.LRecyclerView
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupStatus
import com.wp.commonlib.log.EnvLogManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * Holds the screen state: the line adapter, popups built on first use, the last VPN state seen by
 * the status listener, and whether the free line (the auto-picked fastest profile) is selected.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Static helpers shared with other screens; the log dialog and its buffer live here, so every
     * addLog call appends to one dialog until it is dismissed.
     */
    companion object {
        /**
         * One dialog reused across addLog calls; onDestroy dismisses it and resets it to null, so
         * the next addLog builds a fresh one on a live activity.
         */
        var logDialog: AlertDialog? = null
        /**
         * Running text of every log line shown in the dialog; cleared on dismiss, so a reopened
         * dialog starts empty.
         */
        var logMsg = StringBuilder()
        var gson = Gson()
        /**
         * Records the line with EnvLogManager, then shows the whole buffer in a dialog. The first
         * call builds and shows the dialog; later calls replace its message with the buffer and
         * show it again, so after three calls it lists three lines.
         */
        fun addLog(activity: FragmentActivity, log: String) {
            EnvLogManager.addLog(log)

            logMsg.append(log).append("\n")
            if (logDialog == null) {
                logDialog =
                    AlertDialog.Builder(activity)
                        .setOnDismissListener {
                            // Dropping the buffer on dismiss keeps the next dialog from repeating
                            // lines already seen.
                            logMsg.clear()
                        }
                        .setMessage(logMsg)
                        .show()
            } else {
                logDialog?.setMessage(logMsg)
            }
            // Re-shows a dialog the user dismissed earlier; on the first call it repeats the
            // builder's show.
            logDialog?.show()


        }

        /**
         * Asks for confirmation, then logs out the stored user on the server. Only an OK reply
         * closes the dialog and kills every activity tracked by AppManager; a not-OK reply leaves
         * the dialog open.
         */
        fun logout(activity: FragmentActivity) {
            ConfirmDialog.showConfirmDialog(
                activity,
                "点击确定会立即退出登录\n与此同时会强制关闭软件\n再次打开软件会自动登录\n",
                "暂不退出",
                "确认退出",
                object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm(dialog: ConfirmDialog) {
                        val userName = UserManager.getUserName()
                        // If getInstance returns null, nothing is sent and the dialog stays up.
                        ApiService.getInstance(activity)
                            ?.logout(userName, object : ApiService.OnFinishListener<LoginResp>() {
                                override fun onResp(t: LoginResp) {
                                    if (t.isOk()) {
                                        dialog.dismiss()
                                        AppManager.getInstance().killAllActivity()
                                    }
                                }
                            })
                    }
                }
            )
        }

        /**
         * Re-checks the stored account before connecting. A failed or not-OK login reports onFail.
         * An expired membership fetches recharge text, shows a popup and reports onFail. A valid
         * account reloads a running VPN or starts a stopped one and reports onSuccess.
         */
        fun startVpn(activity: FragmentActivity, listener: OnVpnListener) {
            val userName = UserManager.getUserName()
            val password = UserManager.getPassword()
            NetUtils.clearPing()
            addLog(activity, "请求登录接口")
            ApiService.getInstance(activity)
                ?.login(userName, password, object : ApiService.OnFinishListener<LoginResp>(true) {
                    override fun onResp(loginResp: LoginResp) {

                        addLog(activity, "登录接口请求成功" + gson.toJson(loginResp))

                        // A not-OK reply is shown as a toast with the server message run through
                        // ErrorInfoManager, and the caller is told the start failed.
                        if (loginResp.isNotOk()) {
                            ToastUtil.toast("登录失败" + ErrorInfoManager.transfer(Throwable(loginResp.msg)))
                            listener.onFail()
                            return
                        }
                        // Expired accounts never reach the VPN. The recharge button opens the pay
                        // page and the contact-support button the service page. onFail is reported
                        // right after the popup is shown, without waiting for a choice.
                        if (loginResp.isExpire()) {
                            addLog(activity, "会员过期，请求MainDefault接口")

                            ApiService.getInstance(activity)?.getMainDefaultValue(
                                object : ApiService.OnFinishListener<MainDefaultValueEntity?>(true) {
                                    override fun onResp(t: MainDefaultValueEntity?) {
                                        addLog(activity, "MainDefault接口请求成功，弹出充值对话框")

                                        XPopup.Builder(activity)
                                            .asConfirm(
                                                t?.acc_vpn_main_value?.title,
                                                t?.acc_vpn_main_value?.info,
                                                "联系客服",
                                                "立即充值",
                                                {
                                                    WebViewActivity.startSelf(activity, "pay", "购买")
                                                },
                                                {
                                                    WebViewActivity.startSelf(activity, "service", "客服")
                                                },
                                                false
                                            ).show()
                                        listener.onFail()
                                    }

                                    override fun onFail(t: Throwable) {
                                        super.onFail(t)
                                        addLog(activity, "MainDefault接口请求失败" + t.message)
                                        listener.onFail()
                                    }
                                })
                        } else {
                            addLog(activity, "准备启动vpn")

                            // A service that can be stopped is reloaded rather than started a
                            // second time; otherwise runVpn starts it.
                            if (VpnManager.getInstance().state.canStop) {
                                addLog(activity, "vpn可以重启，直接重启")

                                //处于连接状态
                                Core.reloadService()
                            } else {
                                addLog(activity, "vpn不可以重启，启动vpn")
                                //处于断开状态
                                runVpn(activity)
                            }
                            // onSuccess fires as soon as the start or reload is requested, not
                            // when the tunnel is up; the Connected state arrives later through the
                            // status listener.
                            listener.onSuccess()
                        }
                    }


                    // The login call itself failed: the caller is told first, then a short toast
                    // shows the translated error.
                    override fun onFail(t: Throwable) {
                        addLog(activity, "登录接口请求失败" + t.message)

                        listener.onFail()
                        Toast.makeText(activity, "登录失败" + ErrorInfoManager.transfer(t), Toast.LENGTH_SHORT)
                            .show()
                    }
                })
        }

        /**
         * Starts the VPN via VpnManager. Any exception thrown while starting is shown in a dialog
         * with its message instead of propagating.
         */
        fun runVpn(activity: FragmentActivity) {
            try {
                VpnManager.getInstance().run(activity)
            } catch (e: Exception) {
                AlertDialog.Builder(activity)
                    .setMessage(e.message)
                    .setNegativeButton("确定") { di, w ->
                        di.dismiss()
                    }
                    .show()
            }

        }


        /**
         * The per-device ANDROID_ID serves here both as the login password and as the base of the
         * generated user name.
         */
        fun getAndroidId(activity: FragmentActivity): String {
            return Settings.Secure.getString(
                activity.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }

        /**
         * Error dialog for the auto-login chain. It cannot be cancelled, so the user must either
         * quit, which finishes the activity, or retry, which restarts register from its first
         * login. The loading popup is dismissed once the dialog is up.
         */
        fun showError(
            activity: FragmentActivity,
            listener: OnLoginListener,
            t: Throwable,
            loadingDialog: BasePopupView?
        ) {
            AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("登录失败" + ErrorInfoManager.transfer(t))
                .setCancelable(false)
                .setPositiveButton("退出") { di, w ->
                    di.dismiss()
                    activity.finish()
                }
                .setNegativeButton("重试") { di, w ->
                    di.dismiss()
                    register(activity, listener)
                }
                .create()
                .show()
            loadingDialog?.dismiss()
        }

        /**
         * Signs the device in with credentials derived from its Android ID. It first tries to log
         * in; on a not-OK reply it registers that account and logs in again. A failure at any of
         * the three steps goes to showError. A successful login dismisses the loading popup and
         * calls listener.onLogin with the Android ID and the response.
         */
        fun register(activity: FragmentActivity, listener: OnLoginListener, showLoading: Boolean = true) {
            val androidId = getAndroidId(activity)
            val apiService = ApiService.getInstance(activity)
            // The user name is the Android ID plus a fixed suffix and the password is the Android
            // ID itself, so the same device always maps to the same account.
            val userName = "$androidId@account.example"
            // The loading popup is shown only when requested; retries from showError use the
            // default, so they show it again.
            val loadingDialog = if (showLoading) {
                LoadingDialog.showLoading(activity)
            } else {
                null
            }

            // Step one: log in with the derived credentials.
            apiService!!.login(userName, androidId, object : ApiService.OnFinishListener<LoginResp>(false) {
                    override fun onResp(loginResp: LoginResp) {
                        // Any not-OK reply leads to registration followed by a second login.
                        if (loginResp.isNotOk()) {
                            apiService.register(
                                userName,
                                androidId,
                                object : ApiService.OnFinishListener<RegisterResp>(false) {
                                    override fun onResp(registerResp: RegisterResp) {
                                        // Registration counts as successful only when code equals
                                        // the string "200"; anything else surfaces data.error
                                        // through showError.
                                        if (registerResp.code == "200") {
                                            apiService.login(
                                                userName,
                                                androidId,
                                                object : ApiService.OnFinishListener<LoginResp>(false) {
                                                    override fun onResp(resp: LoginResp) {
                                                        if (resp.isNotOk()) {
                                                            showError(activity, listener, Throwable(resp.msg), loadingDialog)
                                                        } else {
                                                            loadingDialog?.dismiss()
                                                            listener.onLogin(androidId, resp)
                                                        }
                                                    }

                                                    override fun onFail(t: Throwable) {
                                                        showError(activity, listener, t, loadingDialog)

                                                    }
                                                }
                                            )
                                        } else {
                                            showError(
                                                activity,
                                                listener,
                                                Throwable(registerResp.data.error),
                                                loadingDialog
                                            )
                                        }
                                    }

                                    override fun onFail(t: Throwable) {
                                        showError(activity, listener, t, loadingDialog)
                                    }
                                }
                            )
                        } else {
                            loadingDialog?.dismiss()
                            // The first login succeeded, so no registration is needed.
                            listener.onLogin(androidId, loginResp)
                        }
                    }

                    override fun onFail(t: Throwable) {
                        showError(activity, listener, t, loadingDialog)
                    }
                }
                )
        }
    }

    /**
     * Line-list adapter; its change-line callback goes straight to toConnect, so picking a line
     * starts a stopped VPN or reloads a running one.
     */
    val adapter = ProfileAdapter(object : OnChangeLineListener {
        override fun onChangeLine() {
            toConnect()
        }
    })
    /**
     * Popups are created on first use and then reused, so repeated taps do not stack copies.
     */
    var modeDialog: ChooseModeDialog? = null
    var importDialog: ImportDialog? = null
    /**
     * Last state reported by the VPN status listener. It starts Idle and is assigned only after
     * initBtn runs for a new state, so during that call it still holds the previous state.
     */
    var state = BaseService.State.Idle
    /**
     * True while the free line is selected. Every assignment, even of the same value, repaints the
     * list and the free-line card.
     */
    var isInFreeMode = true
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
            initFreeLine()
        }

    /**
     * Order matters here: the GIF is decoded before initBtn uses it, and EventBus is registered
     * before any event handler can run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        gifFromResource = GifDrawable(resources, R.mipmap.footbar_loading)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        // String.toBoolean is true only for "true" ignoring case, so any other resource value
        // gives light status-bar icons.
        ImmersionBar.with(this)
            .statusBarDarkFont(getString(R.string.status_dark_font).toBoolean())
            .navigationBarEnable(false)
            .init()
        // Pushes the top bar and both drawer headers down by the status-bar height, so their
        // content does not sit under the status bar.
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        (findViewById<View>(R.id.rlTop).layoutParams as LinearLayout.LayoutParams).topMargin =
            statusBarHeight
        findViewById<View>(R.id.rlRightTop)
            .setPadding(
                0,
                statusBarHeight,
                0,
                0
            )// 设置高度算上状态栏的高度就能遮盖状态栏了
        findViewById<View>(R.id.llLeftTop).setPadding(0, statusBarHeight, 0, 0)
        findViewById<LRecyclerView>(R.id.listUrls).setAdapter(adapter)
        findViewById<RoundLinearLayout>(R.id.rlMode)
            .setOnClickListener {

                // The mode dialog is built once; a tap while it is showing is ignored.
                if (modeDialog == null) {
                    modeDialog = ChooseModeDialog(this)
                }
                if (modeDialog?.isShow == true) {
                    return@setOnClickListener
                }
                XPopup.Builder(this)
                    .asCustom(modeDialog)
                    .show()

            }
        findViewById<RelativeLayout>(R.id.rlScreen)
            .setOnClickListener {
                findViewById<DrawerLayout>(R.id.drawerLayout)
                    .openDrawer(Gravity.LEFT)

            }

        // A long press on the mode button opens the right-hand line drawer.
        findViewById<RoundLinearLayout>(R.id.rlMode)
            .setOnLongClickListener {
                openLine()
                true
            }

        findViewById<RelativeLayout>(R.id.rlBack)
            .setOnClickListener {
                closeLine()
            }
        findViewById<RoundLinearLayout>(R.id.llRefresh)
            .setOnClickListener {
                // Refresh reloads the line list for the current mode with showDialog set to false.
                getProfileByServer(Mode.curMode!!, null, false)
            }
        findViewById<RoundLinearLayout>(R.id.importProfile)
            .setOnClickListener {
                // Unlike the mode dialog, a freshly built import dialog is shown without a status
                // check; an existing one is skipped only while it is Showing.
                if (importDialog == null) {
                    importDialog = ImportDialog(this)

                } else if (importDialog?.popupStatus == PopupStatus.Showing) {
                    return@setOnClickListener
                }
                XPopup.Builder(this).asCustom(importDialog)
                    .show()
            }
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(mSimpleDrawerListener)

        // The start button toggles: it stops the service if it can be stopped, otherwise it goes
        // through toConnect's checks.
        findViewById<RoundLinearLayout>(R.id.rlStart)
            .setOnClickListener {

                if (state.canStop) {
                    Core.stopService()
                } else {
                    toConnect()

                }
            }
        // Central state callback. It repaints the button first. On Stopped it pauses battery
        // checks for five seconds, stops the expiry checker and restarts the fastest-line poll, so
        // the free card resumes updating.
        VpnManager.getInstance().setOnStatusChangeListener(object : VpnManager.OnStatusChangeListener {
                override fun onStatusChanged(stateNew: BaseService.State, msg: String) {
                    addLog(this@MainActivity, "vpn状态改变,state:$stateNew,msg:$msg")

                    initBtn(stateNew)
                    when (stateNew) {
                        BaseService.State.Stopped -> {
                            // While canCheckBattery is false, toConnect skips the
                            // battery-permission prompt, so a reconnect within five seconds of a
                            // stop goes straight to startVpn.
                            canCheckBattery=false
                            // The timer's subscription is not stored, so nothing can cancel it; it
                            // flips the flag back after five seconds.
                            Observable.timer(5, TimeUnit.SECONDS, Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    canCheckBattery=true
                                }
                            overDateChecker?.stop()
                            setNewDataAndStartTimer()
                        }
                        else -> {

                        }
                    }


                    state = stateNew
                }

                override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {

                }
            })
        findViewById<RoundTextView>(R.id.tvBuy)
            .setOnClickListener {
                WebViewActivity.startSelf(this, "pay", "购买")
            }
        findViewById<LinearLayoutCompat>(R.id.rlAccount)
            .setOnClickListener {
                WebViewActivity.startSelf(this, "account", "我的账号")
            }
        findViewById<LinearLayoutCompat>(R.id.rlRechargeRecord)
            .setOnClickListener {
                WebViewActivity.startSelf(this, "rechargeRecord", "充值记录")
            }
        findViewById<LinearLayoutCompat>(R.id.rlService)
            .setOnClickListener {
                WebViewActivity.startSelf(this, "help", "使用方法")
            }
        findViewById<LinearLayoutCompat>(R.id.rlInvite)
            .setOnClickListener {
                WebViewActivity.startSelf(this, "invite", "邀请奖励")
            }
        findViewById<TextView>(R.id.tvVersion)
            .text = "当前版本：2025.03.05.2014"

        // Tapping the version text logs in again. An expired account gets the same recharge popup
        // as startVpn; otherwise the system VPN settings open.
        findViewById<TextView>(R.id.tvVersion)
            .setOnClickListener {
                val userName = UserManager.getUserName()
                val password = UserManager.getPassword()
                ApiService.getInstance(this)?.login(
                    userName,
                    password,
                    object : ApiService.OnFinishListener<LoginResp>(true) {
                        override fun onResp(loginResp: LoginResp) {
                            if (loginResp.isNotOk()) {
                                ToastUtil.toast("登录失败\n" + ErrorInfoManager.transfer(Throwable(loginResp.msg)))
                                return
                            }
                            if (loginResp.isExpire()) {
                                ApiService.getInstance(this@MainActivity)
                                    ?.getMainDefaultValue(
                                        object : ApiService.OnFinishListener<MainDefaultValueEntity?>(true) {
                                            override fun onResp(t: MainDefaultValueEntity?) {
                                                XPopup.Builder(this@MainActivity)
                                                    .asConfirm(
                                                        t?.acc_vpn_main_value?.title,
                                                        t?.acc_vpn_main_value?.info,
                                                        "联系客服",
                                                        "立即充值",
                                                        {
                                                            WebViewActivity.startSelf(this@MainActivity, "pay", "购买")
                                                        },
                                                        {
                                                            WebViewActivity.startSelf(this@MainActivity, "service", "客服")
                                                        },
                                                        false
                                                    ).show()
                                            }
                                        })
                            } else {
                                try {
                                    val intent =
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                            Intent("android.net.vpn.SETTINGS")
                                        } else {
                                            Intent(Settings.ACTION_VPN_SETTINGS)
                                        }
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    ToastUtil.toast("暂不支持")
                                }
                            }
                        }

                        override fun onFail(t: Throwable) {
                            Toast.makeText(this@MainActivity, "登录失败" + ErrorInfoManager.transfer(t), Toast.LENGTH_SHORT)
                                .show()
                        }
                    })
            }
        // Selects the free line. It is ignored if free mode is already on. Otherwise it marks free
        // mode, closes the line drawer and switches to the fastest measured profile, reloading a
        // running VPN or starting a stopped one. With no fastest profile yet, only the selection
        // changes.
        findViewById<RoundRelativeLayout>(R.id.rlFreeRoot)
            .setOnClickListener {
                if (isInFreeMode) {
                    return@setOnClickListener
                }
                isInFreeMode = true
                closeLine()
                val fastestDelayProfile = adapter.fastestDelayProfile
                if (fastestDelayProfile?.profile != null) {
                    Core.switchProfile(fastestDelayProfile.profile!!.id)
                    if (VpnManager.getInstance().state.canStop) {

                        Core.reloadService()
                    } else {
                        runVpn(this)
                    }
                }
            }

        // When OverDateUtil reports expiry, a running VPN is stopped; checkIsOverDate is called
        // after each successful IP check.
        overDateChecker = OverDateUtil(this, object : OverDateUtil.OnCheckOverDateHandler {
            override fun onOverDate() {
                if (state.canStop) {
                    Core.stopService()
                }
            }
        })
        // Paints the button for whatever state the service is already in; if that is Connected,
        // this also runs checkIp.
        initBtn(VpnManager.getInstance().state)


        // Auto-login on every creation; on success the drawer shows the account, its expiry and
        // the days left.
        register(this, object : OnLoginListener() {
            override fun onLogin(androidId: String, resp: LoginResp) {
                super.onLogin(androidId, resp)
                initLoginResp(resp)
            }
        })
        // With no stored profiles, they are fetched from the server. Otherwise the saved selection
        // is shown at once with delay -2 and the list is filled from the database.
        if (ProfileManager.getAllProfiles().isNullOrEmpty()) {
            getProfileByServer(Mode.curMode!!, null)
        } else {
            val delayProfile = DelayProfile()
            // ProfileAdapter.getDelayStr and getDelayColor decide how -2 is displayed.
            delayProfile.delay = -2
            delayProfile.profile = ProfileManager.getProfile(DataStore.profileId)
            initLineName(delayProfile)
            setNewData()
        }

        initPrivacy()
        // Fills the record text from the default-value endpoint; a null response leaves the text
        // null.
        ApiService.getInstance(this)?.getMainDefaultValue(object : ApiService.OnFinishListener<MainDefaultValueEntity?>() {
                override fun onResp(t: MainDefaultValueEntity?) {
                    findViewById<TextView>(R.id.tvRecord).text=t?.app_record
                }
            })
        findViewById<TextView>(R.id.tvCooperativeOperation)
            .text = getString(R.string.cooperativeOperation) + getString(R.string.cooperativeOperation_only)
        findViewById<TextView>(R.id.tvCopyright)
            .text = getString(R.string.copyright) + getString(R.string.copyright_only)
        UserManager.showAd(this)
    }

    /**
     * Gates the battery-permission check in toConnect; it is cleared for five seconds after each
     * stop.
     */
    var canCheckBattery = true
    /**
     * Pre-flight before connecting. A missing battery permission triggers a request and stops
     * here. If the saved profile id has no profile, the user is told to wait and the line drawer
     * opens. Otherwise the fastest-line poll is stopped, so it can no longer rewrite the selected
     * profile mid-connect, and startVpn runs.
     */
    private fun toConnect() {
        if (canCheckBattery && !BatteryUtil.hasBatteryPermission(this)) {
            BatteryUtil.requestBatteryPermission(this)
            return
        }
        if (ProfileManager.getProfile(DataStore.profileId) == null) {
            ToastUtil.toast("请等待加载完成")
            openLine()
            return
        }
        stopFastestLineTimer()
        startVpn(
            this,
            object : OnVpnListener {
                override fun onSuccess() {
                    // The start button stays disabled until initBtn re-enables it on Connected or
                    // Stopped, which blocks a second tap while connecting.
                    findViewById<RoundLinearLayout>(R.id.rlStart).isEnabled = false
                }

                override fun onFail() {
                    this@MainActivity.onConnectError()
                }
            })
    }

    /**
     * Builds one clickable line from three six-character titles: characters 0–6, 6–12 and 12–18
     * each get a click handler and a colour. The first two open the agreement and privacy pages
     * and show the progress GIF until loading finishes; the third opens the run-log screen.
     */
    private fun initPrivacy() {
        val builder = SpannableStringBuilder()
        val title = "《用户协议》《隐私政策》《运行日志》"
        builder.append(title)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(this@MainActivity, "rule", "用户协议", object : ApiService.OnFinishListener<Int?>(true) {
                        override fun onResp(t: Int?) {}
                        override fun onFinish() {
                            super.onFinish()
                            findViewById<GifImageView>(R.id.progress).visibility = View.GONE
                        }
                    })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the colour set by the ForegroundColorSpan but removes the default link
                // underline.
                ds.isUnderlineText = false
            }
        }, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.privacy_txt_color)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(this@MainActivity, "privacy", "隐私政策", object : ApiService.OnFinishListener<Int?>(true) {
                        override fun onResp(t: Int?) {}
                        override fun onFinish() {
                            super.onFinish()
                            findViewById<GifImageView>(R.id.progress).visibility = View.GONE
                        }
                    })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.privacy_txt_color)), 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@MainActivity, EnvLogActivity::class.java)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary)), 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tvPrivacy).text = builder
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        findViewById<TextView>(R.id.tvPrivacy).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * After a failed start, the list is refreshed and the fastest-line poll resumes.
     */
    private fun onConnectError(){
        setNewDataAndStartTimer()

    }

    /**
     * Subscription for the five-second fastest-line poll; it is disposed before each restart, so
     * only one poll runs.
     */
    var fastestLineTimer: Disposable? = null
    /**
     * Every five seconds, first tick after five seconds, on the main thread: shows the adapter's
     * fastest profile on the free-line card. While free mode is on, it also makes that profile the
     * chosen one by calling the EventBus handlers directly. An error is printed and ends the poll.
     */
    private fun startFastestLineTimer() {
        fastestLineTimer?.dispose()
        fastestLineTimer =
            Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val fastestDelayProfile = adapter.fastestDelayProfile
                    if (fastestDelayProfile != null) {
                        findViewById<TextView>(R.id.tvFreeProfile)
                            .text = fastestDelayProfile.profile?.name
                        findViewById<TextView>(R.id.tvFreeDelay)
                            .text = ProfileAdapter.getDelayStr(fastestDelayProfile.delay)
                        findViewById<TextView>(R.id.tvFreeDelay)
                            .setTextColor(
                                ProfileAdapter.getDelayColor(
                                    this@MainActivity,
                                    fastestDelayProfile.delay
                                )
                            )
                        if (isInFreeMode) {
                            onProfileChooseStateChange(ProfileChooseStatusChangeEvent(fastestDelayProfile))
                            onPingChange(PingChangeEvent(fastestDelayProfile.delay))
                        }
                    }
                }, {
                    (it as java.lang.Throwable).printStackTrace()
                })

    }

    private fun stopFastestLineTimer() {
        fastestLineTimer?.dispose()
    }

    /**
     * Releases what onCreate set up: pings, the poll, the static log dialog (nulled so later
     * addLog calls do not reuse a dialog tied to this activity), the drawer listener, the EventBus
     * registration and the expiry checker.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetUtils.clearPing()
        stopFastestLineTimer()
        logDialog?.dismiss()
        logDialog = null

        findViewById<DrawerLayout>(R.id.drawerLayout).removeDrawerListener(mSimpleDrawerListener)
        EventBus.getDefault().unregister(this)
        overDateChecker?.stop()
    }

    var overDateChecker: OverDateUtil? = null

    /**
     * Forwards start to VpnManager; paired with the onStop below.
     */
    override fun onStart() {
        super.onStart()
        VpnManager.getInstance().onStart()
    }

    override fun onStop() {
        super.onStop()
        VpnManager.getInstance().onStop()

    }


    /**
     * Connected look: stops the GIF and shows the static icon, then switches the button colours,
     * background picture and status text to the open set.
     */
    private fun setOpenColor() {
        gifFromResource?.stop()
        findViewById<GifImageView>(R.id.imgStart)
            .setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.icon_whistle))
        findViewById<TextView>(R.id.tvStart)
            .setTextColor(ContextCompat.getColor(this, R.color.vpn_start_btn_open_txt_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.backgroundColor =
            ContextCompat.getColor(this, R.color.vpn_start_btn_open_bg_color)
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.strokeColor =
            ContextCompat.getColor(this, R.color.vpn_start_btn_open_stroke_color)
        findViewById<ImageView>(R.id.imgBigPic)
            .setBackgroundResource(R.mipmap.icon_home_bg)
        findViewById<TextView>(R.id.tvStatus).text = "加速已开启"

        findViewById<TextView>(R.id.tvStatus)
            .setTextColor(ContextCompat.getColor(this, R.color.vpn_status_open_txt_color))
    }

    /**
     * Disconnected look. Unlike setOpenColor it leaves the start image to the caller, and initBtn
     * sets the GIF where needed.
     */
    private fun setCloseColor() {

        findViewById<TextView>(R.id.tvStart)
            .setTextColor(ContextCompat.getColor(this, R.color.vpn_start_btn_close_txt_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.backgroundColor =
            ContextCompat.getColor(this, R.color.vpn_start_btn_close_bg_color)
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.strokeColor =
            ContextCompat.getColor(this, R.color.vpn_start_btn_close_stroke_color)
        findViewById<ImageView>(R.id.imgBigPic)
            .setBackgroundResource(R.mipmap.icon_home_bg2)
        findViewById<TextView>(R.id.tvStatus)
            .setTextColor(ContextCompat.getColor(this, R.color.vpn_status_close_txt_color))
        findViewById<TextView>(R.id.tvStatus).text = "加速已关闭"

    }

    /**
     * Runs when the service reports Connected. A true reply confirms the tunnel: it shows a
     * notice, sets the button to "tap to close", paints the open colours and checks expiry. A
     * false reply or a failed request goes to showLineValidDialog, which stops the VPN.
     */
    private fun checkIp() {
        ApiService.getInstance(this)?.checkIp(object : ApiService.OnFinishListener<Boolean?>(false) {
                override fun onResp(t: Boolean?) {
                    if (t!!) {
                        ConfirmDialog.showConfirmDialog(this@MainActivity, "已连接国内网络\n国内应用已可用", object : ConfirmDialog.OnConfirmListener {
                                override fun onConfirm(dialog: ConfirmDialog) {
                                    dialog.dismiss()
                                }
                            })
                        findViewById<TextView>(R.id.tvStart).text = "点击关闭"
                        setOpenColor()
                        overDateChecker?.checkIsOverDate()
                    } else {
                        // The false result is wrapped as a Throwable whose message is its text, so
                        // ErrorInfoManager can render it.
                        showLineValidDialog(Throwable(t.toString()))
                    }
                }

                override fun onFail(t: Throwable) {
                    showLineValidDialog(t)
                }
            })
    }

    /**
     * Stops a running VPN and tells the user the line is unusable; confirming opens the line
     * drawer to pick another.
     */
    private fun showLineValidDialog(t: Throwable) {
        if (state.canStop) {
            Core.stopService()
        }
        ConfirmDialog.showConfirmDialog(this, "当前线路不可用\n请重新选择线路" + ErrorInfoManager.transfer(t), object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm(dialog: ConfirmDialog) {
                    openLine()
                    dialog.dismiss()
                }
            })
    }

    /**
     * Loading animation decoded in onCreate and shared by every initBtn call; it runs while
     * Connecting and is stopped otherwise.
     */
    var gifFromResource: GifDrawable? = null
    /**
     * Maps a service state to the start button. Idle/Stopped and Connecting share the closed
     * colours and the GIF, paused or running. Connected defers to checkIp, so the open look
     * appears only after the IP check passes. Stopping changes only the text, and other states
     * change nothing.
     */
    private fun initBtn(state: BaseService.State) {
        when (state) {
            BaseService.State.Idle, BaseService.State.Stopped -> {
                findViewById<TextView>(R.id.tvStart).text = "点击开启"
                setCloseColor()
                findViewById<GifImageView>(R.id.imgStart).setImageDrawable(gifFromResource)
                gifFromResource?.stop()
            }
            BaseService.State.Connecting -> {
                findViewById<TextView>(R.id.tvStart).text = "正在连接"
                setCloseColor()
                findViewById<GifImageView>(R.id.imgStart).setImageDrawable(gifFromResource)
                gifFromResource?.start()
            }

            BaseService.State.Connected -> checkIp()
            BaseService.State.Stopping -> {
                findViewById<TextView>(R.id.tvStart).text = "正在关闭"
                setCloseColor()
            }
            else -> {
            }
        }
        // Re-enables the button disabled by toConnect's onSuccess once an attempt settles at
        // Connected or Stopped; Idle alone does not re-enable it.
        if (state ==BaseService.State.Connected || state ==BaseService.State.Stopped){
            findViewById<RoundLinearLayout>(R.id.rlStart)
                .isEnabled = true
        }
    }

    /**
     * Falls back to GLOBAL when no mode is set; it runs from onResume, so a mode picked elsewhere
     * shows on return.
     */
    fun initMode() {
        var curMode = Mode.curMode
        if (curMode == null) {
            curMode = Mode.GLOBAL
        }
        findViewById<TextView>(R.id.tvMode)
            .text = curMode.str
        findViewById<ImageView>(R.id.imgMode)
            .setBackgroundResource(curMode.img)
    }

    /**
     * Fills the drawer's account section and shows the logout row only after a successful login.
     */
    fun initLoginResp(loginResp: LoginResp) {
        findViewById<TextView>(R.id.tvAccount)
            .text = loginResp.username
        findViewById<TextView>(R.id.tvEndTime)
            .text = loginResp.expire
        findViewById<TextView>(R.id.tvDays)
            .text = "剩余" + loginResp.days + "天"
        findViewById<LinearLayoutCompat>(R.id.rlLogout)
            .visibility = View.VISIBLE
        findViewById<LinearLayoutCompat>(R.id.rlLogout)
            .setOnClickListener {
                logout(this)
            }
    }

    /**
     * Fetches line profiles for the mode: the choose list for SHUNT_FLOW, the global list for
     * GLOBAL. They are imported into ProfileManager, then the list and poll are rebuilt. The
     * optional handler receives the same onResp, onFail and onFinish after this screen has updated
     * itself.
     */
    fun getProfileByServer(mode: Mode, handler: ApiService.OnFinishListener<List<JsonResp>>?, showDialog: Boolean = true) {
        findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loadFail).visibility = View.GONE

        val listener: ApiService.OnFinishListener<List<JsonResp>> = object : ApiService.OnFinishListener<List<JsonResp>>(showDialog) {
                override fun onResp(t: List<JsonResp>) {
                    val json = Gson().toJson(t)
                    // createProfilesFromJson reads streams, so the parsed list is re-encoded to a
                    // single JSON stream for it.
                    ProfileManager.createProfilesFromJson(sequenceOf(json.byteInputStream()), true)
                    setNewDataAndStartTimer()

                    findViewById<LRecyclerView>(R.id.listUrls).visibility = View.VISIBLE
                    findViewById<GifImageView>(R.id.progress).visibility = View.GONE

                    handler?.onResp(t)

                    // The free-line card reads "loading" until the first poll tick fills in the
                    // fastest profile.
                    findViewById<TextView>(R.id.tvFreeProfile).text =
                            "加载中"

                }

                override fun onFail(t: Throwable) {
                    findViewById<GifImageView>(R.id.progress).visibility = View.GONE


                    // On failure, the load-failed marker appears only when there are no stored
                    // profiles; otherwise the stored ones are listed and polled.
                    if (ProfileManager.getAllProfiles().isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tvFreeProfile).text = "加载失败"
                        findViewById<TextView>(R.id.loadFail).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.tvFreeProfile).text = "加载中"
                        setNewDataAndStartTimer()
                    }
                    handler?.onFail(t)
                }

                override fun onFinish() {
                    super.onFinish()
                    handler?.onFinish()
                }
            }
        when (mode) {
            Mode.SHUNT_FLOW ->
                ApiService.getInstance(this)?.getJsonChoose(
                    listener
                )
            Mode.GLOBAL ->
                ApiService.getInstance(this)?.getJsonGlobal(
                    listener
                )
        }
    }

    /**
     * Clears pings and reloads the list. The fastest-line poll runs only while not Connected, so a
     * connected session keeps its chosen line.
     */
    fun setNewDataAndStartTimer() {
        NetUtils.clearPing()
        setNewData()
        if (VpnManager.getInstance().state != BaseService.State.Connected) {
            startFastestLineTimer()
        }

    }

    /**
     * Rebuilds the adapter rows from every stored profile, each wrapped in a DelayProfile with its
     * default delay; a null profile list gives the adapter null.
     */
    private fun setNewData() {
        adapter.setNewInstance(ProfileManager.getAllProfiles()?.map {
            DelayProfile().apply {
                profile=it
            }
        }?.toMutableList())
    }

    /**
     * With free mode on, the free-line card gets a tinted background, stroke width 1 and a visible
     * tick; with it off, all three are cleared.
     */
    private fun initFreeLine() {
        if (isInFreeMode) {
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate
                .backgroundColor = Color.parseColor("#E9FCF3")
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate.setStrokeWidth(1)
            findViewById<ImageView>(R.id.imgFreeSelect)
                .visibility = View.VISIBLE
        } else {
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate
                .backgroundColor = Color.WHITE
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate.setStrokeWidth(0)
            findViewById<ImageView>(R.id.imgFreeSelect)
                .visibility = View.GONE
        }

    }

    /**
     * The right drawer holds the line list; rlScreen opens the left one.
     */
    private fun openLine() {
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .openDrawer(Gravity.RIGHT)

    }

    private fun closeLine() {
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .closeDrawer(Gravity.RIGHT)
    }

    override fun onResume() {
        super.onResume()
        initMode()
    }

    /**
     * Marks an opened drawer clickable, so touches on it are consumed by the drawer rather than
     * reaching the content underneath.
     */
    val mSimpleDrawerListener: DrawerLayout.SimpleDrawerListener =
        object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                drawerView.isClickable = true
            }
        }

    /**
     * Back closes whichever drawer is open. Otherwise HomeUtil.goHome runs instead of super, so
     * the default Back handling is skipped.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout)
                .isDrawerOpen(Gravity.RIGHT) ||
            findViewById<DrawerLayout>(R.id.drawerLayout)
                .isDrawerOpen(Gravity.LEFT)
        ) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

        } else {

            HomeUtil.goHome(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to VpnManager after the default handling.
        VpnManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Any ProfileChangeEvent on EventBus rebuilds the list and restarts the poll.
     */
    @Subscribe
    fun onProfileChange(e: ProfileChangeEvent) {
        setNewDataAndStartTimer()
    }

    /**
     * Saves the selected profile id, or 0 when the row has no profile, and shows it as the current
     * line; the fastest-line poll calls this directly in free mode.
     */
    @Subscribe
    fun onProfileChooseStateChange(e: ProfileChooseStatusChangeEvent) {
        DataStore.profileId = e.delayProfile.profile?.id ?: 0
        initLineName(e.delayProfile)
    }

    /**
     * Shows the chosen-line row with its name and delay and wires its button to the line drawer; a
     * null selection hides the row.
     */
    private fun initLineName(chooseProfile: DelayProfile?) {
        if (chooseProfile != null) {
            findViewById<LinearLayoutCompat>(R.id.llLine)
                .visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLineName)
                .text = chooseProfile.profile?.name
            findViewById<TextView>(R.id.tvDelay)
                .text = ProfileAdapter.getDelayStr(chooseProfile.delay)
            findViewById<TextView>(R.id.tvDelay)
                .setTextColor(ProfileAdapter.getDelayColor(this, chooseProfile.delay))
            findViewById<RoundTextView>(R.id.tvChooseLine)
                .setOnClickListener {
                    openLine()
                }
        } else {
            findViewById<LinearLayoutCompat>(R.id.llLine)
                .visibility = View.GONE
        }
    }

    /**
     * Updates only the delay label and colour of the chosen line; the name is left as it is.
     */
    @Subscribe
    fun onPingChange(e: PingChangeEvent) {
        findViewById<TextView>(R.id.tvDelay)
            .text = ProfileAdapter.getDelayStr(e.delay)
        findViewById<TextView>(R.id.tvDelay)
            .setTextColor(ProfileAdapter.getDelayColor(this, e.delay))
    }

    /**
     * Default success action for register: stores the user name, and the Android ID as password
     * for later logins. It then posts a sticky LoginEvent, so subscribers that register later
     * still receive it. Overrides must call super to keep this.
     */
    open class OnLoginListener {
        open fun onLogin(androidId: String, resp: LoginResp) {
            UserManager.setUserName(resp.username)
            UserManager.setPassword(androidId)
            EventBus.getDefault().postSticky(LoginEvent(true))
        }
    }
}
