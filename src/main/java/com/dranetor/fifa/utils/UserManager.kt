package com.dranetor.fifa.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dranetor.fifa.Constants
import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.advertisement.AdvertisementDialog
import com.dranetor.fifa.http.Url
import com.dranetor.fifa.http.entity.Push
import com.dranetor.fifa.http.entity.PushResp
import com.lxj.xpopup.XPopup
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The signed-in account and the push info, kept in preferences.
 */
object UserManager {
    fun getUserName(): String {
        // An empty string means no one has signed in.
        return PreferenceHelper.readString(Constants.KEY_USERNAME) ?: ""
    }

    fun setUserName(userName: String?) {
        PreferenceHelper.write(Constants.KEY_USERNAME, userName)
    }

    fun getPassword(): String {
        return PreferenceHelper.readString(Constants.KEY_PWD) ?: ""
    }

    fun setPassword(password: String?) {
        PreferenceHelper.write(Constants.KEY_PWD, password)
    }

    fun getPushInfo(): PushResp? {
        // With nothing stored Gson gets null and returns null.
        return Url.gson.fromJson(PreferenceHelper.readString(Constants.PUSH_RESP), PushResp::class.java)
    }

    fun setPushInfo(pushResp: PushResp) {
        PreferenceHelper.write(Constants.PUSH_RESP, Url.gson.toJson(pushResp))
    }

    /**
     * The fullscreen ad shows when it has an image and now is inside its start and end.
     */
    fun canGoFullscreenAdvertisement(): Boolean {
        val ad = getPushInfo()?.fullscreen_ad ?: return false
        // Without an image the ad stays hidden even inside its window.
        return ad.images.isNotEmpty() && isShowing(ad)
    }

    private fun isShowing(ad: Push): Boolean {
        // Times are read in the device's time zone; a start or end that does not match this
        // pattern throws ParseException.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val now = Date()
        // Both ends are exclusive: a now equal to start or end does not show.
        return now.after(format.parse(ad.start)) && now.before(format.parse(ad.end))
    }

    /**
     * Leaves the ad screen for the main screen.
     */
    fun skip(activity: Activity) {
        // A screen the user already left with back opens nothing.
        if (activity.isFinishing) return
        // MainActivity is started before this screen finishes, so the task always has a screen on
        // top.
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    fun goSystemWeb(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Shows the interstitial ad once its image is loaded, when now is inside its start and end.
     */
    fun showAd(context: Context) {
        val ad = getPushInfo()?.interstitial_ad ?: return
        if (!isShowing(ad)) {
            return
        }
        // The popup opens only once the image has loaded; a failed load shows nothing.
        Glide.with(context).load(ad.images).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                XPopup.Builder(context).asCustom(AdvertisementDialog(context, resource)).show()
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
