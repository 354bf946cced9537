// Stand-in for XPopup's OnInputConfirmListener: the confirm button of asInputConfirm was clicked.
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {
    void onConfirm(String text);
}
