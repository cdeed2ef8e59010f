/*
 * Keeps one process-wide, insertion-ordered cache of local contacts keyed by string, each stored
 * wrapped in a ContactInfo, plus a loaded flag. Every read and write of the map locks on the map
 * itself. The loaded flag is a separate field written outside that lock: callers fill the cache
 * with put and then mark it with setLoaded, and clear resets both.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

public class MobileContactsDataMgr {
    private static volatile MobileContactsDataMgr INSTANCE;
    private Map<String, ContactInfo<LocalContact>> contacts = new LinkedHashMap();
    private boolean loaded;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static MobileContactsDataMgr getInstance() {
        if (INSTANCE == null) {
            synchronized (MobileContactsDataMgr.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MobileContactsDataMgr();
                }
            }
        }

        return INSTANCE;
    }

    public void clear() {
        synchronized (this.contacts) {
            this.contacts.clear();
        }
        this.loaded = false;
    }

    public List<ContactInfo<LocalContact>> getAllContacts() {
        synchronized (this.contacts) {
            // Returns a copy of the values in insertion order, so callers can iterate while other
            // threads keep modifying the cache.
            return new ArrayList<>(this.contacts.values());
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void put(String key, LocalContact value) {
        // Only the first contact stored under a key is kept
        synchronized (this.contacts) {
            // Keys that StringUtils.isEmpty rejects are dropped silently, so put("", c) leaves the
            // cache unchanged.
            if (!StringUtils.isEmpty(key) && !this.contacts.containsKey(key)) {
                this.contacts.put(key, ContactInfo.wrap(value));
            }
        }
    }

    public void remove(String key) {
        synchronized (this.contacts) {
            this.contacts.remove(key);
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
