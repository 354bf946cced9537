// Stand-in for XPopup's PopupStatus: Showing while the popup is on screen, Dismiss otherwise.
package com.lxj.xpopup.enums;

public enum PopupStatus {
    Showing, Dismiss
}
