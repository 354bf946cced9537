/*
 * Shows a centred about popup with a version label, a close button and a line of three bracketed
 * links, then fills a record line from a server call. onCreate sets the fixed text and the close
 * handler, then initPrivacy builds one SpannableStringBuilder. In it each link gets a
 * ClickableSpan for navigation and a ForegroundColorSpan over the same range for colour. The first
 * two links open WebViewActivity with a key and a title, and the third starts EnvLogActivity.
 * Callers show it through showDialog, which wraps it in an XPopup builder.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.dranetor.fifa.R
import com.dranetor.fifa.WebViewActivity
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.MainDefaultValueEntity
import com.dranetor.fifa.log.EnvLogActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView

import kotlinx.android.synthetic.main.activity_about.view.*

class AboutDialog(context: Context) : CenterPopupView(context) {
    override fun onCreate() {
        // The base popup setup runs first so that the layout from getImplLayoutId is in place
        // before tvVersion, tvSure and tvPrivacy are used.
        super.onCreate()

        tvVersion.text = "2025.03.05.2014"
        tvSure.setOnClickListener {
            dismiss()
        }
        initPrivacy()
    }

    private fun initPrivacy() {
        val sp = SpannableStringBuilder()
        // Each bracketed label is six characters long, so the spans below split this text at
        // offsets 0–6, 6–12 and 12–18. Editing any label means recomputing the offsets of that
        // label and of every later one.
        sp.append("《用户协议》《隐私政策》《运行日志》")
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The first label opens the web page keyed "rule", with the label's own text as
                // the page title.
                WebViewActivity.startSelf(context, "rule", "用户协议",
                    object : ApiService.OnFinishListener<Int>(true) {
                        override fun onResp(resp: Int) {

                        }

                        override fun onFinish() {
                            super.onFinish()
                        }
                    })
            }

            // The default ClickableSpan styling underlines the text, so this keeps the rest of
            // that styling and turns the underline off.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A separate colour span over the same 0–6 range tints the label with the primary colour
        // from resources.
        sp.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)),
            0,
            6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The second label follows the same pattern with the "privacy" key and its own
                // title.
                WebViewActivity.startSelf(context, "privacy", "隐私政策",
                    object : ApiService.OnFinishListener<Int>(true) {
                        override fun onResp(resp: Int) {

                        }

                        override fun onFinish() {
                            super.onFinish()
                        }
                    })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)),
            6,
            12,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The third label skips the web view and starts EnvLogActivity directly from the
                // dialog's context.
                val intent = Intent(context, EnvLogActivity::class.java)
                context.startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)),
            12,
            18,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvPrivacy.text = sp
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
        // taps.
        tvPrivacy.movementMethod = LinkMovementMethod.getInstance()

        // If getInstance returns null, the safe call skips the request and tvRecord keeps its
        // layout text. Otherwise app_record is copied in when the response arrives, and a null
        // response empties the text.
        ApiService.getInstance(context)?.getMainDefaultValue(object :
            ApiService.OnFinishListener<MainDefaultValueEntity?>() {
            override fun onResp(resp: MainDefaultValueEntity?) {
                tvRecord.text = resp?.app_record
            }

        })
    }

    override fun getImplLayoutId(): Int {
        return R.layout.activity_about
    }

    companion object {
        /**
         * Creates a new AboutDialog on each call and shows it with the builder's default settings.
         */
        fun showDialog(context: Context) {
            XPopup.Builder(context)
                .asCustom(AboutDialog(context))
                .show()
        }
    }
}
