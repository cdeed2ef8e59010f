package com.belrazo.binder.ui.annotation.model;

/** The annotation tool in use on a page. */
public enum ShapeDrawStyle {
    None, Text, AudioBubble, Image, Sign, LaserPointer
}
