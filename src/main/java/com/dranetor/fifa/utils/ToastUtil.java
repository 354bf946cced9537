/*
 * Shows a long toast through the application instance, so callers need no Context.
 */
package com.dranetor.fifa.utils;

import android.widget.Toast;

import com.dranetor.fifa.BaseApp;

public class ToastUtil {
    public static void toast(String s) {
        Toast.makeText(BaseApp.Companion.getInstance(), s, Toast.LENGTH_LONG).show();
    }
}
