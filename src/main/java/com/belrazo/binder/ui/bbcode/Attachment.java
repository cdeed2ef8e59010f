package com.belrazo.binder.ui.bbcode;

/** A file attached inside a rich text message, as handed to OnViewClickListener.onAttClick. */
public class Attachment {
}
