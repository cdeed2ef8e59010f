/*
 * Fragment that shows a read-only PDF with the Radaee viewer, taking the file path, display name
 * and password from its arguments. onCreate initialises the library, and onViewCreated opens the
 * document and passes the result code to handleOpenResult. That method either attaches the
 * document to the layout view and builds its controller, or shows a toast and finishes the
 * activity. onDestroy releases controller, view and document between the plugin callback's close
 * notifications. Of the layout listener methods, only the first rendered page leads to any action.
 */
package com.belrazo.binder.ui.app;

import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PdfViewFragment extends MXFragment implements PDFLayoutView.PDFLayoutListener, SimpleBarConfigurationFactory, View.OnClickListener {

    /**
     * The path is needed to open anything, the name only sets the action bar title, and the
     * password goes to Document.Open.
     */
    public final static String ARG_PDF_NAME = "PDFName";
    public final static String ARG_PDF_PATH = "PDFPath";
    public final static String ARG_PDF_PWD = "PDFPwd";

    private final static String TAG = PdfViewFragment.class.getSimpleName();

    /**
     * Created in onViewCreated and set back to null once closed, which tells onDestroy whether
     * anything is still open.
     */
    private Document document;
    private PDFLayoutView pdfView;
    private PDFViewController controller;

    /**
     * Makes onPDFPageRendered send didShowReader only once per fragment instance.
     */
    private boolean pageRendered;

    /**
     * These getters return null when there is no arguments bundle, and also when the key is
     * absent.
     */
    private String getPdfPath() {
        if (null == super.getArguments()) {
            return null;
        }

        return super.getArguments().getString(ARG_PDF_PATH);
    }
    private String getPdfName() {
        if (null == super.getArguments()) {
            return null;
        }

        return super.getArguments().getString(ARG_PDF_NAME);
    }

    private String getPdfPassword() {
        if (null == super.getArguments()) {
            return null;
        }

        return super.getArguments().getString(ARG_PDF_PWD);
    }

    /**
     * Result codes from Document.Open. 0 attaches the document to the view; -1, -2, -3, -10 and any
     * unlisted code show a message and finish the activity.
     */
    private void handleOpenResult(int result) {
        switch (result) {
            case 0: //success
                openDocument();
                break;
            case -2: //encrypted
                showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_encryption));
                break;
            case -1: //password missing or wrong
                showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_encryption));
                break;
            case -3: //invalid format
                showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_invalid_format));
                break;
            case -10:  //invalid path
                showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_invalid_path));
                break;
            default:
                showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_unknown));
                break;
        }
    }

    private void showErrorAndClose(String msg) {
        // Closing and clearing here means onDestroy sees null and skips PDFClose for a document
        // the view never opened.
        document.Close();
        document = null;

        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    private void openDocument() {
        // PDFOpen registers this fragment as the layout listener, which is why the onPDF and OnPDF
        // callbacks below exist.
        pdfView.PDFOpen(document, this);

        pdfView.setReadOnly(true);
        // The root must be a RelativeLayout, or this cast throws ClassCastException.
        controller = new PDFViewController((RelativeLayout) mRootView, pdfView);
    }

    @Override
    public void onClick(View v) {
        // A click on the view with id btn_right_text finishes the hosting activity, and onDestroy
        // then releases the document.
        if (v.getId() == R.id.btn_right_text) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated creates any Document, since onCreate comes first in the
        // fragment lifecycle.
        Global.Init(getContext());
    }

    @Override
    public void onDestroy() {
        // willCloseReader is sent before teardown and didCloseReader after super.onDestroy, so
        // plugin listeners see the whole teardown between them.
        RadaeePluginCallback.getInstance().willCloseReader();
        if (controller != null)
            controller.onDestroy();
        // The view is closed before the document it renders, and only while a document is still
        // held, which is after a successful open.
        if (document != null) {
            pdfView.PDFClose();
            document.Close();
            document = null;
        }
        Global.RemoveTmp();
        super.onDestroy();
        RadaeePluginCallback.getInstance().didCloseReader();
    }

    public void onPDFPageDisplayed(Canvas canvas, VPage vpage) {
    }

    public void onPDFPageRendered(int pageno) {
        if (!pageRendered) {
            RadaeePluginCallback.getInstance().didShowReader();
            pageRendered = true;
        }
    }

    public void onPDFCacheRendered(int pageno) {

    }

    public void OnPDFPageModified(int pageno) {

    }

    public void OnPDFPageChanged(int pageno) {

    }

    public void OnPDFBlankTapped() {

    }

    public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annotation) {

    }

    /**
     * Returning false reports the double tap as not handled.
     */
    public boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y) {
        return false;
    }

    public void OnPDFLongPressed(PDFLayout layout, float x, float y) {

    }

    public void OnPDFOpen3D(String cfg0) {

    }

    public void OnPDFOpenAttachment(String path) {

    }

    public void OnPDFOpenJS(String url) {

    }

    public void OnPDFOpenMovie(String cfg0) {

    }

    public void OnPDFOpenSound(int[] paras, String path) {

    }

    public void OnPDFOpenURI(String uri) {

    }

    public void OnPDFSelectEnd(String sel) {

    }

    public void OnPDFZoomEnd() {

    }

    public void OnPDFZoomStart() {

    }

    public void onPDFSearchFinished(boolean found) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_pdf_view, container, false);
        // The root is kept in the base class field because openDocument later wraps it in the
        // controller.
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pdfView = view.findViewById(com.radaee.viewlib.R.id.pdf_view);

        // This is sent before the path is checked, so it fires even when no document gets opened.
        RadaeePluginCallback.getInstance().willShowReader();
        String path = getPdfPath();
        // With an empty or missing path nothing is opened and no message is shown.
        if (!TextUtils.isEmpty(path)) {
            document = new Document();
            // The password is null when ARG_PDF_PWD is unset. The returned code picks the branch
            // in handleOpenResult: for example, -10 shows the invalid-path message and finishes
            // the activity.
            int ret = document.Open(path, getPdfPassword());
            Log.i(TAG, "onViewCreated: ret={}", ret);
            handleOpenResult(ret);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean fullscreenMode) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(@NonNull ActionBarView actionBarView) {
                // The title is replaced only when a name was supplied, while the right button
                // always shows the Close label.
                if (!TextUtils.isEmpty(getPdfName())) {
                    actionBarView.setTitle(getPdfName());
                }
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }
}
