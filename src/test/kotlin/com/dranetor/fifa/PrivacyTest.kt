/*
 * Tests of PrivacyActivity's consent popup: accepting finishes the screen and starts
 * AdvertisementActivity, refusing finishes it with no popup left and nothing started, and the
 * links in its text open the rule and privacy pages in WebViewActivity while the screen stays
 * open.
 */
package com.dranetor.fifa

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.dranetor.fifa.advertisement.AdvertisementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivacyTest : AppTestBase() {
    @Test
    fun acceptOpensTheAdScreenAndRefuseCloses() {
        val accepted = start(PrivacyActivity::class.java)
        popup(accepted)!!.findViewById<View>(R.id.tvAccept).performClick()
        assertTrue(accepted.isFinishing)
        assertEquals(AdvertisementActivity::class.java.name, nextStarted()!!.component!!.className)

        val refused = start(PrivacyActivity::class.java)
        popup(refused)!!.findViewById<View>(R.id.tvRefuse).performClick()
        assertTrue(refused.isFinishing)
        assertNull(popup(refused))
        assertNull(nextStarted())
    }

    @Test
    fun linksOpenTheAgreementAndPrivacyPages() {
        val activity = start(PrivacyActivity::class.java)
        val content = popup(activity)!!.findViewById<TextView>(R.id.tvContent)
        val links = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)
        // Spans are clicked in the order getSpans returns them; the two-item compare below
        // requires exactly two links, both URLs ending in the package name.
        val pages = links.map { link ->
            link.onClick(content)
            val page = nextPage()
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            page.getStringExtra("url")
        }
        assertEquals(listOf("http://127.0.0.1:18080/page/rule/com.dranetor.fifa", "http://127.0.0.1:18080/page/privacy/com.dranetor.fifa"), pages)
        assertFalse(activity.isFinishing)
    }
}
