/*
 * Robolectric tests of the screens around WebViewActivity: main-screen keys that open web pages, a
 * page's handling of non-web links, its script bridge and file picker, the run log screen, copying
 * the connected line's configuration, the about dialog and the interstitial ad. Each test starts
 * activities through AppTestBase helpers, acts on views or on the WebView shadow, and checks the
 * intents, dialogs, toasts or clipboard text that follow; where server replies matter it waits
 * with waitFor instead of checking at once.
 */
package com.dranetor.fifa

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.fifa.advertisement.AdvertisementActivity
import com.dranetor.fifa.advertisement.AdvertisementDialog
import com.dranetor.fifa.dialog.AboutDialog
import com.dranetor.fifa.log.EnvLogActivity
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.wp.commonlib.log.EnvLogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PagesTest : AppTestBase() {
    /**
     * Each page URL expected below is this root plus a path; PrivacyTest spells out the same root,
     * so both change together.
     */
    private val base = "http://127.0.0.1:18080/"

    /**
     * The !! fails the test outright when nothing has been copied yet.
     */
    private fun clipboard() = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun webKeysOpenTheirPagesWithIpAndVersion() {
        val activity = startMain()
        // The clicks run in this order and each must start one page, so the list compare checks
        // which key opens which URL.
        val pages = listOf(R.id.tvBuy, R.id.rlAccount, R.id.rlRechargeRecord, R.id.rlService, R.id.rlInvite).map {
            activity.findViewById<View>(it).performClick()
            nextPage().getStringExtra("url")
        }
        assertEquals(listOf("page/pay/$USER", "page/account/$USER", "page/rechargeRecord/$USER", "page/help", "page/invite").map { base + it }, pages)

        val page = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", pages[1]))
        val loaded = Uri.parse(shadowOf(page.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        assertEquals("/page/account/$USER", loaded.path)
        // The path is kept and the query gains getip and v; v must match the version text that the
        // about dialog test reads from tvVersion.
        assertEquals("127.0.0.1", loaded.getQueryParameter("getip"))
        assertEquals("2025.03.05.2014", loaded.getQueryParameter("v"))
    }

    @Test
    fun pageBridgeGoesBackAndLogsOutAndSchemesAreHandedOn() {
        val activity = startMain()
        val page = start(WebViewActivity::class.java)
        val web = page.findViewById<WebView>(R.id.web)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "weixin://wap/pay?id=1"))
        assertEquals("weixin://wap/pay?id=1", nextStarted()!!.dataString)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tel:10086"))
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
        // From here Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves; the same scheme, consumed and handed on as a view intent just above, now has
        // no handler, and the client must return false, leaving the URL to the WebView.
        shadowOf(app).checkActivities(true)
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "weixin://wap/pay?id=2"))

        val bridge = shadowOf(web).getJavascriptInterface("android")
        // getMethod finds only public no-argument methods; isAccessible lets the call work even if
        // the bridge's own class is not public.
        fun call(name: String) = bridge.javaClass.getMethod(name).apply { isAccessible = true }.invoke(bridge)
        // back must run first: it should finish only the page, and the asserts then tell that
        // apart from logout finishing the main screen.
        call("back")
        assertTrue(page.isFinishing)
        assertFalse(activity.isFinishing)
        call("logout")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputGetsThePickedFileOrNothingWhenCancelled() {
        val page = start(WebViewActivity::class.java)
        val web = page.findViewById<WebView>(R.id.web)
        val answers = ArrayList<List<Uri>?>()
        fun choose(resultCode: Int, result: Intent?) {
            // Records each answer; toList makes it comparable, as arrays compare by identity, and
            // a null answer stays null. The params are null, so the chooser must cope without
            // them.
            shadowOf(web).webChromeClient!!.onShowFileChooser(web, { answers.add(it?.toList()) }, null)
            shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, resultCode, result)
        }
        choose(Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        choose(Activity.RESULT_CANCELED, null)
        // One entry per round shows the callback ran exactly once each time.
        assertEquals(listOf(listOf(Uri.parse("content://docs/1")), null), answers)
    }

    @Test
    fun runLogShowsClearsAndCopies() {
        EnvLogManager.addLog("请求登录接口")
        val log = start(EnvLogActivity::class.java)
        assertTrue(log.text(R.id.tvEnvLog).trim().endsWith(":请求登录接口"))

        log.findViewById<View>(R.id.tvCopy).performClick()
        assertEquals(log.text(R.id.tvEnvLog), clipboard())
        assertEquals("复制成功", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        log.findViewById<View>(R.id.tvClear).performClick()
        assertEquals("", log.text(R.id.tvEnvLog))
    }

    @Test
    fun lineCopyNeedsTheLogPasswordAndAConnectedLine() {
        loadApi()
        ProfileManager.createProfilesFromJson(sequenceOf("""{"server":"127.0.0.1","server_port":8388,"password":"p","method":"aes-256-cfb","remarks":"线路"}""".byteInputStream()), true)
        val log = start(EnvLogActivity::class.java)
        fun copyLine(password: String, toast: String) {
            log.findViewById<View>(R.id.tvCopyLine).performClick()
            val input = popup(log)!!
            find<EditText>(input) { it is EditText }!!.setText(password)
            input.withText("确定").performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == toast }
        }
        copyLine("wrong", "密码错误")
        copyLine(server.logPassword, "当前未连接线路，无法复制！")

        val line = ProfileManager.getAllProfiles()!![0]
        // Selecting first is required: run throws when DataStore.profileId names no stored line.
        Core.switchProfile(line.id)
        VpnManager.getInstance().run(log)
        // run posts Connecting and Connected as separate main-thread messages, so the state has to
        // be awaited.
        waitFor { VpnManager.getInstance().state == BaseService.State.Connected }
        copyLine(server.logPassword, "配置信息已复制到剪贴板")
        assertEquals(line.toString(), clipboard())
    }

    @Test
    fun aboutDialogShowsVersionRecordAndLinks() {
        loadApi()
        val host = start(WebViewActivity::class.java)
        AboutDialog.showDialog(host)
        val about = popup(host)!!
        assertEquals("2025.03.05.2014", about.findViewById<TextView>(R.id.tvVersion).text)
        waitFor { about.findViewById<TextView>(R.id.tvRecord).text == server.appRecord }

        val privacy = about.findViewById<TextView>(R.id.tvPrivacy)
        val links = (privacy.text as Spanned).getSpans(0, privacy.text.length, ClickableSpan::class.java)
        // Only the first and third links are checked: the rule page for the package, then the run
        // log screen.
        links[0].onClick(privacy)
        assertEquals(base + "page/rule/com.dranetor.fifa", nextPage().getStringExtra("url"))
        links[2].onClick(privacy)
        assertEquals(EnvLogActivity::class.java.name, nextStarted()!!.component!!.className)

        about.findViewById<View>(R.id.tvSure).performClick()
        assertFalse(about.isShow)
    }

    @Test
    fun interstitialAdShowsOnlyInItsWindow() {
        loadApi()
        // In both rounds the server flag is set before AdvertisementActivity starts, and that
        // screen finishes before the main screen opens.
        server.fullscreenAdOpen = false
        val splash = start(AdvertisementActivity::class.java)
        waitFor { splash.isFinishing }
        val activity = startMain()
        waitFor { popup(activity) is AdvertisementDialog }
        val ad = popup(activity)!!
        assertNotNull(ad.findViewById<ImageView>(R.id.img).drawable)
        ad.findViewById<View>(R.id.img).performClick()
        assertEquals(base + "page/ad", nextStarted()!!.dataString)
        ad.findViewById<View>(R.id.imgClose).performClick()
        assertFalse(ad.isShow)

        server.interstitialAdOpen = false
        val closed = start(AdvertisementActivity::class.java)
        waitFor { closed.isFinishing }
        val later = startMain()
        // Absence cannot be awaited, so pending work is settled and the popup is checked once.
        settle()
        assertFalse(popup(later) is AdvertisementDialog)
    }
}
