package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses SIP contact addresses such as {@code "Ann Lee" <sip:1234@host;user=phone>}. */
public class SipUri {

    private static final Pattern CONTACT = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*<)?\\s*(?:(sips?|tel):)?([^@;>]*)(?:@([^;>]*))?([^>]*)>?\\s*$");

    /** The parts of a SIP contact; empty strings for missing parts, never null. */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String scheme = "";
        public String userName = "";
        public String host = "";

        /** user@host, or just the user when there is no host. */
        public String getContactAddress() {
            if (TextUtils.isEmpty(host)) {
                return userName;
            }
            return userName + "@" + host;
        }
    }

    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (contact == null) {
            return infos;
        }
        Matcher m = CONTACT.matcher(contact);
        if (m.matches()) {
            infos.displayName = m.group(1) != null ? m.group(1).trim() : "";
            infos.scheme = m.group(2) != null ? m.group(2) : "";
            infos.userName = m.group(3) != null ? m.group(3).trim() : "";
            infos.host = m.group(4) != null ? m.group(4).trim() : "";
        }
        return infos;
    }

    /** The user part when it is a phone number (digits, optionally with + * # and separators), else "". */
    public static String getPhoneNumber(ParsedSipContactInfos infos) {
        if (infos == null || TextUtils.isEmpty(infos.userName)) {
            return "";
        }
        String number = infos.userName.replaceAll("[\\s\\-().]", "");
        return number.matches("\\+?[0-9*#]+") ? number : "";
    }
}
