/*
 * Base activity that hosts a stack of fragments in the layout_stack container and sets up the
 * window from feature flags when created. The push variants add fragments as back-stack
 * transactions, and attachConfiguration reads the top fragment to set the action bar and bottom
 * bar, choosing the root or non-root variant by back-stack depth. mIsPaused controls pop and
 * showDialog: while paused, a pop is deferred through mIsPop and dialogs wait in mDialogQueue, and
 * onResume replays both. The base context is wrapped by MXContextWrapper after the locale is
 * applied, and the activity registers itself as the top activity on resume.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.utils.ColorUtils;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Global;

import java.util.Iterator;
import java.util.HashMap;

public abstract class MXActivity extends AppCompatActivity
        implements MvpView, AlertDialogFragment.OnClickListener {
    public static final String EXTRA_TITLE_RES_ID = "titleResId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_HIDE_NEGIATIVE = "negativeHidden";
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";
    public static final String EXTRA_RAW_DATA = "data";

    /**
     * IDs are offsets from the base, so ALERT_DLG_ID is 100, ALERT_ACTION_DLG_ID is 101 and
     * INPUT_DLG_ID is 102.
     */
    public static final int FRAMEWORK_DLG_BASE = 100;
    public static final int ALERT_DLG_ID = FRAMEWORK_DLG_BASE;
    public static final int ALERT_ACTION_DLG_ID = FRAMEWORK_DLG_BASE + 1;
    public static final int INPUT_DLG_ID = FRAMEWORK_DLG_BASE + 2;

    public static final int RUNNING = 1000;
    public static final int PAUSED = 1001;
    public static final int DESTROYED = 1002;
    private static final String TAG = "MXActivity";

    /**
     * Set by pop() while paused; onResume then pops the back stack once and resets it, however
     * many pops were requested.
     */
    protected boolean mIsPop;
    /**
     * True from onPause until onResume; pop and showDialog defer their work while it is set.
     */
    protected boolean mIsPaused;

    protected ViewStub mViewStub;
    protected ActionBarView mActionBar;
    /**
     * Dialogs requested while paused, keyed by tag, so a second request with the same tag replaces
     * the first and only the last one is shown on resume.
     */
    private HashMap<String, DialogFragment> mDialogQueue = new HashMap<>();


    protected View mRootView;

    protected final PermissionHelper<MXActivity> mPermissionHelper = PermissionHelper.newInstance(this);

    static {
        // Runs once when the class is loaded, before any activity instance exists, so the SDK is
        // set up ahead of the first onCreate.
        ApplicationDelegate.getInstance().initInternalSDK();

    }

    /**
     * A null fragment or one that is not a factory leaves the bottom bar untouched, as does a null
     * configuration.
     */
    private void applyBottomBarConfiguration(Fragment fragment) {
        if (fragment instanceof SimpleBottomBarConfigurationFactory) {
            // apply bar properties
            boolean isRootView = isRootView();
            SimpleBottomBarConfiguration config = ((SimpleBottomBarConfigurationFactory) fragment).getBottomBarConfiguration(isRootView);
            if (config != null) {
                config.configure(mViewStub);
            }
        }

    }

    /**
     * A null fragment or one that is not a configuration factory hides the bar, but a factory that
     * returns a null configuration leaves its visibility as it was.
     */
    private void applyBarConfiguration(Fragment fragment) {

        if (mActionBar != null && fragment instanceof View.OnClickListener) {
            mActionBar.setOnClickListener((View.OnClickListener) fragment);
        }

        if (fragment instanceof SimpleBarConfigurationFactory) {
            // apply bar properties
            boolean isRootView = isRootView();
            SimpleBarConfiguration config = ((SimpleBarConfigurationFactory) fragment).getBarConfiguration(isRootView);
            if (config != null && mActionBar != null) {
                mActionBar.setActionBarConfiguration(config);
                mActionBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mActionBar != null)
                mActionBar.setVisibility(View.GONE);
        }

    }

    protected void attachConfiguration() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_stack);

        applyBarConfiguration(fragment);
        applyBottomBarConfiguration(fragment);
    }

    /**
     * Zero or one back-stack entry counts as root, so the first pushed fragment is treated as the
     * root view.
     */
    public boolean isRootView() {
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    public boolean isTopView(Class<? extends Fragment> clazz) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_stack);
        return fragment != null && clazz.isInstance(fragment);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Only the permission rationale dialog, matched by its tag, is forwarded to the permission
        // helper; other positive clicks do nothing here.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onClickNeutral(AlertDialogFragment dialog) {

    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning early skips the rest of setup, but a subclass's onCreate keeps running after
        // super returns, so it may need to check isFinishing().
        if (!ApplicationDelegate.isInitialized() && !isFinishing()) {
            finish();
            return;
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf))
            Global.Init(MXActivity.this);

        // FLAG_SECURE blocks screenshots and screen recording of this window when the flag turns
        // screenshots off.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
            //prevent screenshot
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }


        // Removed again in onDestroy; it forwards every back-stack change to
        // onSystemBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);


        // Phones are locked to portrait unless a subclass overrides isAutoRotate to return true.
        if (AndroidUtils.isPhone(this) && !isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        int SDK_INT = Build.VERSION.SDK_INT;
        if (isNeedSetStatusBarColor()) {
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect;
            // the color is the branding color darkened by a 0.15 factor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorUtils.darker(OrgBranding.getInstance().getBrandingColor(), 0.15f));
        }

        //use a black navigation bar in dark mode on Android 10+
        if (SDK_INT >= 29 && AndroidUtils.isDarkMode(this)) {
            this.getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    protected Fragment findFragmentById(int id) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(tag);
    }

    /**
     * Subclasses return false to keep the default status bar color.
     */
    protected boolean isNeedSetStatusBarColor() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtils.unbindDrawables(mRootView);
        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        // The reference is cleared only if it still points at this instance, so a newer activity
        // that already resumed keeps its registration.
        if (ApplicationDelegate.getTopActivity() == this) {
            ApplicationDelegate.setTopActivity(null);
        }
        MXProgressHUD.destory(this);
    }

    protected boolean isAutoRotate() {
        return false;
    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume so pop and showDialog calls from this point act at once
        // instead of being queued.
        mIsPaused = false;
        super.onResume();
        // Each queued dialog is shown with its saved tag and the queue is then emptied; HashMap
        // order is unspecified, so several queued dialogs may appear in any order.
        Iterator<String> iter = mDialogQueue.keySet().iterator();
        while (iter.hasNext()) {
            String tag = iter.next();
            DialogFragment dialog = mDialogQueue.get(tag);
            dialog.show(getSupportFragmentManager(), tag);
        }
        mDialogQueue.clear();
        if (mIsPop) {
            mIsPop = false;
            getSupportFragmentManager().popBackStack();
        }
        ApplicationDelegate.setTopActivity(this);
    }

    /**
     * Fragment transactions after the state is saved make FragmentManager throw, so a pop while
     * paused is only recorded and run on resume.
     */
    public void pop() {
        if (!mIsPaused) {
            mIsPop = false;
            getSupportFragmentManager().popBackStack();
        } else {
            mIsPop = true;
        }
    }

    public void push(Class<? extends Fragment> clazz) {
        push(clazz, null);
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}", tag, mIsPaused);
        if (mIsPaused) {
            mDialogQueue.put(tag, dialogFragment);
        } else {
            dialogFragment.show(super.getSupportFragmentManager(), tag);
        }
    }

    public void push(Class<? extends Fragment> clazz, Bundle bundle) {
        // The fragment is built through its no-argument constructor with the bundle as its
        // arguments; a null bundle leaves it without arguments.
        Fragment f = Fragment.instantiate(this, clazz.getName(), bundle);
        push(f);
    }

    public void push(Fragment f) {
        push(f, null);
    }

    /**
     * The name serves both as the fragment tag and as the back-stack entry name, and may be null.
     */
    public void push(Fragment f, String name) {
        addFragment(f, name, R.id.layout_stack);
    }

    /**
     * A null fragment is ignored; every add goes onto the back stack, so pop returns to the
     * previous fragment and isRootView counts it.
     */
    private void addFragment(Fragment f, String name, int viewId) {
        if (f == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(viewId, f, name);
        ft.setTransition(0);
        ft.addToBackStack(name);
        ft.commit();
    }

    public void push(Fragment f, int enterAni, int exitAni, String name) {
        addFragment(f, enterAni, exitAni, name, R.id.layout_stack);
    }

    /**
     * Fragments pushed into other containers still add back-stack entries, so they also affect
     * isRootView and pop.
     */
    public void push(Class<? extends Fragment> clazz, int viewId) {
        push(clazz, null, viewId);
    }

    public void push(Class<? extends Fragment> clazz, Bundle bundle, int viewId) {
        Fragment f = Fragment.instantiate(this, clazz.getName(), bundle);
        push(f, viewId);
    }

    public void push(Fragment f, int viewId) {
        addFragment(f, null, viewId);
    }

    private void addFragment(Fragment f, int enterAni, int exitAni, String name, int viewId) {
        if (f == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // enterAni plays when the fragment is added and exitAni when it is popped; the two zero
        // slots leave the fragment underneath unanimated.
        ft.setCustomAnimations(enterAni, 0, 0, exitAni);
        ft.add(viewId, f, name);
        ft.addToBackStack(name);
        ft.commit();
    }

    @Override
    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(this);
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    protected void onSystemBackStackChanged() {
    }

    /**
     * Field initializers run at construction, so this listener is already set when onCreate
     * registers it.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            onSystemBackStackChanged();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, then wrapped so inflated views get MXResources and the
        // MXInflaterFactory.
        super.attachBaseContext(MXContextWrapper.wrap(LocaleManager.setLocale(newBase), this));
    }

    public interface IBackPressedListener {
        boolean onBack();
    }

    public interface IBackStackChangedListener {
        void onBackStackChanged();
    }

    public interface IMenuPressedListener {
        boolean onMenu();
    }
}
