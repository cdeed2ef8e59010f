package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;

import java.nio.charset.Charset;

/** Names of users as the screens show them. */
public class UserNameUtil {

    /** GB2312 codes where the level-1 hanzi of each pinyin initial begin (I, U, V have none). */
    private static final int[] GB_BOUNDS = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8,
            0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /** Up to two upper-case letters: the first of the first name and of the last name. */
    public static String getInitials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            sb.append(firstName.trim().isEmpty() ? "" : firstName.trim().substring(0, 1));
        }
        if (!TextUtils.isEmpty(lastName)) {
            sb.append(lastName.trim().isEmpty() ? "" : lastName.trim().substring(0, 1));
        }
        return sb.toString().toUpperCase();
    }

    /** "First Last", else the user's name, else the email; never null. */
    public static String getDisplayName(UserObject user) {
        String first = user.getFirstName() != null ? user.getFirstName().trim() : "";
        String last = user.getLastName() != null ? user.getLastName().trim() : "";
        String name = (first + " " + last).trim();
        if (TextUtils.isEmpty(name)) {
            name = user.getName();
        }
        if (TextUtils.isEmpty(name)) {
            name = user.getEmail();
        }
        return name != null ? name : "";
    }

    /** The first name, or the display name when the user has no first name. */
    public static String getActorFirstName(UserObject user) {
        String first = user.getFirstName();
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        return getDisplayName(user);
    }

    /** The pinyin initial (A-Z) of a Chinese character, or "#" when it is not a level-1 hanzi. */
    public static String getChineseSortLetters(String text) {
        if (TextUtils.isEmpty(text)) {
            return "#";
        }
        byte[] bytes = text.substring(0, 1).getBytes(Charset.forName("GB2312"));
        if (bytes.length < 2) {
            return "#";
        }
        int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        for (int i = 0; i < GB_LETTERS.length(); i++) {
            if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) {
                return String.valueOf(GB_LETTERS.charAt(i));
            }
        }
        return "#";
    }
}
