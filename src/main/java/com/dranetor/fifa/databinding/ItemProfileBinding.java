/*
 * Holds the views of a profile row, each looked up once by id under a root that must be a
 * RoundRelativeLayout. bind casts the view and the constructor fills the fields. rlRoot is the
 * root itself, so it and getRoot return the same view.
 */
package com.dranetor.fifa.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetor.fifa.R;
import com.flyco.roundview.RoundRelativeLayout;

/**
 * View binding of item_profile.
 */
public final class ItemProfileBinding {
    private final RoundRelativeLayout rootView;
    public final RoundRelativeLayout rlRoot;
    public final TextView tvDelay;
    public final TextView tvProfile;
    public final ImageView imgSelect;

    private ItemProfileBinding(RoundRelativeLayout rootView) {
        this.rootView = rootView;
        rlRoot = rootView;
        tvDelay = rootView.findViewById(R.id.tvDelay);
        tvProfile = rootView.findViewById(R.id.tvProfile);
        imgSelect = rootView.findViewById(R.id.imgSelect);
    }

    public RoundRelativeLayout getRoot() {
        return rootView;
    }

    public static ItemProfileBinding bind(View rootView) {
        // A root of any other view class fails here with a ClassCastException.
        return new ItemProfileBinding((RoundRelativeLayout) rootView);
    }
}
