package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

/** Opens SDK screens for binder objects. */
public class Navigator {
    private static final String TAG = "Navigator";

    /**
     * Opens the page or file a flow is about in a stack activity. A flow without such a base
     * object has nothing to open here.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, boolean fullScreen) {
        EntityBase base = flow.getBaseObject();
        if (!(base instanceof BinderPage) && !(base instanceof BinderFile)) {
            Log.w(TAG, "navigateToFlow(), flow {} has no page or file to open", flow.getId());
            return;
        }
        Bundle args = PageFragment.newInstance(base, 0).getArguments();
        UIDevice.showAdaptiveUI(context, MXStackActivity.class, PageFragment.class.getName(), args, fullScreen);
    }
}
