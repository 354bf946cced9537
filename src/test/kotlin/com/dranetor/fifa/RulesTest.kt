/*
 * Unit tests of small app rules, each through its own helper: the stored mode, delay text and
 * colour, the adapter's fastest and chosen lines, response and login validity, the preference
 * wrapper, URL parameter merging, the run log file and OverDateUtil's polling. Most call the
 * helpers directly with fixed inputs; the last one changes server settings and waits for the
 * callback.
 */
package com.dranetor.fifa

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.Resp
import com.dranetor.fifa.intefaces.OnChangeLineListener
import com.dranetor.fifa.utils.OverDateUtil
import com.dranetor.fifa.utils.PreferenceHelper
import com.dranetor.fifa.utils.UrlUtil
import com.dranetor.fifa.utils.UserManager
import com.kyle.shadowsocks.core.database.Profile
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.wp.commonlib.log.EnvLogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTestBase() {
    @Test
    fun modeFallsBackToGlobalAndIsStored() {
        assertEquals(Mode.GLOBAL, Mode.curMode)
        PreferenceHelper.write(Constants.KEY_MODE, 7)
        // A stored value that names no mode, such as 7, also falls back to GLOBAL.
        assertEquals(Mode.GLOBAL, Mode.curMode)
        Mode.curMode = Mode.SHUNT_FLOW
        assertEquals(2, PreferenceHelper.readInt(Constants.KEY_MODE))
        assertEquals(Mode.SHUNT_FLOW, Mode.curMode)
    }

    @Test
    fun delayTextAndColourFollowTheirThresholds() {
        // Only -1 has its own text; -2 gives an empty string and a non-negative value its number
        // plus ms.
        assertEquals("超时", ProfileAdapter.getDelayStr(-1))
        assertEquals("", ProfileAdapter.getDelayStr(-2))
        assertEquals("85ms", ProfileAdapter.getDelayStr(85))
        val primary = ContextCompat.getColor(app, R.color.colorPrimary)
        val colours = listOf(0L, 99, 100, 999, 1000, -1, -5).map { ProfileAdapter.getDelayColor(app, it) }
        val orange = Color.parseColor("#FF8C22")
        val red = Color.parseColor("#FF3131")
        // By example: 0 and 99 take the primary colour, 100 and 999 orange, 1000 red, and any
        // negative delay red too, so the bands are below 100, 100 to 999, and 1000 up.
        assertEquals(listOf(primary, primary, orange, orange, red, red, red), colours)
    }

    @Test
    fun adapterFindsTheFastestAndTheChosenLine() {
        ProfileManager.createProfilesFromJson(sequenceOf("""[{"server":"a","server_port":1},{"server":"b","server_port":2},{"server":"c","server_port":3}]""".byteInputStream()), true)
        val adapter = ProfileAdapter(object : OnChangeLineListener {
            override fun onChangeLine() {}
        })
        assertNull(adapter.fastestDelayProfile)
        assertFalse(adapter.hasChoose())
        // Delays pair with the stored lines in order: -1, 300, 120. The fastest is the 120 line,
        // so a -1 delay is left out rather than counted as smallest; with all at -1 there is none.
        val lines = ProfileManager.getAllProfiles()!!.zip(listOf(-1L, 300, 120)).map { (line, ms) -> DelayProfile().apply { profile = line; delay = ms } }
        adapter.data.addAll(lines)
        assertEquals(lines[2], adapter.fastestDelayProfile)
        assertNull(adapter.getCurChoose())
        // The choice is read from DataStore.profileId when asked, since setting it after the
        // adapter was built changes the answer.
        DataStore.profileId = lines[1].profile!!.id
        assertTrue(adapter.hasChoose())
        assertEquals(lines[1], adapter.getCurChoose())
        adapter.data.forEach { it.delay = -1 }
        assertNull(adapter.fastestDelayProfile)
    }

    @Test
    fun onlyStatusOneIsOkAndOnlyVipThreeWithDaysLeftIsValid() {
        assertEquals(listOf(true, false, false), listOf(1, 0, null).map { Resp().apply { status = it }.isOk() })
        assertTrue(Resp().isNotOk())
        fun expired(vip: String?, days: String?) = LoginResp(USER, null, days, vip, null).isExpire()
        // Cases in order: vip 3 with 0 or 30 days is valid; vip 3 with -1 days, vip 0, no vip, or
        // days that are not a number all count as expired.
        assertEquals(listOf(false, false, true, true, true, true), listOf("3" to "0", "3" to "30", "3" to "-1", "0" to "30", null to "30", "3" to "x").map { expired(it.first, it.second) })
    }

    @Test
    fun preferencesKeepIntsBooleansAndStringsAndNullRemoves() {
        PreferenceHelper.write("i", 5)
        PreferenceHelper.write("b", true)
        PreferenceHelper.write("s", "x")
        PreferenceHelper.write("l", 5L)
        assertEquals(5, PreferenceHelper.readInt("i"))
        assertTrue(PreferenceHelper.readBoolean("b"))
        assertEquals("x", PreferenceHelper.readString("s"))
        // A Long written under l is not read back as an int; the test expects the default 9.
        assertEquals(9, PreferenceHelper.readInt("l", 9))
        assertEquals(emptyList<String>(), PreferenceHelper.readStringSet("set"))
        PreferenceHelper.write("s", null)
        assertEquals("d", PreferenceHelper.readString("s", "d"))
        PreferenceHelper.remove("i")
        assertEquals(0, PreferenceHelper.readInt("i"))
        PreferenceHelper.clean(app, PreferenceHelper.SP_NAME)
        assertFalse(PreferenceHelper.readBoolean("b"))
        assertTrue(app.getSharedPreferences(PreferenceHelper.SP_NAME, Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun urlParametersAreAddedOrReplaced() {
        val params = mapOf("getip" to "127.0.0.1", "v" to "2")
        assertEquals("http://h/p?getip=127.0.0.1&v=2", UrlUtil.addOrChangeParam("http://h/p", params))
        // Replaced keys move to the end: from ?v=1&a=1, v is dropped, a stays first, and getip and
        // v follow in the map's order.
        assertEquals("http://h/p?a=1&getip=127.0.0.1&v=2", UrlUtil.addOrChangeParam("http://h/p?v=1&a=1", params))
    }

    @Test
    fun runLogAppendsStampedLinesAndClears() {
        EnvLogManager.addLog("一")
        EnvLogManager.addLog("二")
        val lines = EnvLogManager.file!!.readLines()
        assertEquals(2, lines.size)
        // Each line is a date, a time, a colon and then the message.
        assertTrue(lines[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:一")))
        EnvLogManager.clearAndClose(app)
        assertEquals("", EnvLogManager.file!!.readText())
        EnvLogManager.addLog("三")
        assertTrue(EnvLogManager.file!!.readText().endsWith(":三\n"))
    }

    @Test
    fun expiryPollingRunsOnlyForNumericPositiveSettings() {
        loadApi()
        UserManager.setUserName(USER)
        var lapsed = 0
        val checker = OverDateUtil(start(WebViewActivity::class.java), object : OverDateUtil.OnCheckOverDateHandler {
            override fun onOverDate() {
                lapsed++
            }
        })
        server.interval = 0
        server.rotation = "x"
        // A rotation that is not a number, and then a zero delay, are each expected to start no
        // timer.
        checker.checkIsOverDate()
        settle()
        server.rotation = "1"
        server.delay = "0"
        checker.checkIsOverDate()
        settle()
        assertNull(checker.timer)
        server.delay = "2"
        checker.checkIsOverDate()
        // With delay 2 the handler fires; the settle and assert after it check that it fired once
        // only.
        waitFor { lapsed == 1 }
        settle()
        assertEquals(1, lapsed)
    }
}
