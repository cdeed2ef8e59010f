package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.PdfViewFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.PagerFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

/** Opens SDK screens for binder objects. */
public class Navigator {
    private static final String TAG = "Navigator";

    /**
     * Opens the page or file a flow is about in its pager in a stack activity; with the native PDF viewer on, a
     * PDF file opens in it. A flow without such a base object has nothing to open here.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, boolean fullScreen) {
        EntityBase base = flow.getBaseObject();
        if (!(base instanceof BinderPage) && !(base instanceof BinderFile)) {
            Log.w(TAG, "navigateToFlow(), flow {} has no page or file to open", flow.getId());
            return;
        }
        if (base instanceof BinderFile && "pdf".equalsIgnoreCase(((BinderFile) base).getExtension())
                && ((BinderFile) base).getOriginalResource() != null && Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf)) {
            navigateToPdf(context, (BinderFile) base, fullScreen);
            return;
        }
        Bundle args = PageFragment.newInstance(base, 0).getArguments();
        UIDevice.showAdaptiveUI(context, MXStackActivity.class, PagerFragment.class.getName(), args, fullScreen);
    }

    /** The PDF file opens in PdfViewFragment once its original is downloaded. */
    private static void navigateToPdf(final Context context, final BinderFile file, final boolean fullScreen) {
        file.getOriginalResource().download(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String requestId, String filePath) {
                Bundle args = new Bundle();
                args.putString(PdfViewFragment.ARG_PDF_NAME, file.getName());
                args.putString(PdfViewFragment.ARG_PDF_PATH, filePath);
                UIDevice.showAdaptiveUI(context, MXStackActivity.class, PdfViewFragment.class.getName(), args, fullScreen);
            }

            @Override
            public void onProgressUpdate(String requestId, long completedBytes, long totalBytes) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMsg) {
                Log.e(TAG, "navigateToPdf(), file {} not downloaded: {} {}", file.getId(), errorCode, errorMsg);
            }
        });
    }
}
