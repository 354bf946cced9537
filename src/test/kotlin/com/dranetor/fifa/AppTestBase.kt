/*
 * Before each test, a fresh server starts on port 18080, ANDROID_ID is fixed and MainActivity's
 * static log state is cleared. Afterwards, every activity built is destroyed, NetUtils' pings are
 * cleared and the server is stopped. Tests call loadApi before any screen that talks to the
 * server, and waitFor to pump the main looper until asynchronous results arrive.
 */
package com.dranetor.fifa

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.server.ApiServer
import com.dranetor.fifa.utils.NetUtils
import com.lxj.xpopup.core.BasePopupView
import com.wp.commonlib.log.EnvLogManager
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as BaseApp and its activities join it, with the API server stand-in on the base_url port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiServer
    val app: BaseApp get() = RuntimeEnvironment.getApplication() as BaseApp
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun startServer() {
        server = ApiServer(18080)
        server.start()
        // Tests expect the account name and password the app derives from this id, USER and
        // DEVICE.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        // These MainActivity fields are static, so a log dialog from one test would otherwise
        // carry into the next.
        MainActivity.logDialog = null
        MainActivity.logMsg.clear()
        EnvLogManager.init(app)
    }

    @After
    fun stopServer() {
        // runCatching lets teardown continue for activities a test already moved past these
        // states.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        NetUtils.clearPing()
        server.stop()
    }

    /** Sets the activity up; the test's end destroys it unless the test already has. */
    fun <T : Activity> build(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = build(type, intent).get()

    /** Lets the main thread run until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Each turn advances the main looper's clock 10 ms and runs what is due, so posted
            // work and timed delays progress. The sleep gives background threads real time, and
            // after 10 s of wall time the test fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            Thread.sleep(10)
        }
    }

    /**
     * Twenty idle rounds with real sleeps, letting trailing asynchronous work finish before a
     * check.
     */
    fun settle() = repeat(20) { waitFor { true }; Thread.sleep(10) }

    fun loadApi() {
        var loaded = false
        // Sets Url.api and ApiService.ip through the app's own getApi. onFail only logs, so a
        // failing server ends in waitFor's timeout.
        ApiService(app).getApi(object : ApiService.OnFinishListener<Int>() {
            override fun onResp(t: Int) {
                loaded = true
            }
        })
        waitFor { loaded }
    }

    /** Signs the device in through MainActivity and waits for the account panel. */
    fun startMain(): MainActivity {
        loadApi()
        val activity = start(MainActivity::class.java)
        waitFor { activity.findViewById<View>(R.id.rlLogout).visibility == View.VISIBLE }
        return activity
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Waits for the next screen the app starts. */
    fun nextPage(): Intent {
        var page: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so each call sees the
        // next start.
        waitFor { nextStarted()?.also { page = it } != null }
        return page!!
    }

    /** The popup on top of the activity. */
    fun popup(activity: Activity): BasePopupView? {
        val screen = activity.window.decorView as ViewGroup
        // Children are scanned from the top of the decor view down, so the most recently added
        // popup is found first.
        return (screen.childCount - 1 downTo 0).map { screen.getChildAt(it) }.firstOrNull { it is BasePopupView } as BasePopupView?
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> find(view: View, match: (View) -> Boolean): T? {
        if (match(view)) return view as T
        // Depth-first in child order; the first match found is returned.
        if (view is ViewGroup) (0 until view.childCount).forEach { find<T>(view.getChildAt(it), match)?.let { found -> return found } }
        return null
    }

    fun View.withText(text: String): View = find(this) { it is TextView && it.text.toString() == text }!!

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    companion object {
        const val DEVICE = "a1b2c3d4e5f60718"
        const val USER = "$DEVICE@account.example"
    }
}
