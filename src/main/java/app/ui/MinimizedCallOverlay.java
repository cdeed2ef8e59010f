package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.PermissionManager;

import app.engine.EngineManager;

/**
 * The small floating view that shows the current VoIP call (party and state) over other apps
 * while the call screen is not in front. Tapping it opens the call screen again. It is drawn only
 * when the app may draw overlays.
 */
public class MinimizedCallOverlay {

    private Call call;
    private TextView view;

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
        refresh();
    }

    /**
     * Adds the view for the current call, once.
     */
    public void show() {
        if (call == null || view != null || !PermissionManager.getInstance().canDrawOverlays()) {
            return;
        }
        final Context context = EvrizoApplication.getInstance();
        view = new TextView(context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (call != null) {
                    context.startActivity(CallManager.getInstance().createCallIntent("com.evrizo.mobile.android.voipcall", call.getUniqueId()));
                }
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager().addView(view, params);
        refresh();
    }

    /**
     * Shows the call's present party and state on the view.
     */
    public void refresh() {
        if (view != null && call != null) {
            EngineManager appCore = EvrizoApplication.getInstance().getAppCore();
            view.setText(appCore.getCallerName(call) + "\n" + appCore.getCallStateText(call));
        }
    }

    public void reset() {
        call = null;
    }

    public void removeViews() {
        if (view != null) {
            windowManager().removeView(view);
            view = null;
        }
    }

    private WindowManager windowManager() {
        return (WindowManager) EvrizoApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }
}
