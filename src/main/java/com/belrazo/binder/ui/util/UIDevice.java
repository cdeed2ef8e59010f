/*
 * Static helpers for the UI layer: dp and pixel conversion, screen size, density and orientation
 * queries, soft keyboard control, toasts, connectivity and package checks, and screen navigation.
 * Screens open as an MXStackActivity subclass. The launch intent carries the primary fragment's
 * class name and arguments under the "primary_fragment_clazz" and "primary_fragment_args" extras.
 * Fragments are then pushed onto or popped from that activity, and it is finished again through
 * the destroyAdaptiveUI overloads. Two static fields hold shared state: the exitOnBackPressed
 * flag, and the last single toast, which showSingleLongToast and cancelSingleLongToast both act
 * on.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.util.CoreDeviceUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BBCodePreviewFragment;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class UIDevice {
    private final static String TAG = UIDevice.class.getSimpleName();

    /**
     * Process-wide flag, true until setExitOnBackPressed changes it; this class only stores it and
     * hands it back through isExitOnBackPressed.
     */
    private static boolean exitOnBackPressed = true;

    public final static String EXTRA_ADAPTIVE_CLOSE_ACTIVITY = "@close_parent_activity";

    /**
     * Last toast created by showSingleLongToast, kept so the next call or cancelSingleLongToast
     * can cancel it; null until the first call.
     */
    private static Toast singleToast = null;

    //Coachmark
    public static final String PREF_CONVERSATION_COACHMARK_SHOWN = "pref_conversatiion_coachmark_shown";
    public static final String PREF_LIVEMEET_COACHMARK_SHOWN = "pref_livemeet_coachmark_shown";
    public static final String PREF_TIMELINE_COACHMARK_SHOWN = "pref_timeline_coachmark_shown";

    /**
     * CoreDeviceUtil.playVideo reports success as a boolean; on false, the user gets a short toast
     * with the "Failed" string instead of silence.
     */
    private static void playVideoOrShowFailure(Context context, String path) {
        boolean ok = CoreDeviceUtil.playVideo(context, path);
        if (!ok) {
            showToastMessage(context, context.getString(R.string.Failed));
        }
    }

    /**
     * Only affects the toast from showSingleLongToast; the reference is not cleared afterwards, so
     * a later call cancels the same toast again.
     */
    public static void cancelSingleLongToast() {
        if (singleToast != null) {
            singleToast.cancel();
        }
    }

    /**
     * Closes the UI that hosts a fragment. On tablets the host is a StackFragment among the
     * fragment's ancestors; on phones it is the MXStackActivity that owns the fragment. A null
     * fragment, or a fragment with no parent on a tablet, is a no-op.
     */
    public static void destroyAdaptiveUI(Context context, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (AndroidUtils.isTablet(context)) {
            Fragment parentFragment = fragment.getParentFragment();
            if (parentFragment == null) {
                return;
            }

            // Looks at most one level further up, for a fragment nested in a container fragment
            // inside the StackFragment; deeper nesting is not found and nothing is dismissed.
            if (!(parentFragment instanceof StackFragment)) {
                parentFragment = parentFragment.getParentFragment();
            }

            // dismissAllowingStateLoss lets the dismissal go ahead even if the host's state has
            // already been saved.
            if (parentFragment instanceof StackFragment) {
                ((StackFragment) parentFragment).dismissAllowingStateLoss();
            }
        } else {
            Activity activity = fragment.getActivity();
            if (activity instanceof MXStackActivity) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes only MXStackActivity instances; any other activity is left running.
     */
    public static void destroyAdaptiveUI(Activity activity) {
        if (isStackActivity(activity)) {
            activity.finish();
            if (AndroidUtils.isTablet(activity)) {
                // Zero animations drop the close transition on tablets; this call must follow
                // finish() to apply to that transition.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public static void destroyAdaptiveUI(Activity activity, int resultCode, Intent resultData) {
        if (isStackActivity(activity)) {
            // The result is set before finish() so the caller receives it when this activity
            // closes.
            activity.setResult(resultCode, resultData);
            activity.finish();
            if (AndroidUtils.isTablet(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Same as the three-argument destroyAdaptiveUI, but without the tablet animation override, so
     * the default close transition always plays.
     */
    public static void destroyAdaptiveUIForResult(Activity activity, int resultCode, Intent resultData) {
        if (isStackActivity(activity)) {
            activity.setResult(resultCode, resultData);
            activity.finish();
        }
    }

    public static void exitFloating() {
        Log.i(TAG, "exitFloating");
        // Hands the floating meeting view back to full screen through the shared
        // MeetFloatingViewMgr instance.
        MeetFloatingViewMgr.getInstance().switchToFullScreen();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns the versionName of this app's own package, or "" when the package manager cannot
     * find it.
     */
    public static String getLocalVersion(Context ctx) {
        String versionName;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (NameNotFoundException e) {
            return "";
        }
        System.out.println("verCode0===verName" + versionName);
        return versionName;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is missing or there is no active network; callers
        // must check before use.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * Converts a Configuration orientation into the matching ActivityInfo screen orientation
     * constant; any other value, such as undefined, becomes SCREEN_ORIENTATION_UNSPECIFIED.
     */
    public static int getCurrentOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static float getDensity(Context context) {
        // A null context falls back to 1.0, the baseline scale, so callers multiplying by it get
        // unscaled values.
        if (context == null) {
            return 1.0f;
        }
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Starts from the full display size. For an Activity it narrows this to the window's visible
     * frame, which leaves out the system bars and any area hidden by the soft keyboard.
     */
    public static Size getScreenClientSize(Context context) {
        Size size = getScreenSize(context);
        if (context instanceof Activity) {
            Rect frame = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

            // A frame of zero height carries no layout information, so the display size is kept.
            if (frame.height() != 0) {
                size.height = frame.height();
                size.width = frame.width();
            }
        }
        return size;
    }

    /**
     * Returns dots per inch, such as 160 or 320, not the scale factor; a null context gives 0,
     * which matches none of the density checks below.
     */
    public static int getScreenDensity(Context context) {
        if (context == null) {
            return 0;
        }
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    public static Size getScreenSize(Context context) {
        // A fresh Size is built on every call, so callers such as getScreenClientSize can change
        // its fields freely.
        Size size = new Size();
        size.width = context.getResources().getDisplayMetrics().widthPixels;
        size.height = context.getResources().getDisplayMetrics().heightPixels;

        return size;
    }

    public static int getScreenWidthInDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float density = getScreenDensity(context);
        // Divides pixels by the scale densityDpi / 160. For example, 1080 px at 420 dpi is 1080 /
        // 2.625 = 411.4, truncated to 411 dp.
        int sw = (int) (screenWidth / (density / DisplayMetrics.DENSITY_DEFAULT));
        return sw;
    }

    /**
     * Phones always get the minimum pane width from resources. Wider devices get a third of the
     * width once that third beats the minimum: with a minimum of 300 px, 1200 px gives 400, while
     * 800 px gives 300.
     */
    public static int getSlidingOrLeftPaneWidth(Context context) {
        Resources res = context.getResources();
        int minWidth = (int) res.getDimension(R.dimen.left_sliding_or_pane_min_width);

        if (AndroidUtils.isPhone(context)) {
            return minWidth;
        }

        int[] widthAndHeight = AndroidUtils.getWidthAndHeight(context);
        if (widthAndHeight[0] > (3 * minWidth)) {
            return (widthAndHeight[0]/3);
        }
        return minWidth;
    }

    /**
     * The cast is unchecked. Asking for the wrong type fails with ClassCastException where the
     * caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(Context context, String name) {
        return (T)context.getSystemService(name);
    }

    /**
     * Uses the top of the visible display frame as the status bar height, so the value only holds
     * once the decor view is laid out.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Hides the keyboard using the window token of the given view. Does nothing if either argument
     * is null.
     */
    public static void hideSoftKeyboard(final Context context, final View rootView) {
        if (context == null) {
            return;
        }

        if (rootView == null) {
            return;
        }

        if (rootView.getWindowToken() == null) {
            // The view is not attached yet, so hide through the top activity's window instead
            View view = ApplicationDelegate.getTopActivity() == null ? null : ApplicationDelegate.getTopActivity().getWindow().getDecorView().getRootView();
            if (view != null) {
                // The top activity's decor view is used only after a 50 ms post, and its window
                // token is read inside the runnable, at run time. If there is no top activity,
                // nothing is hidden.
                view.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }, 50);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * Uses the focused view's window token; with nothing focused the call does nothing.
     * HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * True for the IME Done action, or for the key-down of a hardware Enter. The matching key-up
     * returns false, so one Enter press counts once.
     */
    public static boolean isActionDone(int actionId, KeyEvent event) {
        return (actionId == EditorInfo.IME_ACTION_DONE) ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
    }

    /**
     * Same rule as isActionDone, but for the IME Send action.
     */
    public static boolean isActionSend(int actionId, KeyEvent event) {
        return (actionId == EditorInfo.IME_ACTION_SEND) ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
    }

    /**
     * Checks only whether some network reports CONNECTED, not whether the internet is reachable. A
     * missing service or a null list gives false.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    /**
     * Download support needs both an enabled downloads provider and mounted external storage. Any
     * of the three disabled states fails the first check; default and enabled pass on to the
     * storage check.
     */
    public static boolean isDownloadManagerEnabled(Context context) {
        // First, check if the download manager app is enabled
        int enabled = context.getPackageManager().getApplicationEnabledSetting(
                "com.android.providers.downloads");
        if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            return false;
        }

        // Then check if media is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExitOnBackPressed() {
        return exitOnBackPressed;
    }

    /**
     * Accepts 201 to 240 dpi inclusive, so 213 (which isTvDpi also matches) and 240 both count as
     * hdpi here, while 200 does not.
     */
    public static boolean isHdpi(Context context) {
        if (context == null) {
            return false;
        }
        int density = getScreenDensity(context);
        return (density > 200) && (density <= 240);
    }

    /**
     * Null-safe. resolveActivity returns null when no installed activity can handle the intent,
     * which turns into false here.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return intent != null && context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Matches case-insensitively on the manufacturer containing "amazon", or else on the model
     * containing "kfapwi".
     */
    public static boolean isKindle(){
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if(manufacturer.toLowerCase().indexOf("amazon") != -1) {
            return true;
        } else if(model.toLowerCase().indexOf("kfapwi") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact match on 120 dpi; in-between densities such as 140 match none of the exact checks.
     */
    public static boolean isLdpi(Context context) {
        return getScreenDensity(context) == METRIC_DPI_LOW;
    }

    /**
     * Exact match on 160 dpi.
     */
    public static boolean isMdpi(Context context) {
        return getScreenDensity(context) == METRIC_DPI_MEDIUM;
    }

    /**
     * Looks only at permissions requested in the app manifest, not at whether they are granted.
     * The match is exact and case-sensitive, and a lookup failure is logged and treated as not
     * declared.
     */
    public static boolean isPermissionDeclared(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                if (packageInfo != null) {
                    String[] permissions = packageInfo.requestedPermissions;
                    if (permissions != null) {
                        int count = permissions.length;
                        for (int j = 0; j < count; j++) {
                            if (permissions[j].equals(permission)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports the keyguard state, not the display power: true while inKeyguardRestrictedInputMode
     * says input is restricted by the lock screen.
     */
    public static final boolean isScreenOff(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Compares the decor view's height with the visible frame's bottom. For example, with a height
     * of 2000 and a bottom of 1100, integer math gives 2000 * 2 / 3 = 1333, which is more than
     * 1100, so the keyboard counts as showing.
     */
    public static boolean isSoftShowing(Activity activity) {
        //获取当屏幕内容的高度
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        //获取View可见区域的bottom
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        //若不可视区域高度大于1/3屏幕高度，则键盘显示
        if (screenHeight * 2 / 3 > rect.bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact match on 320 dpi (METRIC_DPI_HIGH); a 360 dpi screen is not matched.
     */
    public static boolean isXhdpi(Context context) {
        return getScreenDensity(context) == METRIC_DPI_HIGH;
    }

    /**
     * Gates every stack operation in this class. For other activities, push, pop, showRootView and
     * the destroy helpers do nothing, and isTopView returns false.
     */
    private static boolean isStackActivity(Activity activity) {
        return activity instanceof MXStackActivity;
    }

    /**
     * Asks the stack activity whether a fragment of the given class is on top; any non-stack
     * activity gives false.
     */
    public static boolean isTopView(Activity activity, Class<? extends Fragment> clazz) {
        if (isStackActivity(activity)) {
            MXStackActivity stackAct = (MXStackActivity)activity;
            return stackAct.isTopView(clazz);
        }

        return false;
    }

    /**
     * Exact match on 213 dpi; a null context gives false without a lookup.
     */
    public static boolean isTvDpi(Context context) {
        if (context == null) {
            return false;
        }
        return getScreenDensity(context) == METRIC_DPI_TV;
    }

    public static void openURL(Context context, URL url) {
        if (context == null || url == null) {
            return;
        }

        // ImagePathUtil decides the conversion; a null Uri ends the call with no intent sent.
        Uri uri = ImagePathUtil.toUri(url);
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this work from a non-Activity context. A missing viewer is logged instead
        // of thrown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same explicit PlayerActivity intent as startPlayerActivity. setFlags replaces any
     * earlier flags with NEW_TASK alone.
     */
    public static void playAudio(Context context, Uri uri) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    public static void playVideo(Context context, String path) {
        // The ".mov" check ignores case. For such files playback starts only from the alert's
        // onCancelled callback, so nothing plays until the warning is dismissed.
        if(path.toLowerCase().endsWith(".mov")) {
            //Show a alert for mov file playing warning
            MXAlertDialog.showAlert(context, context.getString(R.string.Mov_file_play_warning), new MXAlertDialog.OnAlertDialogListener() {
                @Override
                public void onCancelled() {
                    playVideoOrShowFailure(context, path);
                }
            });

        } else {
            playVideoOrShowFailure(context, path);
        }
    }

    /**
     * Opens the player directly: no .mov warning and no failure toast, unlike the String path
     * overload.
     */
    public static void playVideo(Context context, Uri uri) {
        startPlayerActivity(context, uri);
    }

    private static void startPlayerActivity(Context context, Uri uri) {
        // The component comes from the application context and the package is set to the caller's
        // package. The "extension" extra is explicitly null, and the custom VIEW action plus the
        // default category are added.
        Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String)null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    public static void popFragment(Activity activity) {
        if (isStackActivity(activity)) {
            MXStackActivity stackAct = (MXStackActivity) activity;
            // Non-stack activities are ignored, so popping from them does nothing.
            stackAct.pop();
        }
    }

    /**
     * Same as the five-argument overload, with a null fragment tag.
     */
    public static void pushFragment(Activity activity, Class<? extends Fragment> clazz, Bundle args, boolean addToStack) {
        pushFragment(activity, clazz, args, addToStack, null);
    }

    /**
     * Same as the five-argument overload, with a null fragment tag.
     */
    public static void pushFragment(Activity activity, Fragment fragment, Bundle args, boolean addToStack) {
        pushFragment(activity, fragment, args, addToStack, null);
    }

    /**
     * Sends plain text through the system chooser with the "Share" title. NEW_TASK goes on the
     * chooser itself so a non-Activity context can start it, and the share intent is marked to be
     * cleared when the task is reset.
     */
    public static void shareText(Context context, String subject, String text) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.Share));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Every showAdaptiveUI overload ends in the seven-argument version, with null fragment, args
     * or action, fullScreen false and flags 0 filled in where not given.
     */
    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz) {
        showAdaptiveUI(context, clazz, null);
    }

    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, Class<? extends Fragment> fragmentClazz, Bundle args) {
        showAdaptiveUI(context, clazz, fragmentClazz.getName(), args);
    }

    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, Bundle args) {
        showAdaptiveUI(context, clazz, (String)null, args);
    }

    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args) {
        showAdaptiveUI(context, clazz, fragmentClazz, args, false);
    }

    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args, boolean fullScreen) {
        showAdaptiveUI(context, clazz, fragmentClazz, args, null, fullScreen, 0);
    }

    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args, String action) {
        showAdaptiveUI(context, clazz, fragmentClazz, args, action, false, 0);
    }

    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args, String action, boolean fullScreen) {
        showAdaptiveUI(context, clazz, fragmentClazz, args, action, fullScreen, 0);
    }

    /**
     * The fragment class and args extras are added only when present. NEW_TASK is added when the
     * context is the Application, and any non-zero flags are ORed on top.
     */
    public static void showAdaptiveUI(Context context, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args, String action, boolean fullScreen, int flags) {
        Intent intent = new Intent(context, clazz);
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (flags != 0) {
            intent.addFlags(flags);
        }

        context.startActivity(intent);
    }

    /**
     * Delegates with a null action.
     */
    public static void showAdaptiveUIForResult(Activity parent, int requestCode, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args) {
        showAdaptiveUIForResult(parent, requestCode, clazz, fragmentClazz, args, null);
    }

    /**
     * A null parent returns without launching. The result comes back to the parent activity's
     * onActivityResult under requestCode.
     */
    public static void showAdaptiveUIForResult(Activity parent, int requestCode, Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args, String action) {
        if (parent == null) {
            return;
        }

        Intent intent = new Intent(parent, clazz);
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }

        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Delegates with a null action.
     */
    public static void showAdaptiveUIForResult(Context context, Fragment fragment, int requestCode,
                                               Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args) {
        showAdaptiveUIForResult(context, fragment, requestCode, clazz, fragmentClazz, args, null);
    }

    /**
     * The context only builds the intent; the launch goes through the fragment, so the fragment's
     * onActivityResult gets the result under requestCode.
     */
    public static void showAdaptiveUIForResult(Context context, Fragment fragment, int requestCode,
                                               Class<? extends MXStackActivity> clazz, String fragmentClazz, Bundle args, String action) {
        Intent intent = new Intent(context, clazz);
        if (!TextUtils.isEmpty(fragmentClazz)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazz);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * With inBackground true the toast always shows; otherwise it shows only while Foreground
     * reports the app in the foreground, and is dropped silently when not.
     */
    public static void showLongToast(Context context, int resId, boolean inBackground) {
        if (inBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }
    }

    public static void showLongToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Same foreground rule as the resource-id overload.
     */
    public static void showLongToast(Context context, CharSequence msg, boolean inBackground) {
        if (inBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showRootView(Activity activity) {
        // Non-stack activities are left unchanged.
        if (isStackActivity(activity)) {
            MXStackActivity stackAct = (MXStackActivity) activity;
            stackAct.showRootView();
        }
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same foreground rule as showLongToast with the flag.
     */
    public static void showShortToast(Context context, int resId, boolean inBackground) {
        if (inBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShortToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same foreground rule as showLongToast with the flag.
     */
    public static void showShortToast(Context context, CharSequence msg, boolean inBackground) {
        if (inBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The previous single toast is cancelled first, so repeated calls replace the message on
     * screen instead of queueing long toasts one after another.
     */
    public static void showSingleLongToast(Context context, int resId) {
        if (singleToast != null) {
            singleToast.cancel();
        }

        singleToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        singleToast.show();
    }

    /**
     * Asks for the keyboard with SHOW_IMPLICIT for the given field; a null context or field is a
     * no-op.
     */
    public static void showSoftKeyboard(Context context, EditText inputEditText) {
        if (context == null) {
            return;
        }

        if (inputEditText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftKeyboardDelayed(final EditText inputEditText, final Context context, long delayed) {
        if (context == null) {
            return;
        }

        if (inputEditText == null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The request runs after the given delay in milliseconds.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delayed);
    }

    /**
     * Uses the telephony feature as the test for SMS support; a null context or package manager
     * gives false.
     */
    public static boolean supportSMS(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void setExitOnBackPressed(boolean enable) {
        exitOnBackPressed = enable;
    }

    /**
     * Shows a short toast whatever the foreground state.
     */
    public static void showToastMessage(Context context, String msg) {
        showShortToast(context, msg);
    }

    /**
     * Short toast placed in the screen centre with no offset, instead of the default position.
     */
    public static void showToastMessageCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Same as the String overload, but with the text from a resource id.
     */
    public static void showToastMessageCenter(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A link tag takes priority over an image tag. A malformed link leaves url null, which openURL
     * ignores, so the tap does nothing. Without either tag the tap is also ignored.
     */
    public static void tapOnBBCodeImage(Context context, ImageView view) {
        String link = (String) view.getTag(R.id.tag_img_link);
        if (!TextUtils.isEmpty(link)) {
            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            openURL(context, url);
            return;
        }

        String imgUrl = (String) view.getTag(R.id.tag_img_url);
        if (!TextUtils.isEmpty(imgUrl)) {
            Bundle args = new Bundle();
            // The preview fragment receives the image address under the "img_url" argument key and
            // opens in a plain MXStackActivity.
            args.putString("img_url", imgUrl);

            showAdaptiveUI(context, MXStackActivity.class, BBCodePreviewFragment.class, args);
            return;
        }

    }

    public static void pushFragment(Activity activity, Class<? extends Fragment> clazz, Bundle args, boolean addToStack, String tag) {
        // The fragment is built with no arguments; the other overload then sets args through
        // setArguments before the push.
        pushFragment(activity, Fragment.instantiate(activity, clazz.getName(), null), args, addToStack, tag);
    }

    public static void pushFragment(Activity activity, Fragment fragment, Bundle args, boolean addToStack, String tag) {
        if (activity == null) {
            return;
        }

        if (fragment == null) {
            return;
        }

        // Arguments are set before the push, and even when the activity is not a stack activity,
        // in which case the fragment is built but never shown.
        fragment.setArguments(args);
        if (isStackActivity(activity)) {
            MXStackActivity stackAct = (MXStackActivity) activity;
            stackAct.push(fragment, tag);
        }
    }

    /**
     * Like the tagged push, but passes explicit enter and exit animation resources to the stack
     * activity.
     */
    public static void pushFragment(Activity activity, Fragment fragment, Bundle args, int enterAnim, int exitAnim, String tag) {
        if (activity == null) {
            return;
        }

        if (fragment == null) {
            return;
        }

        fragment.setArguments(args);
        if (isStackActivity(activity)) {
            MXStackActivity stackAct = (MXStackActivity) activity;
            stackAct.push(fragment, enterAnim, exitAnim, tag);
        }
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest dp the same way as dip2px: 100 px at density 3.0 gives 33.33 + 0.5
        // = 33.83, so 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static boolean isScreenLandscape(Context context) {
        // Reads only the current configuration, so a square or undefined orientation gives false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Shows an alert with the call-failure string; its cancel callback does nothing, so dismissing
     * it has no further effect.
     */
    public static void showCallFailedAlert(Context context) {
        MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Please_try_again_later), new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Density values compared exactly by the is*dpi checks; METRIC_DPI_HIGH holds 320, the value
     * isXhdpi tests.
     */
    private static final int METRIC_DPI_LOW = 120;
    private static final int METRIC_DPI_MEDIUM = 160;
    private static final int METRIC_DPI_TV = 213;
    private static final int METRIC_DPI_HIGH = 320;
}
