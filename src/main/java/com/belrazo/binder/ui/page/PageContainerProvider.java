package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;

/**
 * Which PageContainer shows a page of a given type: web pages (type 20) a web view, every other
 * page (images, whiteboards, documents rendered to images) the image container with its annotations.
 */
public final class PageContainerProvider {
    public static final int PAGE_TYPE_WEB = 20;

    public interface PageContainerFactory {
        PageContainer create(Context context, int pageType);
    }

    private static final PageContainerFactory DEFAULT_FACTORY = new PageContainerFactory() {
        @Override
        public PageContainer create(Context context, int pageType) {
            if (pageType == PAGE_TYPE_WEB) {
                return new WebPageContainer(context);
            }
            return new ImagePageContainer(context);
        }
    };

    private PageContainerProvider() {
    }

    public static PageContainerFactory getPageContainerFactory() {
        return DEFAULT_FACTORY;
    }
}
