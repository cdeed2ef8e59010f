package com.belrazo.sdk.common;

import java.util.List;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a list of the linked user's objects with
 * one change listener.
 */
public interface BaseRepo<T> {
    interface OnRepoChangedListener<T> {
        void onCreated(List<T> items);

        void onUpdated(List<T> items);

        void onDeleted(List<T> items);
    }

    List<T> getList();

    /** Null removes the listener. */
    void setOnChangedListener(OnRepoChangedListener<T> listener);
}
