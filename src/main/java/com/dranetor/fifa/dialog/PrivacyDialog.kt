/*
 * Shows a centred popup with accept and refuse buttons and a line holding two tappable links.
 * Refuse finishes the host activity. Accept finishes it and then starts AdvertisementActivity.
 * Each link shows a progress gif, opens WebViewActivity with a key and a title, and hides the gif
 * in the listener's onFinish. The casts to Activity mean the dialog must be built with an Activity
 * context.
 */
package com.dranetor.fifa.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dranetor.fifa.R
import com.dranetor.fifa.WebViewActivity
import com.dranetor.fifa.advertisement.AdvertisementActivity
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.utils.FocusViewManager
import com.flyco.roundview.RoundTextView
import com.lxj.xpopup.core.CenterPopupView

import pl.droidsonroids.gif.GifImageView

class PrivacyDialog(context: Context) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_privacy
    }

    override fun onCreate() {
        super.onCreate()
        // The response code is not used here, so onResp is left empty.
        ApiService.getInstance(context)?.getApi(object : ApiService.OnFinishListener<Int>() {
            override fun onResp(code: Int) {
            }

        })
        findViewById<RoundTextView>(R.id.tvRefuse).setOnClickListener {
            dismiss()
            (context as Activity).finish()
        }
        findViewById<RoundTextView>(R.id.tvAccept).setOnClickListener {
            // finish() only schedules closing, so the same context can still start the next
            // activity below.
            dismiss()
            (context as Activity).finish()

            val intent = Intent(context, AdvertisementActivity::class.java)
            context.startActivity(intent)
        }
        // Each bracketed title is six characters long, so the two titles together span 12
        // characters. The span ranges 0–6 and 6–12 depend on this exact text.
        val builder = SpannableStringBuilder()
        builder.append("《用户协议》《隐私政策》")
        // This first ClickableSpan covers characters 0 to 6, the user agreement title. Changing
        // the text's length would shift these offsets.
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The gif stays visible until WebViewActivity's listener calls onFinish.
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(
                    context,
                    "rule",
                    "用户协议",
                    object : ApiService.OnFinishListener<Int>(false) {
                        override fun onFinish() {
                            super.onFinish()
                            findViewById<GifImageView>(R.id.progress).visibility = View.GONE
                        }

                        override fun onResp(code: Int) {
                        }

                    })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // This removes the underline that ClickableSpan draws by default. The colour comes
                // from the separate ForegroundColorSpan.
                ds.isUnderlineText = false
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            ), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // This second span covers characters 6 to 12, the privacy policy title, and uses the
        // "privacy" key.
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(
                    context,
                    "privacy",
                    "隐私政策",
                    object : ApiService.OnFinishListener<Int>(false) {
                        override fun onFinish() {
                            super.onFinish()
                            findViewById<GifImageView>(R.id.progress).visibility = View.GONE
                        }

                        override fun onResp(code: Int) {
                        }

                    })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            ), 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvContent).text = builder
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        findViewById<TextView>(R.id.tvContent).movementMethod = LinkMovementMethod.getInstance()

        FocusViewManager.setFocus(findViewById<RoundTextView>(R.id.tvAccept), findViewById<RoundTextView>(R.id.tvRefuse))
        // Accept gets the initial focus after both buttons are registered with FocusViewManager.
        findViewById<RoundTextView>(R.id.tvAccept).requestFocus()
    }
}
