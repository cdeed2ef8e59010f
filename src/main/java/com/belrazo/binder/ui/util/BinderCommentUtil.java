package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderComment;

/** Texts of binder comments. */
public class BinderCommentUtil {

    /** The rich (BBCode) text when the comment has one, else its plain text; never null. */
    public static String getComment(BinderComment comment) {
        String text = comment.hasRichText() ? comment.getRichText() : comment.getText();
        return text != null ? text : "";
    }
}
