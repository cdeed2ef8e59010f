/*
 * Wraps one group binder as a subscription app. Name, cover, times and subscription flags come
 * straight from the binder. Read state is kept separately in a user tag owned by the profile
 * interactor. hasUnreadArticles() compares the binder's last feed time with the stored read time,
 * and markAsRead() writes that feed time back. Equality goes by binder reference or binder id, so
 * two wrappers built for the same binder match.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

public class SubscriptionApp {

    private static final String logTag = SubscriptionApp.class.getSimpleName();

    /**
     * Stores the last-read time as a user tag keyed "subscription_" plus the binder id, with a
     * decimal string as its value.
     */
    private static class ReadStateTracker {
        private final MyProfileInteractor interactor;
        private final String tagKey;

        ReadStateTracker(MyProfileInteractor myProfile, String binderId) {
            interactor = myProfile;
            tagKey = buildTagKey(binderId);
        }

        /**
         * Scans all user tags on each call and returns the first one whose key matches, or null if
         * none does.
         */
        private MxTag findTag() {
            MxTag retVal = null;
            for (MxTag tag : interactor.getTags()) {
                if (tagKey.equals(tag.getKey())) {
                    retVal = tag;
                    break;
                }
            }
            return retVal;
        }

        /**
         * Returns 0 when the tag is missing or its value does not parse, so any feed with a
         * positive time counts as unread.
         */
        long getLastReadTime() {
            MxTag tag = findTag();
            long retVal = 0;
            if (tag != null) {
                try {
                    retVal = Long.valueOf(tag.getValue());
                } catch (Exception e) {
                    Log.w(logTag, "Illegal last read time: " + tag.getKey());
                    e.printStackTrace();
                }
            }
            return retVal;
        }

        /**
         * Creates the tag on the first write and updates the existing tag after that, so repeated
         * writes do not create duplicate tags.
         */
        void setLastReadTime(long timestamp) {
            MxTag tag = findTag();
            if (tag == null) {
                interactor.createUserTag(tagKey, String.valueOf(timestamp), null);
            } else {
                interactor.updateUserTag(tag, String.valueOf(timestamp), null);
            }
        }

        private static String buildTagKey(String binderId) {
            return "subscription_" + binderId;
        }
    }

    public interface DownloadCallback {
        void onSuccess();

        void onFailure(int errorCode);

        void onProgress(long current, long total);
    }

    /**
     * Filled from the binder on the first getId() call and reused after that.
     */
    private String cachedId = null;
    private final GroupBinder binder;
    private final ReadStateTracker readTracker;

    SubscriptionApp(GroupBinder binder, MyProfileInteractor profileInteractor) {
        this.binder = binder;
        readTracker = new ReadStateTracker(profileInteractor, binder.getBinderId());
    }

    /**
     * A null callback passes a null listener to the binder, so the download starts with no one
     * told of the result.
     */
    public void downloadCover(final DownloadCallback callback) {
        Log.d(logTag, "downloadCover({})...", getId());
        EntityBase.OnDownloadListener listener = null;
        if (callback != null) {
            listener = new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String id, String path) {
                    Log.d(logTag, "downloadCover({}) complete, path={}, getCover()={}",
                            getId(), path, getCoverPath());
                    callback.onSuccess();
                }

                @Override
                public void onError(String id, int errorCode, String msg) {
                    Log.d(logTag, "downloadCover({}) failed", getId());
                    callback.onFailure(errorCode);
                }

                @Override
                public void onProgressUpdate(String id, long current, long total) {
                    callback.onProgress(current, total);
                }
            };
        }
        binder.downloadCover(listener);
    }

    /**
     * Two wrappers match if they hold the same binder object or if their binder ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean retVal = false;
        if (o == null) {
            //do nothing
        } else if (this == o) {
            retVal = true;
        } else if (o instanceof SubscriptionApp) {
            SubscriptionApp that = (SubscriptionApp) o;
            retVal = this.binder == that.binder || getId().equals(that.getId());
        }
        return retVal;
    }

    public String getId() {
        if (cachedId == null) {
            cachedId = binder.getBinderId();
        }
        return cachedId;
    }

    public SubscriptionArticle getLastArticle() {
        BinderFeed feed = binder.getLastFeed();
        // Builds a new wrapper on each call, or returns null when the binder has no feed yet.
        return feed == null ? null : new SubscriptionArticle(feed);
    }

    /**
     * Example: a stored read time of 1500 and a last feed updated at 1600 gives true. With no feed
     * at all, the answer is false.
     */
    public boolean hasUnreadArticles() {
        boolean retVal = false;
        BinderFeed latestFeed = binder.getLastFeed();
        if (latestFeed != null) {
            retVal = latestFeed.getUpdatedTime() > readTracker.getLastReadTime();
        }
        return retVal;
    }

    /**
     * Stores the feed's updated time, not the current clock, so a newer feed makes
     * hasUnreadArticles() true again.
     */
    public void markAsRead() {
        BinderFeed latestFeed = binder.getLastFeed();
        if (latestFeed == null) {
            Log.d(logTag, "Unable to mark as read: no feed found");
        } else {
            readTracker.setLastReadTime(latestFeed.getUpdatedTime());
        }
    }

    GroupBinder getBinder() {
        return binder;
    }

    public String getCoverPath() {
        return binder.getCoverPath();
    }

    public long getCreatedTime() {
        return binder.getCreatedTime();
    }

    public long getLastUpdateTime() {
        return binder.getLastUpdatedTime();
    }

    public String getName() {
        return binder.getName();
    }

    public long getUpdatedTime() {
        return binder.getUpdatedTime();
    }

    public boolean hasCover() {
        return binder.hasCover();
    }

    @Override
    public int hashCode() {
        return binder.hashCode();
    }

    public boolean isFreeSubscription() {
        return binder.isFreeSubscription();
    }

    public boolean isSubscribed() {
        return binder.isSubscribed();
    }

    @Override
    public String toString() {
        return SubscriptionApp.class.getSimpleName() + "{id=" + getId() + "}";
    }
}
