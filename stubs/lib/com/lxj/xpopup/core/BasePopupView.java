// Stand-in for XPopup's BasePopupView: a full-size overlay added to the activity's decor view,
// holding the popup content centered, closed by a touch outside or the back key.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.lxj.xpopup.enums.PopupStatus;
import com.lxj.xpopup.interfaces.XPopupCallback;

public abstract class BasePopupView extends FrameLayout {
    /** Options set by XPopup.Builder. */
    public XPopupCallback popupCallback;
    public boolean dismissOnTouchOutside = true;
    public boolean hasShadowBg = true;

    protected Activity activity;
    private PopupStatus status = PopupStatus.Dismiss;
    private boolean created;
    private final OnBackPressedCallback back = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Real XPopup also checks a dismiss-on-back option, which is on by default; this stub
            // has no such option, and it catches back only inside a ComponentActivity.
            if (popupCallback == null || !popupCallback.onBackPressed(BasePopupView.this)) {
                dismiss();
            }
        }
    };

    public BasePopupView(Context context) {
        super(context);
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        activity = (Activity) context;
    }

    protected abstract int getImplLayoutId();

    /** Runs once, after the content is inflated on the first show. */
    protected void onCreate() {
    }

    protected void beforeDismiss() {
    }

    /** The content's width limit in px; 0 or less means none. */
    protected int getMaxWidth() {
        return 0;
    }

    public PopupStatus getPopupStatus() {
        return status;
    }

    public boolean isShow() {
        return status == PopupStatus.Showing;
    }

    public BasePopupView show() {
        if (status == PopupStatus.Showing) {
            return this;
        }
        if (!created) {
            created = true;
            if (getImplLayoutId() != 0) {
                View content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
                ((LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
                addView(content);
            }
            onCreate();
            if (popupCallback != null) popupCallback.onCreated(this);
        }
        if (popupCallback != null) popupCallback.beforeShow(this);
        setBackgroundColor(hasShadowBg ? 0x80000000 : 0);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(back);
        }
        // Real XPopup passes through more states, Dismissing among them, and calls onShow only
        // after its show animation; here the status changes and onShow fires at once.
        status = PopupStatus.Showing;
        if (popupCallback != null) popupCallback.onShow(this);
        return this;
    }

    public void dismiss() {
        if (status != PopupStatus.Showing) {
            return;
        }
        beforeDismiss();
        if (popupCallback != null) popupCallback.beforeDismiss(this);
        back.remove();
        ((ViewGroup) getParent()).removeView(this);
        status = PopupStatus.Dismiss;
        if (popupCallback != null) popupCallback.onDismiss(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getChildAt(0);
        int max = getMaxWidth();
        if (content != null && max > 0 && content.getMeasuredWidth() > max) {
            content.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    /** Touches that reach the overlay never pass to the activity below; a tap outside the content closes it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getChildAt(0);
        if (event.getAction() == MotionEvent.ACTION_UP && content != null
                && (event.getX() < content.getLeft() || event.getX() > content.getRight()
                || event.getY() < content.getTop() || event.getY() > content.getBottom())) {
            if (popupCallback != null) popupCallback.onClickOutside(this);
            if (dismissOnTouchOutside) dismiss();
        }
        return true;
    }
}
