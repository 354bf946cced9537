/*
 * Centered popup that shows a given drawable; the close button dismisses it, and tapping the image
 * opens the interstitial ad URL from the push response that UserManager must already hold.
 */
package com.dranetor.fifa.advertisement

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.dranetor.fifa.R
import com.dranetor.fifa.utils.ScreenUtil
import com.dranetor.fifa.utils.UserManager
import com.lxj.xpopup.core.CenterPopupView

class AdvertisementDialog(context: Context, var drawable: Drawable) :CenterPopupView(context){
    override fun onCreate() {
        super.onCreate()
        val pushResp= UserManager.getPushInfo()
        findViewById<ImageView>(R.id.img).setImageDrawable(drawable)
        findViewById<CloseButton>(R.id.imgClose).setOnClickListener {
            dismiss()
        }
        findViewById<ImageView>(R.id.img).setOnClickListener {
            UserManager.goSystemWeb(context,pushResp!!.interstitial_ad.url)
        }
    }
    override fun getMaxWidth(): Int {
        // Caps the popup at 85% of screen width, so a width of 1080 px gives 918.
        return (ScreenUtil.getScreenWidth(context)*0.85f).toInt()
    }
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_advertisement
    }
}
