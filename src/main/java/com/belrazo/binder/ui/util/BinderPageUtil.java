package com.belrazo.binder.ui.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Names, types and images of binder pages. Page types: 0 whiteboard, 20/60 web, 30/40/70 media
 * (isPlayable), 80 screen share, anything else an image.
 */
public class BinderPageUtil {

    /** The page's own name, else the name of the document it came from; may be empty. */
    public static String getPageName(BinderPage page) {
        String name = page.getName();
        if (TextUtils.isEmpty(name)) {
            name = page.getOriginalDocumentName();
        }
        return name;
    }

    /** The name a page of this type gets when it has none. */
    public static String getDefaultFileName(BinderPage page) {
        int type = page.getType();
        if (page.isWhiteBoard()) {
            return ApplicationDelegate.getString(R.string.Whiteboard);
        } else if (type == 20 || type == 60) {
            return ApplicationDelegate.getString(R.string.Web_Page);
        } else if (page.isPlayable()) {
            return ApplicationDelegate.getString(R.string.Media);
        } else if (page.isScreenShare()) {
            return ApplicationDelegate.getString(R.string.Screen_Share);
        }
        return ApplicationDelegate.getString(R.string.Image);
    }

    /** The type pages are sorted by among files. */
    public static String getSortFileType(BinderPage page) {
        int type = page.getType();
        if (page.isWhiteBoard()) {
            return "WHITEBOARD";
        } else if (type == 20 || type == 60) {
            return "WEB";
        } else if (page.isPlayable()) {
            return "MEDIA";
        } else if (page.isScreenShare()) {
            return "SCREEN_SHARE";
        }
        return "IMAGE";
    }

    /** Downloads the page's original image (e.g. an animated GIF) and shows it in the view. */
    public static void showOriginalResource(BinderPage page, final ImageView imageView) {
        page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String requestId, final String filePath) {
                if (TextUtils.isEmpty(filePath)) {
                    return;
                }
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(imageView).load(new File(filePath)).into(imageView);
                    }
                });
            }

            @Override
            public void onProgressUpdate(String requestId, long completedBytes, long totalBytes) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMsg) {
            }
        });
    }
}
