package com.belrazo.binder.ui.eventbus;

import android.os.Bundle;

/**
 * An action posted on the bus: an id saying what happened, the object it happened to, and
 * optional tag and arguments.
 */
public class ActionEvent {

    private final Object source;
    private final int id;
    private Object tag;
    private Bundle arguments;

    public ActionEvent(Object source, int id) {
        this.source = source;
        this.id = id;
    }

    public Object getSource() {
        return source;
    }

    public int getId() {
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public Bundle getArguments() {
        return arguments;
    }
}
