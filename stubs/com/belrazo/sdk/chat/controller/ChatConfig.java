package com.belrazo.sdk.chat.controller;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK, whose service can't be had here: what the conversation screen offers
 * (emoji, favourite, adding files and the host's extra add-file entries).
 */
public class ChatConfig {
    public boolean emojiEnabled;
    public boolean favoriteEnabled;
    public boolean addFileEnabled;
    public List<AddFileEntry> extraAddFileEntries = new ArrayList<>();

    public static class AddFileEntry {
        public int iconDrawableRes;
        public int labelStringRes;
        public View.OnClickListener onClickListener;

        public void setIconDrawableRes(int res) {
            iconDrawableRes = res;
        }

        public void setLabelStringRes(int res) {
            labelStringRes = res;
        }

        public void setOnClickListener(View.OnClickListener listener) {
            onClickListener = listener;
        }
    }

    public void setEmojiEnabled(boolean enabled) {
        emojiEnabled = enabled;
    }

    public void setFavoriteEnabled(boolean enabled) {
        favoriteEnabled = enabled;
    }

    public void setAddFileEnabled(boolean enabled) {
        addFileEnabled = enabled;
    }

    public void setExtraAddFileEntries(List<AddFileEntry> entries) {
        extraAddFileEntries = entries;
    }
}
