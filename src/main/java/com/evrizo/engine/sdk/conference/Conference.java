/*
 * Declares the editable view of a conference that ConferenceFactory hands out and ConferenceImpl
 * implements. Meet id, dial-in numbers, pin code and the web-meet flag have only getters. Timezone
 * and both timeouts have only setters.
 */
package com.evrizo.engine.sdk.conference;

import java.util.Date;
import java.util.List;

/**
 * A scheduled conference of the user.
 */
public interface Conference {
    String getId();

    void setId(String id);

    String getMeetId();

    String getName();

    void setName(String name);

    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);

    void setTimezone(String timezone);

    List<String> getDialInNumbers();

    String getPincode();

    String getBinderId();

    void setBinderId(String binderId);

    Frequency getFrequency();

    void setFrequency(Frequency frequency);

    void setReminderTimeout(long reminderTimeout);

    void setSMSTimeout(long smsTimeout);

    boolean getWebMeetAllowed();

    Participant getOrganizer();

    /**
     * The live list: adding to it adds a participant.
     */
    List<Participant> getParticipants();
}
