/*
 * Runs as one Robolectric test on a fixed 360 by 720 dp xhdpi screen with native graphics, so
 * drawing the window yields real pixels. The server lives for the whole run and stops in finally
 * even if startup throws, and the launcher is looked up through the package manager, so it follows
 * the manifest.
 */
package com.dranetor.fifa

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranetor.fifa.server.ApiServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a start: the API server stand-in runs, the app boots from the launcher activity that its
 * manifest declares, the device gets an ANDROID_ID, and the screen goes to target/screen.png with its texts
 * printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        val server = ApiServer(18080)
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // Set before the activity is built, so startup reads this ANDROID_ID.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, intent).setup().get()
            // About a second in all: each round runs the main thread's queued work, and the sleep
            // lets other threads post results for the next round.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val screen = activity.window.decorView
            // createBitmap rejects a zero width or height, which a window that was never laid out
            // would give.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target").mkdirs()
            // PNG is lossless, so the quality of 100 is ignored.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen of ${launcher.simpleName} written to target/screen.png; its texts:")
            printTexts(screen)
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole; buttons and edit texts print too, being TextViews.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
