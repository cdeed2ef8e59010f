/*
 * Wraps an optional Event for display in a list. The constructor copies the title, meet id and
 * end-of-series date from the Event. Callers set the start date, end date and recurrence text
 * afterwards. Most other values are read from the Event on demand, with null, false or NONE when
 * there is no Event. equals compares both the copied and the read-through values so an adapter can
 * tell whether an item changed, and it treats any item starting within ten minutes, or already
 * started, as changed. Parceling writes seven fields in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.evrizo.mobile.android.ui.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.EventParticipant;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class EventView implements Parcelable {

  private String title;

  /**
   * startDate and endDate are set only through setters. eventEndDate is parsed from the Event's
   * end date string in the constructor.
   */
  private Date startDate, endDate, eventEndDate;

  private String belrazoMeetId;

  private Event event;

  /**
   * Set by callers and compared in equals; it is not derived from the Event here.
   */
  private String formattedRecurrenceText;

  /**
   * Leaves event null, so isEvent() is false and every read-through getter returns its default.
   */
  public EventView() {
  }

  public boolean isRecurrence() {
    return event != null && event.getRecurringType() != RecurringType.NONE;
  }

  public boolean isWebMeetAllowed() {
    return event!=null ? event.getWebmeetAllowed() : false;
  }

  public String getDialInNumbers() {
    return event!=null ? event.getDialInNumbers() : null;
  }

  @Override
  public boolean equals(Object o) {
    // There is no same-instance shortcut, so comparing a view with itself still runs every check
    // below.
    if (o == null || getClass() != o.getClass()) return false;
    EventView eventView = (EventView) o;
    if(isEvent() != eventView.isEvent()) return false;
    if(!TextUtils.equals(getTitle(), eventView.getTitle())) return false;

    if(!TextUtils.equals(getEventId(), eventView.getEventId())) return false;

    if(!TextUtils.equals(getOrganiser(), eventView.getOrganiser())) return false;

    if(!TextUtils.equals(getPinCode(), eventView.getPinCode())) return false;

    if(!TextUtils.equals(getOrganiserId(), eventView.getOrganiserId())) return false;

    // An event inside its join window never matches, so each refresh rebinds it and shows Join.
    if(getStartDate() == null || eventView.getStartDate() == null || !getStartDate().equals(eventView.getStartDate()) || getStartDate().getTime() - 10 * 60 * 1000 <= System.currentTimeMillis()) return false;

    // As with the start date, a null on either side counts as a mismatch, so a view without an end
    // date never equals anything, not even itself.
    if(getEndDate() == null || eventView.getEndDate() == null || !getEndDate().equals(eventView.getEndDate())) return false;

    if(isRecurrence() != eventView.isRecurrence()) return false;

    if(isWebMeetAllowed() != eventView.isWebMeetAllowed()) return false;

    if(!TextUtils.equals(getDialInNumbers(), eventView.getDialInNumbers())) return false;

    if(getRecurringType() != eventView.getRecurringType()) return false;

    // If either participant list is null, both must be the same reference (that is, both null).
    // Otherwise only the sizes are compared, so a renamed participant in a list of the same length
    // still matches.
    if(getEventParticipants() == null || eventView.getEventParticipants() == null ? getEventParticipants() != eventView.getEventParticipants() : getEventParticipants().size() != eventView.getEventParticipants().size()) return false;

    if(!TextUtils.equals(getBelrazoBinderId(), eventView.getBelrazoBinderId())) return false;

    if(!TextUtils.equals(getBelrazoMeetId(), eventView.getBelrazoMeetId())) return false;

    // Objects.equals lets two null end-of-series dates match, unlike the start and end dates
    // above.
    if(!Objects.equals(getEventEndDate(), eventView.getEventEndDate())) return false;

    if(!TextUtils.equals(getNotes(), eventView.getNotes())) return false;

    if(!TextUtils.equals(getFormattedRecurrenceText(), eventView.getFormattedRecurrenceText())) return false;

    return true;
  }

  public String getEventId() {
    // Converted with String.valueOf so TextUtils.equals can compare ids.
    return event!=null ? String.valueOf(event.getId()) : null;
  }

  public List<EventParticipant> getEventParticipants() {
    return event!=null ? event.getEventParticipants() : null;
  }

  /**
   * Splits the dial-in list on commas and rejoins it with newlines, without a trailing newline:
   * "111,222" becomes "111\n222". Spaces after the commas are kept. It needs an Event whose
   * dial-in numbers are non-null.
   */
  public String formatDialInNumbers(){
    // One dial-in number per line
    String[] numberSplit = getDialInNumbers().split(",");
    int position = 0;
    String numberSplitFormatted = "";
    for(String s : numberSplit){
      position++;
      numberSplitFormatted += s;
      if(position < numberSplit.length){
        numberSplitFormatted += "\n";
      }
    }
    return numberSplitFormatted;
  }

  /**
   * Puts one participant per line and adds the last name after a space only when it is non-empty.
   * For example, "Ann Lee" plus "Bob" with an empty last name gives "Ann Lee\nBob". It needs an
   * Event with a participant list.
   */
  public String formatParticipants(){
    int position = 0;
    String participantsSplitFormatted = "";
    for (EventParticipant participant : getEventParticipants()) {
      position++;
      participantsSplitFormatted += participant.getFirstName() + (TextUtils.isEmpty(participant.getLastName()) ? "" : " " + participant.getLastName());
      if(position < getEventParticipants().size()){
        participantsSplitFormatted += "\n";
      }
    }
    return participantsSplitFormatted;
  }

  /**
   * Maps recurrence types to entries of the recurrence string array: daily is index 1, weekly 2,
   * every monthly variant 4 and every yearly variant 5. NONE uses a separate string, and any other
   * type yields an empty string.
   */
  public String getRecurrenceText(){
    String [] listOfRecurrences = EvrizoApplication.getInstance()
        .getResources()
        .getStringArray(R.array.enhance_meeting_recurrance);
    switch(getRecurringType()){
      case MONTHLY:
      case MONTHLY_ABSOLUTE:
      case MONTHLY_RELATIVE:
        return listOfRecurrences[4];
      case YEARLY:
      case YEARLY_ABSOLUTE:
      case YEARLY_RELATIVE:
        return listOfRecurrences[5];
      case WEEKLY:
        return listOfRecurrences[2];
      case DAILY:
        return listOfRecurrences[1];
      case NONE:
        EvrizoApplication.getInstance().getString(R.string.none);
        return EvrizoApplication.getInstance().getString(R.string.none);
      default:
        return "";
    }
  }

  /**
   * Shows the start date in the device's short date format, then the start and end times in
   * 24-hour or am/pm form according to the device setting. The end date itself is never shown, so
   * the result looks like "<date> 9:00 AM - 10:30 AM". Both startDate and endDate must be set.
   */
  public String formatDateRange(){
    String dateRangeFormatted = "";
    String startDateText;
    String timeFormat;
    {
      // Format date + start time
      startDateText = android.text.format.DateFormat.getDateFormat(EvrizoApplication.getInstance()).format(startDate);
      timeFormat = android.text.format.DateFormat.is24HourFormat(EvrizoApplication.getInstance()) ? "kk:mm" : "h:mm aa";
      dateRangeFormatted = startDateText + " " + android.text.format.DateFormat.format(timeFormat, startDate).toString();
    }
    {
      // Format end time
      dateRangeFormatted += " - " + android.text.format.DateFormat.format(timeFormat, endDate).toString();
    }
    return dateRangeFormatted;
  }

  public String getBelrazoBinderId() {
    return event!=null ? event.getBelrazoBinderId() : null;
  }

  public String getNotes() {
    return event!=null ? event.getNote() : null;
  }

  public String getOrganiser() {
    // When an Event is present, it must have a non-null organizer.
    return event!=null ? event.getOrganizer().getDisplayName() : null;
  }

  public String getOrganiserId() {
    return event!=null ? event.getOrganizer().getId() : null;
  }

  public String getPinCode() {
    return event!=null ? event.getPincode() : null;
  }

  public RecurringType getRecurringType() {
    return event!=null ? event.getRecurringType() : RecurringType.NONE;
  }

  /**
   * The Event must be non-null. The end-of-series date is parsed only when the Event's end date
   * string is non-empty; otherwise eventEndDate stays null.
   */
  public EventView(Event event) {
    this.event = event;
    this.title = event.getName();
    this.belrazoMeetId = event.getBelrazoMeetId();
    if(!TextUtils.isEmpty(event.getEndDate())){
      Calendar calendar = Calendar.getInstance();
      calendar.clear();
      calendar.setTime(DateFormatter.parseDate(event.getEndDate()));
      this.eventEndDate = calendar.getTime();
    }
  }

  public static final Parcelable.Creator<EventView> CREATOR = new Parcelable.Creator<EventView>() {
    @Override
    public EventView createFromParcel(Parcel source) {return new EventView(source);}

    @Override
    public EventView[] newArray(int size) {return new EventView[size];}
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue records each value's type along with it, so null fields survive. The order must
    // match the Parcel constructor's reads exactly.
    dest.writeValue(this.title);
    dest.writeValue(this.startDate);
    dest.writeValue(this.endDate);
    dest.writeValue(this.eventEndDate);
    dest.writeValue(this.belrazoMeetId);
    dest.writeValue(this.formattedRecurrenceText);
    dest.writeValue(this.event);
  }

  protected EventView(Parcel in) {
    // Reads in the order writeToParcel wrote; reordering either side shifts every later field.
    this.title = (String) in.readValue(String.class.getClassLoader());
    this.startDate = (Date) in.readValue(Date.class.getClassLoader());
    this.endDate = (Date) in.readValue(Date.class.getClassLoader());
    this.eventEndDate = (Date) in.readValue(Date.class.getClassLoader());
    this.belrazoMeetId = (String) in.readValue(String.class.getClassLoader());
    this.formattedRecurrenceText = (String) in.readValue(String.class.getClassLoader());
    this.event = (Event) in.readValue(Event.class.getClassLoader());
  }

  public boolean isEvent() {
    return event != null;
  }

  // Setters

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public void setFormattedRecurrenceText(String formattedRecurrenceText) {
    this.formattedRecurrenceText = formattedRecurrenceText;
  }

  public void setBelrazoMeetId(String belrazoMeetId) {
    this.belrazoMeetId = belrazoMeetId;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  // Formatted getters

  public String getFormattedEndDate() {
    return DateFormatter.formatDate(endDate, EvrizoApplication.getInstance());
  }

  public String getFormattedStartDate() {
    return DateFormatter.formatDate(startDate, EvrizoApplication.getInstance());
  }

  /**
   * Each end goes through DateFormatter in full, unlike formatDateRange, which shows the date once
   * followed only by times.
   */
  public String getFormattedDateRange() {
    String dateRangeStart = getFormattedStartDate();
    String dateRangeEnd= getFormattedEndDate();
    return dateRangeStart + " - " + dateRangeEnd;
  }

  // Basic getters

  public Date getEndDate() {
    return endDate;
  }

  public Date getEventEndDate() {
    return eventEndDate;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public int hashCode() {
    // Uses only title, start, end, meet id and event id, all of which equals also compares, so
    // views that are equal get equal hashes.
    return Objects.hash(title, startDate, endDate, belrazoMeetId, getEventId());
  }

  public Event getEvent() {
    return event;
  }

  public String getFormattedRecurrenceText() {
    return formattedRecurrenceText;
  }

  public String getBelrazoMeetId() {
    return belrazoMeetId;
  }

  public Date getStartDate() {
    return startDate;
  }

  @Override
  public String toString() {
    // Mixes the stored fields with values read from the Event, so with an Event present the
    // organizer must be set here too.
    return "EventView{" +
        "eventId='" + getEventId() + '\'' +
        ", title='" + title + '\'' +
        ", organiser='" + getOrganiser() + '\'' +
        ", pinCode='" + getPinCode() + '\'' +
        ", organiserId='" + getOrganiserId() + '\'' +
        ", startDate=" + startDate +
        ", endDate=" + endDate +
        ", isRecurrence=" + isRecurrence() +
        ", isEvent=" + isEvent() +
        ", webMeetAllowed=" + isWebMeetAllowed() +
        ", dialInNumbers='" + getDialInNumbers() + '\'' +
        ", recurringType=" + getRecurringType() +
        ", eventParticipants=" + getEventParticipants() +
        ", belrazoBinderId=" + getBelrazoBinderId() +
        ", belrazoMeetId=" + getBelrazoMeetId() +
        ", eventEndDate=" + eventEndDate +
        ", notes=" + getNotes() +
        ", formattedRecurrenceText=" + formattedRecurrenceText +
        '}';
  }
}
