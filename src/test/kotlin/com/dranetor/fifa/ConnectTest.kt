/*
 * Tests connecting the VPN from MainActivity. The battery-optimisation request comes first, and an
 * expired account gets the recharge dialog with no connection. A paid account connects and
 * disconnects, while a line outside the mainland set and an account that lapses both stop the VPN.
 * Logout finishes every screen, and the log dialog moves to a recreated screen. Accounts are paid
 * or expired through server.pay.
 */
package com.dranetor.fifa

import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService
import com.lxj.xpopup.impl.ConfirmPopupView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ConnectTest : AppTestBase() {
    private val state get() = VpnManager.getInstance().state

    private fun exemptFromBatteryOptimisation() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    /** Chooses the first line, which connects when the account allows it. */
    private fun MainActivity.chooseFirstLine() {
        val list = findViewById<RecyclerView>(R.id.listUrls)
        // Waits for the two lines the server lists for the current mode before tapping the first.
        waitFor { list.childCount == 2 }
        list.getChildAt(0).performClick()
    }

    /**
     * Title of the topmost popup, or null when there is none.
     */
    private fun MainActivity.confirmTitle() = popup(this)?.findViewById<TextView>(R.id.tvTitle)?.text?.toString()

    @Test
    fun batteryExemptionIsAskedFirst() {
        val activity = startMain()
        activity.findViewById<View>(R.id.rlStart).performClick()
        // Without the exemption, the click only opens the system request for this package, and the
        // VPN stays idle.
        val request = nextStarted()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.dranetor.fifa", request.dataString)
        assertEquals(BaseService.State.Idle, state)

        exemptFromBatteryOptimisation()
        activity.findViewById<View>(R.id.rlStart).performClick()
        // Exempt but before loading has finished, the click only shows this toast.
        assertEquals("请等待加载完成", ShadowToast.getTextOfLatestToast())
        assertEquals(BaseService.State.Idle, state)
    }

    @Test
    fun expiredAccountGetsTheRechargeDialogAndNoVpn() {
        exemptFromBatteryOptimisation()
        val activity = startMain()
        activity.chooseFirstLine()
        waitFor { popup(activity) is ConfirmPopupView }
        val recharge = popup(activity)!!
        recharge.withText(server.rechargeTitle)
        recharge.withText(server.rechargeInfo)
        assertEquals(BaseService.State.Idle, state)

        recharge.withText("立即充值").performClick()
        // The recharge button opens a page whose url extra is the server's pay path for USER.
        waitFor { nextStarted()?.getStringExtra("url") == "http://127.0.0.1:18080/page/pay/$USER" }
        assertFalse(recharge.isShow)
    }

    @Test
    fun paidAccountConnectsChecksTheIpAndDisconnects() {
        exemptFromBatteryOptimisation()
        val activity = startMain()
        server.pay(USER, 30)
        activity.chooseFirstLine()
        // This confirm title appears after connecting only when the server's mainland check
        // passes; the mainland test below gets another title.
        waitFor { activity.confirmTitle() == "已连接国内网络\n国内应用已可用" }
        assertEquals(BaseService.State.Connected, state)
        assertEquals("点击关闭", activity.text(R.id.tvStart))
        assertEquals("加速已开启", activity.text(R.id.tvStatus))
        popup(activity)!!.findViewById<View>(R.id.tvSure).performClick()

        activity.findViewById<View>(R.id.rlStart).performClick()
        waitFor { state == BaseService.State.Stopped }
        assertEquals("点击开启", activity.text(R.id.tvStart))
        assertEquals("加速已关闭", activity.text(R.id.tvStatus))
    }

    @Test
    fun runLogDialogFollowsTheRecreatedScreen() {
        loadApi()
        val screen = build(MainActivity::class.java)
        // addLog shows the dialog on the given screen. After recreate, the old dialog must be
        // closed and a new one shown for the new screen.
        MainActivity.addLog(screen.get(), "一")
        val old = MainActivity.logDialog!!
        screen.recreate()
        assertFalse(old.isShowing)
        MainActivity.addLog(screen.get(), "二")
        assertNotSame(old, MainActivity.logDialog)
        assertTrue(MainActivity.logDialog!!.isShowing)
    }

    @Test
    fun lineOutsideTheMainlandIsStopped() {
        exemptFromBatteryOptimisation()
        // With an empty mainland set, the IP check rejects the line.
        server.mainland.clear()
        val activity = startMain()
        server.pay(USER, 30)
        activity.chooseFirstLine()
        waitFor { activity.confirmTitle()?.startsWith("当前线路不可用\n请重新选择线路") == true }
        waitFor { state == BaseService.State.Stopped }
    }

    @Test
    fun expiryPollingStopsTheVpnWhenTheAccountLapses() {
        exemptFromBatteryOptimisation()
        // Server polling settings for this test. After connecting, server.pay(USER, -1) expires
        // the account, and the app must stop the VPN and show a notice.
        server.interval = 0
        server.rotation = "1"
        server.delay = "60"
        val activity = startMain()
        server.pay(USER, 30)
        activity.chooseFirstLine()
        waitFor { state == BaseService.State.Connected }
        assertEquals(BaseService.State.Connected, state)

        server.pay(USER, -1)
        waitFor { state == BaseService.State.Stopped }
        // Collects the message text of every platform dialog shown, so the expiry notice can be
        // found among them.
        val notices = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message).text.toString() }
        assertTrue(notices.contains("账号已过期，请充值"))
    }

    @Test
    fun logoutClosesEveryScreen() {
        val activity = startMain()
        // A second screen started apart from main must also be finished by logout through
        // AppManager's list.
        val page = start(WebViewActivity::class.java)
        activity.findViewById<View>(R.id.rlLogout).performClick()
        popup(activity)!!.findViewById<View>(R.id.tvSure).performClick()
        waitFor { activity.isFinishing }
        assertTrue(page.isFinishing)
        // Logout must also reach the server, not just close screens.
        assertFalse(server.isLoggedIn(USER))
    }

    @Test
    fun versionLabelOffersRechargeWhenExpiredAndVpnSettingsWhenPaid() {
        val activity = startMain()
        activity.findViewById<View>(R.id.tvVersion).performClick()
        waitFor { popup(activity) is ConfirmPopupView }
        // The version label acts on account state: it shows the recharge dialog while expired and
        // opens VPN settings once paid.
        assertNotNull(popup(activity)!!.withText(server.rechargeTitle))

        server.pay(USER, 30)
        activity.findViewById<View>(R.id.tvVersion).performClick()
        waitFor { nextStarted()?.action == Settings.ACTION_VPN_SETTINGS }
    }
}
