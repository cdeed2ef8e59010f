/*
 * Tells DiffUtil how two recording lists line up. Items match by id and contents match by equals,
 * while two header items always match. For a changed recording it builds a Bundle holding only the
 * changed fields, under keys that RecordingViewHolder.applyChanges reads, plus both duration
 * values. A null list counts as empty, and an out-of-range position counts as a missing item.
 */
package app.recording;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;

import java.util.ArrayList;
import java.util.List;

public class RecordingsDiffCallback extends DiffUtil.Callback {
    private List<CallRecordingDTO> oldList;
    private List<CallRecordingDTO> newList;

    public RecordingsDiffCallback(List<CallRecordingDTO> oldList, List<CallRecordingDTO> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    /**
     * Strings are compared with TextUtils.equals, so two nulls count as equal. Each changed field
     * is stored under its own key with the new value. duration and recordiDuration are added
     * unconditionally, so the returned bundle is never empty.
     */
    private Bundle diffBundle(CallRecordingDTO oldRecording, CallRecordingDTO newRecording){
        Bundle diff = new Bundle();
        if (!TextUtils.equals(oldRecording.getCallId(), newRecording.getCallId())){
            diff.putString("callId", newRecording.getCallId());
        }
        if (!TextUtils.equals(oldRecording.getCalledNumber(), newRecording.getCalledNumber())){
            diff.putString("calledNumber", newRecording.getCalledNumber());
        }
        if (!TextUtils.equals(oldRecording.getContactId(), newRecording.getContactId())){
            diff.putString("contactId", newRecording.getContactId());
        }
        if (!TextUtils.equals(oldRecording.getDeviceType(), newRecording.getDeviceType())){
            diff.putString("deviceType", newRecording.getDeviceType());
        }
        if (!TextUtils.equals(oldRecording.getDisplayName(), newRecording.getDisplayName())){
            diff.putString("displayName", newRecording.getDisplayName());
        }
        if (oldRecording.isLocalDevice() != newRecording.isLocalDevice()){
            diff.putBoolean("isLocalDevice", newRecording.isLocalDevice());
        }
        if (oldRecording.isPaused() != newRecording.isPaused()){
            diff.putBoolean("isPaused", newRecording.isPaused());
        }
        if (oldRecording.isSaved() != newRecording.isSaved()){
            diff.putBoolean("isSaved", newRecording.isSaved());
        }
        if (!TextUtils.equals(oldRecording.getNumber(), newRecording.getNumber())){
            diff.putString("number", newRecording.getNumber());
        }
        if (!TextUtils.equals(oldRecording.getMobileNumber(), newRecording.getMobileNumber())){
            diff.putString("mobileNumber", newRecording.getMobileNumber());
        }

        // Allowed actions are compared by membership, ignoring order. The new list is intersected
        // with the old, and a change is reported unless the intersection matches both sizes. Old
        // [PAUSE, SAVE] against new [SAVE, PAUSE] keeps 2 of 2, so nothing is reported. Old
        // [PAUSE] against new [RESUME] keeps 0, so the new list is stored.
        if (oldRecording.getAllowedActions() != null && newRecording.getAllowedActions() != null){
            List<String> allowedActions = new ArrayList<>(newRecording.getAllowedActions());
            allowedActions.retainAll(oldRecording.getAllowedActions());
            if (allowedActions.size() != oldRecording.getAllowedActions().size() || allowedActions.size() != newRecording.getAllowedActions().size()){
                // The cast requires getAllowedActions to return an ArrayList; any other List type
                // throws ClassCastException.
                diff.putStringArrayList("allowedActions", (ArrayList<String>) newRecording.getAllowedActions());
            }
        } else if ((oldRecording.getAllowedActions() == null && newRecording.getAllowedActions() != null)
                ||  (oldRecording.getAllowedActions() != null && newRecording.getAllowedActions() == null )){
            // When exactly one side is null it counts as a change. If the new list is the null
            // one, the key is stored with a null value.
            diff.putStringArrayList("allowedActions", (ArrayList<String>) newRecording.getAllowedActions());
        }
        diff.putInt("duration", newRecording.getDuration());
        diff.putInt("recordiDuration", newRecording.getRecordDuration());
        return diff;
    }

    /**
     * Two header items are always equal in content. Any other pair relies on
     * CallRecordingDTO.equals, and a null old item never matches.
     */
    private boolean isSameContent(CallRecordingDTO oldRecording, CallRecordingDTO newRecording){
        if (oldRecording != null && newRecording != null && TextUtils.equals(oldRecording.getId(), "header")
        && TextUtils.equals(newRecording.getId(), "header")
        && TextUtils.equals(oldRecording.getId(), newRecording.getId())){
            return true;
        }
        return oldRecording != null && oldRecording.equals(newRecording);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // A null list or a position past the end yields null, which isSameContent treats as
        // different content.
        CallRecordingDTO newRecording = newList != null && newItemPosition < newList.size() ? newList.get(newItemPosition) : null;
        CallRecordingDTO oldRecording = oldList != null && oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;
        return isSameContent(oldRecording, newRecording);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        CallRecordingDTO newRecording = newList != null && newItemPosition < newList.size() ? newList.get(newItemPosition) : null;
        CallRecordingDTO oldRecording = oldList != null && oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;
        // Ids are compared with TextUtils.equals, so two items that both have null ids match each
        // other.
        return newRecording != null && oldRecording != null && TextUtils.equals(newRecording.getId(), oldRecording.getId());
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        CallRecordingDTO newRecording = newList != null && newItemPosition < newList.size() ? newList.get(newItemPosition) : null;
        CallRecordingDTO oldRecording = oldList != null && oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;

        Bundle diffBundle = new Bundle();
        // Header and missing items keep the empty bundle, which becomes a null payload below.
        // DiffUtil then dispatches a plain change, and the adapter does a full bind.
        if (newRecording != null && oldRecording != null) {
            if (!TextUtils.equals(newRecording.getId(), "header")) {
                diffBundle = diffBundle(oldRecording, newRecording);
            }
        }

        if (diffBundle.size() == 0) {
            return null;
        }
        return diffBundle;
    }

    @Override
    public int getNewListSize() {
        // A null list reports size 0, consistent with the null checks in the position lookups.
        return newList != null ? newList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        return oldList != null ? oldList.size() : 0;
    }
}
