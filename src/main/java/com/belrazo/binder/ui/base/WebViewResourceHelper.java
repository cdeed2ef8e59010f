package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.webkit.WebView;

import com.belrazo.util.Log;

import java.lang.reflect.Method;

/**
 * On Android 8 and 9 a WebView inflated through a context with replaced resources can't find the
 * WebView package's own resources; adding that package's APK to the context's assets fixes it.
 */
public class WebViewResourceHelper {
    private static final String TAG = "WebViewResourceHelper";

    private static boolean sAdded;

    public static synchronized void addChromeResourceIfNeeded(Context context) {
        if (sAdded || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        PackageInfo info = WebView.getCurrentWebViewPackage();
        if (info == null || info.applicationInfo == null) {
            return;
        }
        try {
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(context.getAssets(), info.applicationInfo.sourceDir);
            sAdded = true;
        } catch (Exception e) {
            Log.w(TAG, "addChromeResourceIfNeeded(), failed: {}", e.toString());
        }
    }
}
