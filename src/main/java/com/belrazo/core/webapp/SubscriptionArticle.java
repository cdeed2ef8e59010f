/*
 * Wraps one binder feed as an article and reads its title, id and timestamp from the feed.
 * Identity is the string binder id plus "-" plus feed sequence, so two wrappers built for the same
 * feed entry are equal and hash alike.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;

public class SubscriptionArticle {
    private BinderFeed feed;

    SubscriptionArticle(BinderFeed feed) {
        this.feed = feed;
    }

    @Override
    public boolean equals(Object o) {
        boolean retVal = false;
        if (o == null) {
            //do nothing
        } else if (this == o) {
            retVal = true;
        } else if (o instanceof SubscriptionArticle) {
            retVal = getId().equals(((SubscriptionArticle) o).getId());
        }
        return retVal;
    }

    /**
     * Returns null for every other feed type, or when the feed has no first page.
     */
    public final String getTitle() {
        String retVal = null;
        int feedType = feed.getType();
        // only these feed types take their title from the first page
        if (feedType == 200
                || feedType == 270
                || feedType == 240) {
            BinderPage firstPage = feed.getFirstPage();
            if (firstPage != null) {
                retVal = firstPage.getName();
            }
        }
        return retVal;
    }

    /**
     * Example: binder "b1" with sequence 7 gives "b1-7".
     */
    public final String getId() {
        return feed.getBinderId() + "-" + feed.getSequence();
    }

    public long getTimestamp() {
        return feed.getTimestamp();
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return SubscriptionArticle.class.getSimpleName() + "{id=" + getId() + "}";
    }
}
