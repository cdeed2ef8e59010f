/*
 * Holds the display state of one meeting participant's video tile, built from a session roster
 * entry and then kept current by its setters. updateWith copies every field from another roster.
 * updateRoleInfo refreshes only host and presenter. Two comparisons are offered. equals is a loose
 * match on participant id, used to ask whether two objects mean the same person. trueEquals is a
 * near field-by-field match, used to skip redundant view updates.
 */
package com.belrazo.binder.ui.meet.video;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.VideoTrack;

public class MXVideoRoster {
    /**
     * Only the broadcasting flag, name, roles, self flag and id come from the session roster.
     * activeUser, videoBlocked and videoDimension keep these defaults until their setters are
     * called.
     */
    private boolean videoStarted = false;
    private String rosterId = null;
    private String name = null;
    private boolean host = false;
    private boolean presenter = false;
    private boolean myRoster = false;
    private boolean activeUser = false;
    private boolean videoBlocked = false;

    private VideoTrack.VideoDimension videoDimension = null;

    public MXVideoRoster(SessionRoster roster) {
        videoStarted = roster.isVideoBroadcasting();
        name = roster.getName();
        host = roster.isHost();
        presenter = roster.isPresenter();
        myRoster = roster.isMyself();
        rosterId = roster.getParticipantId();
    }

    /**
     * Overloads rather than overrides equals, so it only runs when the static type is
     * MXVideoRoster. It matches when this id ends with the other id: "p-42" matches "42", but "42"
     * does not match "p-42". Null on either side gives false.
     */
    public boolean equals(MXVideoRoster roster) {
        if (roster == null)
            return false;

        String ownId = getRosterId();
        String otherId = roster.getRosterId();

        if (ownId == null || otherId == null)
            return false;

        return ownId.endsWith(otherId);
    }

    @Override
    public String toString() {
        return getName() + ":" + getRosterId() + " videoStart=" + isVideoStarted() + " isBlocked=" + videoBlocked + " isPresenter=" + isPresenter();
    }

    /**
     * Returns true only if id, name, video dimension and the started, blocked, active, host and
     * presenter flags all match. Null id or name must be null on both sides. Two dimensions are
     * compared by width and height, not identity. myRoster is not compared.
     */
    public boolean trueEquals(MXVideoRoster roster) {
        if (roster == null)
            return false;

        if (rosterId == null) {
            if (roster.getRosterId() != null)
                return false;
        } else if (!rosterId.equals(roster.getRosterId()))
            return false;

        if (name == null) {
            if (roster.getName() != null)
                return false;
        } else if (!name.equals(roster.getName()))
            return false;

        VideoTrack.VideoDimension otherDimension = roster.getVideoDimension();
        if (videoDimension != null && otherDimension != null) {
            if (videoDimension.width != otherDimension.width || videoDimension.height != otherDimension.height) {
                return false;
            }
        } else if (videoDimension != null || otherDimension != null)
            return false;

        if (videoStarted != roster.isVideoStarted() ||
                videoBlocked != roster.isVideoBlocked() ||
                activeUser != roster.isActiveUser() ||
                host != roster.isHost() ||
                presenter != roster.isPresenter())
            return false;

        return true;
    }

    /**
     * Refreshes only the role flags from a session roster and leaves video state untouched.
     */
    public void updateRoleInfo(SessionRoster roster) {
        host = roster.isHost();
        presenter = roster.isPresenter();
    }

    /**
     * Copies all nine fields, so afterwards trueEquals against the source is true. The argument
     * must be non-null.
     */
    public void updateWith(MXVideoRoster roster) {
        videoStarted = roster.isVideoStarted();
        name = roster.getName();
        host = roster.isHost();
        presenter = roster.isPresenter();
        myRoster = roster.isMyRoster();
        rosterId = roster.getRosterId();
        activeUser = roster.isActiveUser();
        videoBlocked = roster.isVideoBlocked();
        videoDimension = roster.getVideoDimension();
    }

    public String getName() {
        return name;
    }

    public String getRosterId() {
        return rosterId;
    }

    public VideoTrack.VideoDimension getVideoDimension() {
        return videoDimension;
    }

    public boolean isActiveUser() {
        return activeUser;
    }

    public boolean isHost() {
        return host;
    }

    public boolean isMyRoster() {
        return myRoster;
    }

    public boolean isPresenter() {
        return presenter;
    }

    public boolean isVideoBlocked() {
        return videoBlocked;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    public void setActiveUser(boolean activeUser) {
        this.activeUser = activeUser;
    }

    public void setVideoBlocked(boolean videoBlocked) {
        this.videoBlocked = videoBlocked;
    }

    public void setVideoDimension(VideoTrack.VideoDimension videoDimension) {
        this.videoDimension = videoDimension;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

}
