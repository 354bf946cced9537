/*
 * Hosts a web page. startSelf turns a key into a URL through getWebUrl and launches this activity
 * with it, and onCreate loads the "url" extra into MyWebView. getWebUrl calls ApiService.getApi
 * first and builds the URL only inside its onResp, so the Url.api fields are read only after that
 * call answers. Back steps through the web history before finishing.
 */
package com.dranetor.fifa

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.ApiService.OnFinishListener
import com.dranetor.fifa.http.Url
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.UserManager
import com.dranetor.fifa.views.MyWebView

class WebViewActivity : AppCompatActivity() {
    private var webView: MyWebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)


        setContentView(R.layout.activity_webview)
        webView = findViewById<MyWebView>(R.id.web)
        // A missing url extra leaves the web view blank.
        intent.getStringExtra("url")?.let { webView?.loadUrl(it) }
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        // webView is assigned in onCreate, so these !! calls depend on onCreate having completed.
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            finish()
        }
    }

    companion object {
        fun getWebUrl(context: Context, key: String, onFinishListener: OnFinishListener<String>) {
            // If getInstance returns null, getApi is skipped and onFinishListener never hears
            // back.
            val apiService = ApiService.getInstance(context)
            apiService?.getApi(object :
                OnFinishListener<Int>(onFinishListener.showDialog) {
                override fun onResp(t: Int) {
                    val userName = UserManager.getUserName()
                    // An unknown key gives an empty URL, which is still passed on. For example,
                    // key "pay" with user name abc yields Url.api.PAY + "abc".
                    val url = when (key) {
                        "account" -> Url.api.ACCOUNT + userName
                        "pay" -> Url.api.PAY + userName
                        "invite" -> Url.api.INVITATION_REWARD
                        "rechargeRecord" -> Url.api.PAY_HISTORY + userName
                        "rule" -> Url.api.AGGREMENT + context.packageName
                        "privacy" -> Url.api.PRIVACY + context.packageName
                        "help" -> Url.api.HELP
                        "service" -> Url.api.SERVICE
                        else -> ""
                    } ?: ""
                    onFinishListener.onResp(url)
                }

                override fun onFinish() {
                    super.onFinish()
                    // Passes onFinish on to the caller's listener after the base handling runs.
                    onFinishListener.onFinish()
                }

            })

        }

        fun startSelf(context: Context, key: String, title: String, handler: OnFinishListener<Int>? = null) {
            // Reuses the caller's showDialog flag, defaulting to true without a handler. The
            // handler only receives onFinish, never the URL.
            getWebUrl(context,key,object :OnFinishListener<String>(handler?.showDialog?:true){
                override fun onResp(t: String) {
                    var intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url", t)
                    intent.putExtra("title", title)
                    context.startActivity(intent)
                }

                override fun onFinish() {
                    super.onFinish()
                    handler?.onFinish()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView?.onActivityResult(requestCode, resultCode, data)
    }
}
