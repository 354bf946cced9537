// Stand-in for XPopup's EmptyAnimator: popups are not animated, so it does nothing.
package com.lxj.xpopup.animator;

import android.view.View;

public class EmptyAnimator {
    public EmptyAnimator(View target, int duration) {
    }
}
