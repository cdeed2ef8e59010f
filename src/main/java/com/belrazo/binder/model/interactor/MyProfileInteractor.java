package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.Me;

import java.util.List;

/**
 * The signed-in user: profile, org and tags.
 */
public interface MyProfileInteractor extends Interactor {

    Me getCurrentUser();

    String getOrgId();

    boolean isOrgMember();

    List<MxTag> getTags();

    void createUserTag(String key, String value, Callback<Void> callback);

    void updateUserTag(MxTag tag, String value, Callback<Void> callback);

    /**
     * The local path of a resource of an integration app, by its URL.
     */
    void readAppResource(String url, Callback<String> callback);

    interface OnMyProfileCallback {
        void onProfileUpdated();

        void onTagUpdated(MxTag tag);

        void onMeetRoomUpdated(BinderObject binder);

        void onOrgUpToDate();

        void onUserUpgrading();

        void onUserUpgradeCompleted();

        void onUserOrgUpdated();

        void onEmailVerified();
    }
}
