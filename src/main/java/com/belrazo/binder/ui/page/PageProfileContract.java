package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/** A page or file on screen, kept up to date with the activities of its flow. */
public interface PageProfileContract {

    interface View {
        void notifyActivitiesCreated(List<BinderFeed> feeds);

        void notifyActivitiesDeleted(List<BinderFeed> feeds);

        void notifyActivitiesUpdated(List<BinderFeed> feeds);
    }

    interface Presenter {
        void initialize(EntityBase entity);

        void onViewCreate(View view);

        void onViewDestroy();

        void cleanup();
    }
}
