// Stand-in for XPopup's XPopupCallback: told about a popup's life; onBackPressed returning true
// stops the popup's own back handling.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public interface XPopupCallback {
    void onCreated(BasePopupView popupView);

    void beforeShow(BasePopupView popupView);

    void onShow(BasePopupView popupView);

    void beforeDismiss(BasePopupView popupView);

    void onDismiss(BasePopupView popupView);

    boolean onBackPressed(BasePopupView popupView);

    /** Never called here: no keyboard tracking. */
    void onKeyBoardStateChanged(BasePopupView popupView, int height);

    /** Never called here: popups cannot be dragged. */
    void onDrag(BasePopupView popupView, int value, float percent, boolean upOrLeft);

    void onClickOutside(BasePopupView popupView);
}
