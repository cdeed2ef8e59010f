/*
 * Gson wrapper for the presenceShortcut array. The list starts empty, and the getter returns that
 * same list, so caller changes alter this object.
 */
package com.evrizo.mobile.android.rx.services.shortcuts.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ShortcutsDTO {

    @SerializedName("presenceShortcut")
    private List<ShortcutDTO> presenceShortcut = new ArrayList<>();

    /**
     * 
     * @return
     *     The presenceShortcut
     */
    public List<ShortcutDTO> getPresenceShortcut() {
        return presenceShortcut;
    }

}
