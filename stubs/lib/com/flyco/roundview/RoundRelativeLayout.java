// Stand-in for FlycoRoundView's RoundRelativeLayout: a RelativeLayout with a rounded background (see RoundViewDelegate).
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {
    private final RoundViewDelegate delegate;

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        // No rv_ attributes are read here, unlike FlycoRoundView.
        super(context, attrs);
        delegate = new RoundViewDelegate(this);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
