/*
 * Configures a WebView for the app's pages. The two-argument constructor turns on JavaScript, DOM
 * storage, geolocation and no-cache loading, and sends downloads, new windows, file picks and
 * app-specific URL schemes out to other apps. loadUrl tags each URL with extra query parameters
 * and shows a loading popup that onPageFinished dismisses. File uploads take two steps:
 * onShowFileChooser stores the page's callback and starts a document picker with request code 1,
 * and onActivityResult later answers that stored callback. Pages can call logout, back and main
 * through the JavaScript object named android.
 */
package com.dranetor.fifa.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dranetor.fifa.dialog.LoadingDialog;
import com.dranetor.fifa.http.ApiService;
import com.dranetor.fifa.utils.AppManager;
import com.dranetor.fifa.utils.ToastUtil;
import com.dranetor.fifa.utils.UrlUtil;
import com.kyle.shadowsocks.core.Core;
import com.kyle.shadowsocks.core.VpnManager;
import com.lxj.xpopup.core.BasePopupView;

import java.util.HashMap;
import java.util.Map;

public class MyWebView extends android.webkit.WebView {
    private static String TAG = "MyWebView";
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; a new chooser request replaces it.
     */
    ValueCallback callBack;
    /**
     * Created on the first loadUrl and reused afterwards; it is null until then, which
     * onPageFinished checks.
     */
    BasePopupView dialog = null;

    /**
     * Unlike the two-argument constructor, this one applies no settings, clients or JavaScript
     * bridge.
     */
    @SuppressLint("WrongConstant")
    public MyWebView(Context context) {
        super(context);
    }

    @SuppressLint({"WrongConstant", "SetJavaScriptEnabled"})
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许js自动打开窗口
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);//开启本地DOM存储
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(true);
        String dir = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationDatabasePath(dir);
        // The view does not fetch downloads itself; the URL goes to whatever app handles
        // ACTION_VIEW for it.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            context.startActivity(intent);
        });
        setWebChromeClient(
                new WebChromeClient() {

                    @Override
                    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                        // Every new window is bound to this same view, so a popup page replaces
                        // the current page instead of opening a second view.
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(MyWebView.this);
                        resultMsg.sendToTarget();
                        return true;
                    }

                    @Override
                    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                        callBack = filePathCallback;
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                        i.setType("*/*");
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        // The context must be an Activity here, or this cast throws.
                        Activity a = (Activity) context;
                        // Request code 1 must match the check in onActivityResult for the result
                        // to reach the stored callback.
                        a.startActivityForResult(i, 1);


                        // Returning true tells the WebView the app will answer filePathCallback
                        // itself.
                        return true;
                    }

                    @Override
                    public void onGeolocationPermissionsHidePrompt() {
                        super.onGeolocationPermissionsHidePrompt();
                    }
                }
        );
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the popup shown by loadUrl once the page has loaded.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @SuppressLint("WrongConstant")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

//                腾讯QQ
                if (url.startsWith("mqqopensdkapi://")) {
                    // Returning true stops the WebView from loading the URL. Returning false when
                    // the QQ app cannot be launched lets the WebView try the URL itself.
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    //跳转到QQ
                    try {
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(context, "未安装手机QQ", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    // Any URL that is not a QQ link is logged and then checked against the
                    // remaining schemes.
                    Log.e("pay", url);
                }
//                微信接口
                if (url.startsWith("weixin://")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        return false;
                    }
                    return true;
                }
//                支付宝接口
                if (url.startsWith("alipays://")) {
                    // As with the other schemes, a missing handler makes startActivity throw, and
                    // false is then returned.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        //未安装支付宝
                        return false;
                    }
                }
//                处理电话短信邮箱拨号功能
                try {
                    if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // The catch runs only after one of the three prefixes matched, so text ends up
                    // set to one of the messages below.
                    String text = "";
                    if (url.startsWith("tel:")) {
                        text = "手机没有拨号功能";
                    }
                    if (url.startsWith("sms:")) {
                        text = "手机没有短信功能";
                    }
                    if (url.startsWith("mailto:")) {
                        text = "手机没有邮件功能";
                    }
                    ToastUtil.toast(text);
                    // True is returned even on failure, so the WebView does not try to load the
                    // scheme itself.
                    return true;
                }

                // Other URLs, such as http and https, fall through to the default handling and
                // load in this view.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Exposes the Android bridge methods to page scripts as window.android.
        addJavascriptInterface(new Android(), "android");
    }

    //判断是否有支付宝客户端
    public static boolean checkAlipay(Context act) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent aliPayIntent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = aliPayIntent.resolveActivity(act.getPackageManager());
        // 为null说明系统中不存在这个activity
        return componentName != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //获取到用户选择的文件uri，赋值给Uri数组
        if (resultCode != Activity.RESULT_OK || requestCode != 1) {
            // A cancelled pick still answers the page, or its file input would stay pending.
            if (requestCode == 1 && callBack != null) {
                callBack.onReceiveValue(null);
            }
            return;
        }
        // Starts empty, so a pick that returns neither clip data nor a data URI still answers the
        // page with an empty array.
        Uri[] results = new Uri[]{};

        ClipData clipData = intent.getClipData();

        if (clipData != null) {
            // Multiple selections arrive as clip data: picking three files fills a three-element
            // array.
            results = new Uri[clipData.getItemCount()];
            for (int d = 0; d < clipData.getItemCount(); d++) {
                ClipData.Item item = clipData.getItemAt(d);
                results[d] = item.getUri();
            }
        }

        Uri dataUri = intent.getData();

        if (dataUri != null) {
            // A single data URI replaces anything collected from the clip data.
            results = new Uri[]{dataUri};
        }

        if (callBack != null) {
            callBack.onReceiveValue(results);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void loadUrl(String url) {
        // Every load gets the getip and v parameters merged into its query through UrlUtil.
        Map<String, String> map = new HashMap<>();
        map.put("getip", ApiService.Companion.getIp());
        map.put("v", "2025.03.05.2014");
        url = UrlUtil.INSTANCE.addOrChangeParam(url, map);
        Log.e(TAG, url);
        super.loadUrl(url);
        // The loading popup is created with the view's context on the first load and shown again
        // on later loads.
        if (dialog == null) {
            dialog = LoadingDialog.Companion.showLoading(getContext());
        } else {
            dialog.show();
        }
    }

    /**
     * Bridge object registered as android; page scripts can call only its
     * JavascriptInterface-annotated methods.
     */
    class Android {
        @JavascriptInterface
        public void logout() {
            // The VPN service is stopped only when its state reports it can stop, and then every
            // activity tracked by AppManager is closed.
            if (VpnManager.Companion.getInstance().getState().getCanStop()) {
                Core.INSTANCE.stopService();
            }
            AppManager.getInstance().killAllActivity();
        }

        /**
         * back and main both just finish the hosting activity, which must be the view's context.
         */
        @JavascriptInterface
        public void back() {
            ((Activity) getContext()).finish();
        }

        @JavascriptInterface
        public void main() {
            ((Activity) getContext()).finish();
        }
    }
}
