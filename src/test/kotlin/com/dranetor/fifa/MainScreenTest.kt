/*
 * Tests MainActivity's account panel and line list against the server. A new device registers then
 * signs in, a failed sign-in offers retry, and lines show ping results and refresh. Failed loads
 * show an error, imported lines replace the list, choosing a line or free mode sets the profile,
 * and choosing a mode reloads lines. rows reads the list's attached child views, and awaitPings
 * waits until the first row shows a time in ms and the second a timeout.
 */
package com.dranetor.fifa

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.fifa.utils.PreferenceHelper
import com.dranetor.fifa.utils.UserManager
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import io.reactivex.plugins.RxJavaPlugins
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTestBase() {
    private fun MainActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.listUrls).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun MainActivity.rowTexts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    private fun MainActivity.awaitPings() = waitFor { rowTexts(R.id.tvDelay).let { it.size == 2 && it[0].endsWith("ms") && it[1] == "超时" } }

    @Test
    fun newDeviceRegistersThenLogsInAndKnownDeviceLogsIn() {
        // A new account has zero days, so its end date is today.
        val first = startMain()
        assertTrue(server.hasAccount(USER))
        assertEquals(USER, first.text(R.id.tvAccount))
        assertEquals(LocalDate.now().toString(), first.text(R.id.tvEndTime))
        assertEquals("剩余0天", first.text(R.id.tvDays))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.rlLogout).visibility)
        assertEquals(USER, UserManager.getUserName())
        assertEquals(DEVICE, UserManager.getPassword())

        // Thirty paid days move the end date 30 days ahead at the next sign-in.
        server.pay(USER, 30)
        val second = startMain()
        assertEquals(LocalDate.now().plusDays(30).toString(), second.text(R.id.tvEndTime))
        assertEquals("剩余30天", second.text(R.id.tvDays))
    }

    @Test
    fun failedSignInOffersRetry() {
        loadApi()
        // With the server down, sign-in fails into a dialog, and its negative button retries once
        // the server is back.
        server.stop()
        val activity = start(MainActivity::class.java)
        var notice: AlertDialog? = null
        waitFor {
            notice = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull { it.findViewById<TextView>(android.R.id.message)!!.text.startsWith("登录失败") }
            notice != null
        }
        server.start()
        notice!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { activity.text(R.id.tvAccount) == USER }
    }

    @Test
    fun linesOfTheModeShowTheirPingsAndRefresh() {
        val activity = startMain()
        activity.awaitPings()
        assertEquals(listOf("全局线路1", "全局线路2"), activity.rowTexts(R.id.tvProfile))
        val before = ProfileManager.getAllProfiles()!!.map { it.id }

        val lines = ProfileManager.getAllProfiles()!!
        val errors = ArrayList<Throwable>()
        // Replacing the adapter data twice in a row must report nothing to RxJava's global
        // handler, which receives errors no subscriber can take.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        activity.adapter.setNewInstance(lines.map { DelayProfile().apply { profile = it } }.toMutableList())
        activity.adapter.setNewInstance(mutableListOf(DelayProfile().apply { profile = lines[1] }))
        // Only the second line remains, still showing its timeout.
        waitFor { activity.rowTexts(R.id.tvDelay) == listOf("超时") }
        // settle gives late ping results time to arrive before the error list is checked.
        settle()
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(listOf<Throwable>(), errors)

        activity.findViewById<View>(R.id.llRefresh).performClick()
        // Refresh replaces the stored profiles, so their ids change.
        waitFor { ProfileManager.getAllProfiles()!!.map { it.id } != before }
        activity.awaitPings()

        // A failed refresh keeps the two rows and hides the failure view, unlike the failed first
        // load tested below.
        server.failLines = true
        activity.findViewById<View>(R.id.llRefresh).performClick()
        waitFor { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals("加载中", activity.text(R.id.tvFreeProfile))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadFail).visibility)
        assertEquals(2, activity.rows().size)
    }

    @Test
    fun linesThatFailToLoadShowTheFailure() {
        server.failLines = true
        val activity = startMain()
        waitFor { activity.findViewById<View>(R.id.loadFail).visibility == View.VISIBLE }
        assertEquals("加载失败", activity.text(R.id.tvFreeProfile))
        assertTrue(activity.rows().isEmpty())
    }

    @Test
    fun importedLinesAreListedAndEmptyInputIsRefused() {
        val activity = startMain()
        waitFor { activity.rows().size == 2 }
        activity.findViewById<View>(R.id.importProfile).performClick()
        val dialog = popup(activity)!!
        // An empty import only shows a toast and keeps the dialog open.
        dialog.findViewById<View>(R.id.btnImport).performClick()
        assertEquals("导入内容为空", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShow)

        // Importing this single JSON profile closes the dialog and leaves it as the only stored
        // profile.
        dialog.findViewById<EditText>(R.id.etImport).setText("""{"server":"127.0.0.1","server_port":9,"password":"p","method":"aes-256-cfb","remarks":"导入线路"}""")
        dialog.findViewById<View>(R.id.btnImport).performClick()
        assertFalse(dialog.isShow)
        assertEquals(listOf("导入线路"), ProfileManager.getAllProfiles()!!.map { it.name })
        waitFor { activity.rowTexts(R.id.tvProfile) == listOf("导入线路") }
    }

    @Test
    fun choosingALineSelectsItAndFreeModeTakesTheFastest() {
        val activity = startMain()
        activity.awaitPings()
        // Tapping a row stores its profile id, leaves free mode and shows the line's name.
        activity.rows()[1].performClick()
        val chosen = ProfileManager.getAllProfiles()!![1]
        assertEquals(chosen.id, DataStore.profileId)
        assertFalse(activity.isInFreeMode)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llLine).visibility)
        assertEquals(chosen.name, activity.text(R.id.tvLineName))
        waitFor { activity.rows()[1].findViewById<View>(R.id.imgSelect).visibility == View.VISIBLE }

        // Free mode selects the first profile, the one whose ping answered, and connects.
        activity.findViewById<View>(R.id.rlFreeRoot).performClick()
        assertTrue(activity.isInFreeMode)
        assertEquals(ProfileManager.getAllProfiles()!![0].id, DataStore.profileId)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgFreeSelect).visibility)
        waitFor { VpnManager.getInstance().state == BaseService.State.Connected }
    }

    @Test
    fun choosingTheModeReloadsTheLinesAndStoresIt() {
        val activity = startMain()
        activity.findViewById<View>(R.id.rlMode).performClick()
        popup(activity)!!.findViewById<View>(R.id.llFlow).performClick()
        waitFor { activity.text(R.id.tvMode) == Mode.SHUNT_FLOW.str }
        // Flow mode is stored as 2 and loads its own line set.
        assertEquals(2, PreferenceHelper.readInt(Constants.KEY_MODE))
        assertEquals(listOf("分应用线路1", "分应用线路2"), ProfileManager.getAllProfiles()!!.map { it.name })
        waitFor { activity.rowTexts(R.id.tvProfile) == listOf("分应用线路1", "分应用线路2") }
    }

    @Test
    fun backClosesTheDrawersElseGoesHome() {
        val activity = startMain()
        val drawers = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawers.openDrawer(Gravity.LEFT)
        // computeScroll steps the drawer's slide, so its open state changes between looper turns.
        waitFor { drawers.computeScroll(); drawers.isDrawerOpen(Gravity.LEFT) }
        activity.onBackPressed()
        waitFor { drawers.computeScroll(); !drawers.isDrawerOpen(Gravity.LEFT) }
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // With no drawer open, back moves the task to the background.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
