/*
 * Carries the people and groups to invite as lists of emails, user ids, team ids, unique ids and
 * Facebook ids, plus a map from org id to a list of strings. It lets this set travel between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and the framework rebuilds an instance through CREATOR.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invitee VO
 */
public class InviteesVO implements Parcelable {
    public static String KEY = "InviteesVO";

    private List<String> emails;

    private List<String> userIds;

    private List<String> teamIds;

    private List<String> uniqueIds;

    private List<String> facebookIds;

    private Map<String, List<String>> orgIds;

    /**
     * The no-arg constructor leaves every field null until the setters fill them.
     */
    public InviteesVO() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: five string lists, then the map. The Parcel constructor
        // reads them back in the same order, so any new field must go at the same position in both
        // methods.
        dest.writeStringList(emails);
        dest.writeStringList(userIds);
        dest.writeStringList(teamIds);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(facebookIds);
        dest.writeMap(orgIds);
    }

    public InviteesVO(Parcel in) {
        // readStringList fills an existing list rather than returning a new one, so each list must
        // exist first. On a freshly built object every field is null here, so each of these checks
        // creates its collection.
        if (emails == null) {
            emails = new ArrayList<>();
        }
        if (userIds == null) {
            userIds = new ArrayList<>();
        }
        if (teamIds == null) {
            teamIds = new ArrayList<>();
        }
        if (uniqueIds == null) {
            uniqueIds = new ArrayList<>();
        }
        if (facebookIds == null) {
            facebookIds = new ArrayList<>();
        }
        if (orgIds == null) {
            orgIds = new HashMap<>();
        }
        in.readStringList(emails);
        in.readStringList(userIds);
        in.readStringList(teamIds);
        in.readStringList(uniqueIds);
        in.readStringList(facebookIds);
        // Unlike the lists, the map is replaced by whatever readHashMap returns, so the empty
        // HashMap created above does not survive.
        orgIds = in.readHashMap(HashMap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getFacebookIds() {
        return facebookIds;
    }

    public Map<String, List<String>> getOrgIds() {
        return orgIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public void setFacebookIds(List<String> facebookIds) {
        this.facebookIds = facebookIds;
    }

    public void setOrgIds(Map<String, List<String>> orgIds) {
        this.orgIds = orgIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    @Override
    public String toString() {
        // Prints the five lists; orgIds is not included.
        final StringBuilder sb = new StringBuilder("InviteesVO{");
        sb.append("mEmails=").append(emails);
        sb.append(", mUserIds=").append(userIds);
        sb.append(", mTeamIds=").append(teamIds);
        sb.append(", mUniqueIds=").append(uniqueIds);
        sb.append(", mFacebookIds=").append(facebookIds);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the Parcel constructor,
     * and newArray returns an array of nulls of the requested length.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public InviteesVO createFromParcel(Parcel source) {
            return new InviteesVO(source);
        }

        @Override
        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }

    };

}
