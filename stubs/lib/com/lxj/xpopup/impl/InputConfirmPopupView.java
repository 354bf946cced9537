// Stand-in for XPopup's InputConfirmPopupView: the confirm popup with a text field; confirm
// hands the typed text to the listener.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.widget.EditText;

import com.lxj.xpopup.interfaces.OnInputConfirmListener;

public class InputConfirmPopupView extends ConfirmPopupView {
    private final OnInputConfirmListener inputListener;

    public InputConfirmPopupView(Context context, CharSequence title, CharSequence content,
            OnInputConfirmListener listener) {
        super(context, title, content, "取消", "确定", null, null, false);
        inputListener = listener;
        input = new EditText(context);
    }

    @Override
    protected void onConfirmClick() {
        if (inputListener != null) inputListener.onConfirm(input.getText().toString());
        dismiss();
    }
}
