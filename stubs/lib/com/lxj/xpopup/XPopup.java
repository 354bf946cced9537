// Stand-in for XPopup (com.lxj.xpopup): builds popups that overlay the activity's window.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.animator.EmptyAnimator;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.XPopupCallback;

public class XPopup {

    public static class Builder {
        private final Context context;
        private XPopupCallback callback;
        private boolean dismissOnTouchOutside = true;
        private boolean hasShadowBg = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPopupCallback(XPopupCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            dismissOnTouchOutside = dismiss;
            return this;
        }

        /** Animations are not played, so the animator is not kept. */
        public Builder customAnimator(EmptyAnimator animator) {
            return this;
        }

        public Builder hasShadowBg(boolean has) {
            hasShadowBg = has;
            return this;
        }

        /** No status bar shadow is drawn either way. */
        public Builder hasStatusBarShadow(boolean has) {
            return this;
        }

        /** The popup is always a view over the content, so this changes nothing. */
        public Builder isViewMode(boolean viewMode) {
            return this;
        }

        /** Gives the popup this builder's options and returns it. */
        public BasePopupView asCustom(BasePopupView popup) {
            // Real XPopup gives the popup the builder's whole PopupInfo, so every option set on
            // the builder reaches it; this stub copies only these three values onto the popup.
            popup.popupCallback = callback;
            popup.dismissOnTouchOutside = dismissOnTouchOutside;
            popup.hasShadowBg = hasShadowBg;
            return popup;
        }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, CharSequence cancelBtnText,
                CharSequence confirmBtnText, OnConfirmListener confirmListener, OnCancelListener cancelListener,
                boolean isHideCancel) {
            return (ConfirmPopupView) asCustom(new ConfirmPopupView(context, title, content, cancelBtnText,
                    confirmBtnText, confirmListener, cancelListener, isHideCancel));
        }

        public InputConfirmPopupView asInputConfirm(CharSequence title, CharSequence content,
                OnInputConfirmListener listener) {
            return (InputConfirmPopupView) asCustom(new InputConfirmPopupView(context, title, content, listener));
        }
    }
}
