/*
 * Shows a full-screen ad after fetching push settings: the getPush callback stores the response in
 * UserManager, then either builds the ad or calls UserManager.skip. initAd loads the image, wires
 * the skip button and the image tap, and starts a one-second countdown. The countdown's Disposable
 * is kept in a field so that toMain and onDestroy can stop it. A failed fetch, a missing stored
 * response, or an error or 30-second timeout while setting up the ad each end in toMain or skip.
 */
package com.dranetor.fifa.advertisement

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dranetor.fifa.R
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.PushResp
import com.dranetor.fifa.utils.UserManager
import com.flyco.roundview.RoundTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import android.widget.ImageView
import android.widget.RelativeLayout

class AdvertisementActivity : AppCompatActivity() {
    /**
     * Set only by the countdown and null until then, so dispose calls made before the countdown
     * starts do nothing.
     */
    var disposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advertisement)

        ApiService.getInstance(this)?.getPush(object : ApiService.OnFinishListener<PushResp>(false) {
            override fun onResp(t: PushResp) {
                UserManager.setPushInfo(t)
                // The response is stored first because initAd reads it back from UserManager
                // rather than using t.
                if (UserManager.canGoFullscreenAdvertisement()) {
                    initAd()
                } else {
                    UserManager.skip(this@AdvertisementActivity)
                }
            }
            override fun onFail(t: Throwable) {
                toMain()
            }
        })
    }

    private fun initAd() {
        val pushResp= UserManager.getPushInfo()
        if (pushResp==null){
            UserManager.skip(this)
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Setup runs on the main thread; after 30 seconds a TimeoutCancellationException,
                // which is an Exception, falls into the catch below and leaves via toMain.
                withTimeout(30000) {
                    GlideManager.loadImage(
                        this@AdvertisementActivity,
                        pushResp.fullscreen_ad.images, findViewById(R.id.img)
                    )
                    findViewById<RelativeLayout>(R.id.rlPb).visibility= View.GONE
                    findViewById<RoundTextView>(R.id.tvTime).setOnClickListener { toMain()  }
                    findViewById<ImageView>(R.id.img).setOnClickListener {
                        UserManager.goSystemWeb(this@AdvertisementActivity,pushResp.fullscreen_ad.url)
                    }
                    findViewById<RoundTextView>(R.id.tvTime).setText(pushResp.fullscreen_ad.ad_countdown.toString()+" 跳过")
                    // Count down once per second and leave when it reaches zero
                    disposable = Observable.interval(1, TimeUnit.SECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {

                            // interval emits 0, 1, 2 and so on from the first second; with
                            // ad_countdown 5 the label shows 4, 3, 2, 1, and on the fifth tick
                            // time is 0, which stops the timer and calls toMain.
                            val time=pushResp.fullscreen_ad.ad_countdown-1-it
                            if (time==0L){
                                disposable?.dispose()
                                toMain()
                            }
                            findViewById<RoundTextView>(R.id.tvTime).setText(time.toString()+" 跳过")
                        }
                }
            }catch (e: Exception){

                Log.e("AdvertisementActivity","超时了")
                e.printStackTrace()
                toMain()
            }
        }

    }

    fun toMain() {
        disposable?.dispose()
        UserManager.skip(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }
}
