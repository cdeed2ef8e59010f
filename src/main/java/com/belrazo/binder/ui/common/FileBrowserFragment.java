package com.belrazo.binder.ui.common;

/** Holds the states of the file browsers' left bar button. */
public class FileBrowserFragment {

    /** BACK: the left button goes one level up. */
    public enum LeftButtonState {
        BACK
    }
}
