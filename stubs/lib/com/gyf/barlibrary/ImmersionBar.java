// Stand-in for ImmersionBar (com.gyf.barlibrary): sets the status bar colour and font shade and
// fitsSystemWindows of the content's first child.
package com.gyf.barlibrary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ImmersionBar {
    private final Activity activity;
    private boolean darkFont;
    private int statusBarColorRes;
    private Boolean fitsSystemWindows;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar statusBarDarkFont(boolean darkFont) {
        this.darkFont = darkFont;
        return this;
    }

    /** The navigation bar is left as it is. */
    public ImmersionBar navigationBarEnable(boolean enable) {
        // Ignores enable, unlike ImmersionBar, where it decides whether init also colours the
        // navigation bar.
        return this;
    }

    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColorRes = colorRes;
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    /** Applies the settings; fitsSystemWindows only reaches a content view already set. */
    public void init() {
        if (statusBarColorRes != 0) {
            activity.getWindow().setStatusBarColor(activity.getColor(statusBarColorRes));
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (fitsSystemWindows != null && child != null) {
            child.setFitsSystemWindows(fitsSystemWindows);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : activity.getResources().getDimensionPixelSize(id);
    }
}
