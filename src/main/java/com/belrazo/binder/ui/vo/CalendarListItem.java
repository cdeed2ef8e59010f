package com.belrazo.binder.ui.vo;

import java.util.Date;

/**
 * One cell of a calendar grid. It is either a hidden placeholder or a visible day that has a date.
 */
public class CalendarListItem {

    private boolean hide;
    private boolean selected;    // used for represent the current selected day
    private Date date;           // used for represent the date itself
    private boolean meetExist;   // used for represent if the meet exists on current day

    /**
     * Placeholder cell: date stays null and meetExist stays false. Callers should check isHide
     * before using getDate.
     */
    public CalendarListItem(boolean hide) {
        this.hide = hide;
    }

    /**
     * Visible day cell. selected starts false until setSelected is called.
     */
    public CalendarListItem(Date date, boolean meetExist) {
        this.hide = false;
        this.date = date;
        this.meetExist = meetExist;
    }

    public Date getDate() {
        return date;
    }

    public boolean isHide() {
        return hide;
    }

    public boolean isMeetExist() {
        return meetExist;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMeetExist(boolean meetExist) {
        this.meetExist = meetExist;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
