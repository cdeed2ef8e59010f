package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

import java.io.File;

/**
 * The SDK's hold on the application: its context (given once through initialize), the activity
 * on top, and shortcuts to resources. Until initialize runs the SDK screens close themselves
 * (see isInitialized).
 */
public class ApplicationDelegate {

    private static ApplicationDelegate instance;

    private static Context sContext;

    private static Activity sTopActivity;

    private boolean internalSdkInitialized;

    private ApplicationDelegate() {
    }

    public static synchronized ApplicationDelegate getInstance() {
        if (instance == null) {
            instance = new ApplicationDelegate();
        }
        return instance;
    }

    /** Keeps the application context; the chat client calls this when it is initialized. */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    /** Runs once per process, before the first SDK screen. */
    public void initInternalSDK() {
        if (internalSdkInitialized) {
            return;
        }
        internalSdkInitialized = true;
    }

    public static Context getContext() {
        return sContext;
    }

    public static ContentResolver getContentResolver() {
        return sContext.getContentResolver();
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return sContext.getString(resId, formatArgs);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(sContext, resId);
    }

    public static int getDimen(int resId) {
        return sContext.getResources().getDimensionPixelSize(resId);
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void setTopActivity(Activity activity) {
        sTopActivity = activity;
    }

    /** A folder in the cache for files being recorded or prepared; made on first use. */
    public static String getTempFolder() {
        File folder = new File(sContext.getCacheDir(), "temp");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /** The chat service's https domain as set up by the chat client. */
    public String getDomainUrl() {
        String domain = ChatClientDelegateImpl.getInstance().getHttpsDomain();
        return domain != null ? domain : "";
    }
}
