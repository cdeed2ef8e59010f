/*
 * Connects one page's image view to the server through MxBinderSdk requests and the page's own
 * download calls. initialize sets the page, and onViewCreate then sets up the view and fetches the
 * elements. onViewDestroy and cleanup clear the shared fields, and each async callback checks the
 * view first, so a reply that arrives after the view is gone is dropped. Both downloads report
 * through the same DownloadListener, so the original image also arrives through showBackground.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * ImagePagePresenter over MxBinderSdk: the page's background and original image are downloaded
 * with progress, its elements are the items of the page's "elements" list, and the annotation
 * view's new and deleted elements become CREATE_ITEM and DELETE_ITEM of that list.
 */
public class ImagePagePresenterImpl implements ImagePagePresenter, AnnotationView.ModelCallback {
    private static final String TAG = "ImagePagePresenterImpl";
    /**
     * Taken from SdkFactory once per presenter.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderPage page;
    private ImagePageView view;
    private Context context;

    @Override
    public void initialize(BinderPage page) {
        // Must be called before onViewCreate. With no page, the view is kept but nothing is shown
        // or loaded.
        this.page = page;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onViewCreate(ImagePageView view) {
        this.view = view;
        if (page == null) {
            return;
        }
        // A whiteboard gets a drawn background instead of a downloaded one, which is why
        // downloadBackgroundPath skips it.
        if (page.isWhiteBoard()) {
            view.showWhiteBoardBackground();
        }
        view.showPlayButton(page.isPlayable());
        loadElements();
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void cleanup() {
        // Unlike onViewDestroy, this also drops the page, so the download calls return early until
        // initialize is called again.
        view = null;
        page = null;
    }

    private void loadElements() {
        // Each call uses a fresh random request id; the page's object id and page id select the
        // list to read.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(page.getObjectId());
        request.setItemId(page.getId());
        request.addDataItem("property", "elements");
        // Captured now so the reply does not read page, which cleanup may have set to null in the
        // meantime.
        final String objectId = page.getObjectId();
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A request still in progress or one that failed shows nothing here, not even an
                // error.
                if (view == null || !response.isRequestDone() || !response.isRequestSuccess()) {
                    return;
                }
                List<BinderPageElement> elements = new ArrayList<>();
                List<JsonResponseData> list = response.getDatas().datasWithKey("elements");
                // A missing list gives an empty list, so the view is told the page has no
                // elements. Each element carries only its id and the page's object id.
                for (int i = 0; list != null && i < list.size(); i++) {
                    BinderPageElement element = new BinderPageElement();
                    element.setId(list.get(i).stringValueWithKey("id"));
                    element.setObjectId(objectId);
                    elements.add(element);
                }
                view.showElements(elements);
            }
        });
    }

    @Override
    public void downloadBackgroundPath() {
        if (page == null || page.isWhiteBoard()) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // Progress and the result reach the view through DownloadListener.
        page.downloadBackgroundPath(new DownloadListener());
    }

    @Override
    public void downloadOriginalPath() {
        if (page == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        page.downloadOriginalImage(new DownloadListener());
    }

    @Override
    public void createElement(final String localId, int type, String svgTag) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("svg_tag", svgTag);
        properties.put("svg_tag_type", type);
        // The creation time is in milliseconds since the epoch.
        properties.put("created_time", System.currentTimeMillis());
        JsonRequest request = new JsonRequest("CREATE_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(page.getObjectId());
        request.setItemId(page.getId());
        // Adds to the page's "elements" list, the same list loadElements reads.
        request.addDataItem("list", "elements");
        request.addDataItem("properties", properties);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (view == null || !response.isRequestDone()) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    // The view drew the element under localId; idMap swaps in the id the server
                    // gave it.
                    view.idMap(localId, response.getDatas().stringValueWithKey("id"));
                } else {
                    showError();
                }
            }
        });
    }

    @Override
    public void deleteElement(String elementId) {
        JsonRequest request = new JsonRequest("DELETE_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(page.getObjectId());
        // Here the item id is the element, not the page.
        request.setItemId(elementId);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Success needs no action; only a finished failure is reported.
                if (view != null && response.isRequestDone() && !response.isRequestSuccess()) {
                    showError();
                }
            }
        });
    }

    private void showError() {
        // Needs a non-null view, which each caller checks. It picks the network message when the
        // view reports no network.
        if (view.isNetworkAvailable()) {
            view.showGenericError();
        } else {
            view.showNetworkError();
        }
    }

    private class DownloadListener implements EntityBase.OnDownloadListener {
        @Override
        public void onComplete(String requestId, String filePath) {
            if (view != null) {
                view.hideProgress();
                view.showBackground(filePath);
            }
        }

        @Override
        public void onProgressUpdate(String requestId, long completedBytes, long totalBytes) {
            if (view != null) {
                // Byte counts are narrowed to int for the view.
                view.setProgress((int) completedBytes, (int) totalBytes);
            }
        }

        @Override
        public void onError(String requestId, int errorCode, String errorMsg) {
            // Logged even when no view is left to show the error.
            Log.e(TAG, "download failed: {} {}", errorCode, errorMsg);
            if (view != null) {
                view.hideProgress();
                showError();
            }
        }
    }
}
