/*
 * Exposes a user's profile fields as typed reads of this entity's properties, each looked up again
 * on every call rather than cached. Names, contact numbers and organisation come back as strings,
 * type codes as ints and status markers as booleans.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.util.CoreStringUtil;

/**
 * A user as seen from an object (a binder member, a roster, the signed-in user...). Every getter
 * reads a property of this item on each call.
 */
public class UserObject extends EntityBase {

    public UserObject() {
        super();
    }

    /**
     * Binds the user to the object it is seen from and to its own id within that object.
     */
    public UserObject(String objectId, String id) {
        super(objectId, id);
    }

    public String getFirstName() {
        return super.getProperty("first_name");
    }

    public String getLastName() {
        return super.getProperty("last_name");
    }

    public String getEmail() {
        return super.getProperty("email");
    }

    /**
     * First and last name; else the "name" property; else the email.
     */
    public String getName() {
        // The raw "name" property is passed last, after the email, matching the fallback order
        // CoreStringUtil applies.
        return CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(), super.getProperty("name"));
    }

    public String getOrgId() {
        return super.getProperty("org_id");
    }

    public String getOrgName() {
        return super.getProperty("org_name");
    }

    /**
     * The job title is stored under the "title" key, not "job_title".
     */
    public String getJobTitle() {
        return super.getProperty("title");
    }

    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    public String getUserId() {
        return super.getProperty("user_id");
    }

    public String getPicture() {
        return super.getProperty("picture");
    }

    public String getPhoneNum() {
        return super.getProperty("phone_number");
    }

    public String getWorkPhoneNum() {
        return super.getProperty("work_phone_number");
    }

    public String getExtPhoneNum() {
        return super.getProperty("ext_phone_number");
    }

    public String getInitials() {
        return super.getProperty("initials");
    }

    /**
     * Returns the raw integer code as stored; no mapping to named types happens here.
     */
    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public int getLoginType() {
        return super.getPropertyIntValue("login_type");
    }

    /**
     * True when this entry is the signed-in user.
     */
    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    public boolean isOnline() {
        // The online flag is kept under the single word "isonline".
        return super.getPropertyBoolValue("isonline");
    }

    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }
}
