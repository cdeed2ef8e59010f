package com.belrazo.binder.model.entity;

import java.util.UUID;

/**
 * UserObject with fixed values: the overridden getters return constructor arguments or constants
 * instead of reading the SDK, and downloadPicture reports completion at once with a null path.
 */
public class MockUserObject extends UserObject {
    private final String orgId;
    private final String firstName;
    private final String email;

    public MockUserObject(String team, String firstName) {
        this(team, firstName, "");
    }

    public MockUserObject(String team, String firstName, String email) {
        this(team, firstName, email, "", "");
    }

    public MockUserObject(String team, String firstName, String email, String firstLetter, String jobtitle) {
        orgId = team;
        this.firstName = firstName;
        this.email = email;
    }

    @Override
    public String getJobTitle() {
        return "";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        // The first name doubles as the unique id, so two mocks with the same first name share it.
        return firstName;
    }

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getPicture() {
        return null;
    }

    public void downloadPicture(OnDownloadListener listener) {
        // Calls onComplete synchronously on the caller's thread with a fresh random request id and
        // a null file path; a null listener is skipped.
        if (listener != null) {
            listener.onComplete(UUID.randomUUID().toString(), null);
        }
    }


}
