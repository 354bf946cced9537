// Stand-in for XPopup's ConfirmPopupView: a white box built in code with title, content and
// cancel / confirm buttons; either button calls its listener and closes the popup.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {
    private final CharSequence title;
    private final CharSequence content;
    private final CharSequence cancelText;
    private final CharSequence confirmText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean hideCancel;
    /** Shown under the content when set (by InputConfirmPopupView). */
    protected EditText input;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, CharSequence cancelText,
            CharSequence confirmText, OnConfirmListener confirmListener, OnCancelListener cancelListener,
            boolean hideCancel) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.hideCancel = hideCancel;
    }

    @Override
    protected int getImplLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate() {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (8 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        box.setBackground(background);
        // An empty title still gets a padded row here; real XPopup hides its title view in that
        // case.
        box.addView(text(title, 18));
        box.addView(text(content, 15));
        if (input != null) box.addView(input);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        // Null or empty button texts stay blank here; real XPopup keeps its own default labels for
        // them.
        TextView cancel = text(cancelText, 16);
        cancel.setVisibility(hideCancel ? GONE : VISIBLE);
        cancel.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onCancel();
            dismiss();
        });
        TextView confirm = text(confirmText, 16);
        confirm.setOnClickListener(v -> onConfirmClick());
        buttons.addView(cancel);
        buttons.addView(confirm);
        box.addView(buttons);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.leftMargin = params.rightMargin = (int) (40 * density);
        addView(box, params);
    }

    protected void onConfirmClick() {
        if (confirmListener != null) confirmListener.onConfirm();
        // Real XPopup closes on confirm only when its autoDismiss option is on, which is the
        // default; this stub always closes.
        dismiss();
    }

    private TextView text(CharSequence s, int sizeSp) {
        TextView view = new TextView(getContext());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(s);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.BLACK);
        return view;
    }
}
