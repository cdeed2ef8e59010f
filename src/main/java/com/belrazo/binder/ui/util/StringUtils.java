/*
 * Static helpers for the UI that take strings apart and check them: they split URLs into protocol,
 * first host label and rest, pull file names and email prefixes, build display names, turn
 * timestamps into elapsed-time text, match emails, URLs and web links by regex, URL-encode, and
 * compare values while tolerating null. Most helpers go through isEmpty, so whitespace-only input
 * is handled like null. isWeblink chains the general web-address pattern with the email check and
 * with view, meet and room patterns that are built on each call from the domain URL held by
 * ApplicationDelegate. No instance state is kept.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.evrizo.mobile.android.DateFormatter;

import com.belrazo.binder.ui.app.ApplicationDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Optional http or https scheme, then either a dotted four-part numeric host or labels ending
     * in a 2 to 6 letter top-level label, then an optional port of up to five digits and an
     * optional path; the whole input must match, so any surrounding text makes it fail.
     */
    private static final Pattern WEBLINK_PATTERN = Pattern.compile(
            "^((https|http)?://)?"// HTTP://
                    + "(([0-9]{1,3}\\.){3}[0-9]{1,3}" // IP形式的URL
                    + "|([0-9a-z_!~*'()-]+\\.)*" // 域名 - www.
                    + "([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\." // 二级域名
                    + "[a-z]{2,6})" // first level domain- .com or .museum
                    + "(:[0-9]{1,5})?" // 端口号最大为65535,5位数
                    + "((/?)|" + "(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$", 2);
    public static final Pattern EMAIL_ADDRESS = Pattern
            .compile("^[a-zA-Z0-9.'_%+-]+@([a-zA-Z0-9][a-zA-Z0-9-]{0,64})(\\.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+$");

    /**
     * Absolute format used by displayTime whenever none of the relative forms applies.
     */
    public static final String PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * 返回delegate中的domain地址，去掉协议部分
     */
    private static String getDomainAddress() {
        String domainAddress = ApplicationDelegate.getInstance().getDomainUrl();
        int pos = domainAddress.indexOf("://");
        if (pos >= 0) {
            domainAddress = domainAddress.substring(pos + 3);
        }
        return domainAddress;
    }

    /**
     * 是否是view link
     */
    private static boolean isViewLink(String text) {
        String domainAddress = getDomainAddress();
        // A view link is the domain, an optional single path segment, then /#view, /#/view or /v
        // and a 50 to 60 character alphanumeric id; the pattern is compiled again on every call
        // because the domain is read each time.
        Pattern pattern = Pattern.compile(
                "^((https|http)://)?" + domainAddress + "(/[a-zA-Z0-9]*)?" + "(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * 是否是meeting/room link
     */
    private static boolean isMeetingOrRoomLink(String text) {
        String domainAddress = getDomainAddress();

        // 9到15位的数字
        Pattern topicNumber = Pattern.compile("^((https|http)://)?" + domainAddress + "/\\d{9,15}$");

        // Meet links need a 23 to 40 character alphanumeric id after /#meet or /#/meet, while room
        // links accept any text after /#room, /#/room or /room.
        Pattern meetPattern = Pattern
                .compile("^((https|http)://)?" + domainAddress + "(/[a-zA-Z0-9]*)?" + "(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$");

        Pattern roomPattern = Pattern
                .compile("^((https|http)://)?" + domainAddress + "(/[a-zA-Z0-9]*)?" + "(/#room|/#/room|/room)/.*");
        // All three patterns are run before the results are combined, so each call compiles and
        // evaluates three regexes.
        boolean isTopicLink = topicNumber.matcher(text).matches();
        boolean isMeetLink = meetPattern.matcher(text).matches();
        boolean isRoomLink = roomPattern.matcher(text).matches();
        return isTopicLink || isMeetLink || isRoomLink;
    }

    public static String displayTime(long createTime) {
        long currentTime = System.currentTimeMillis();
        long millis = 1;
        // Integer division truncates each unit: 90000 ms elapsed gives 90 s, 1 minute and 0 hours,
        // so the result is "1 minutes ago". Under one second, negative differences included, or
        // from 24 hours on, the absolute date is shown.
        long elseSecond = ((currentTime - createTime) / (millis * 1000));
        long elseMinute = elseSecond / 60;
        long elseHour = elseMinute / 60;
        if (elseSecond >= 1 && elseSecond < 60) {
            return String.valueOf(elseSecond) + " seconds ago";
        } else if (elseMinute >= 1 && elseMinute < 60) {
            return String.valueOf(elseMinute) + " minutes ago";
        } else if (elseHour >= 1 && elseHour < 24) {
            return String.valueOf(elseHour) + " hours ago";
        } else {
            return DateFormatter.format(createTime, PATTERN);
        }
    }

    /**
     * @param fullUrl e.g. http://zf.example.com, if null return null
     * @return fullUrl为空，则返回null; fullUrl为带协议的url时返回域名的第一段，否则返回null e.g.
     * http://zf.example.com/ 返回zf
     */
    public static String getDcPartOfUrl(String fullUrl) {
        String dcPart = null;
        if (isEmpty(fullUrl)) {
            return dcPart;
        }
        String[] strs = fullUrl.split("://");
        if (strs != null && strs.length == 2) {
            String hostPart = strs[1];
            // 拆分出".xxx/ "部分
            StringTokenizer stringTokenizer = new StringTokenizer(hostPart, ".");
            if (stringTokenizer.hasMoreTokens()) {
                dcPart = stringTokenizer.nextToken();
            }
        }

        return dcPart;
    }

    public static String getEmailPrefix(String fullEmail) {
        String mail_name = "";
        if (!TextUtils.isEmpty(fullEmail)) {
            // An address with zero or several @ signs gives the empty string, not null as in the
            // URL helpers.
            String[] strs = fullEmail.split("@");
            if (strs != null && strs.length == 2) {
                mail_name = strs[0];
            }
        }
        return mail_name;
    }

    /**
     * Gets the name minus any path information.
     *
     * @param filename the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if
     * none exists
     */
    public static String getFileName(String filename) {
        if (filename == null) {
            return null;
        }
        // With no slash the index is -1, so substring(0) returns the whole name; a trailing slash
        // gives an empty string, and a backslash is not treated as a separator.
        int index = indexOfLastSeparator(filename);
        return filename.substring(index + 1);
    }

    /**
     * 组装全称
     *
     * @return lastName以中文字符开头时返回 {lastName+firstName}；
     * 否则返回 {firstName+空格+lastName}
     */
    public static String getFullName(String firstName, String lastName) {
        // Nulls become empty, so getFullName(null, null) returns a single space.
        firstName = firstName != null ? firstName : "";
        lastName = lastName != null ? lastName : "";
        boolean hasChineseCharacters = false;
        if (lastName.length() > 0) {
            // Only the first character of lastName decides the order, e.g. ("Ann", "Lee") gives
            // "Ann Lee".
            hasChineseCharacters = isChinese(lastName.charAt(0));
        }
        if (hasChineseCharacters) {
            return String.format("%s%s", lastName, firstName);
        } else {
            return String.format("%s %s", firstName, lastName);
        }
    }

    /**
     * @param fullUrl e.g. http://zf.example.com
     * @return fullUrl为空，则返回null, fullUrl为有效url返回xxx://, e.g.
     * http://zf.example.com/ 返回http://
     */
    public static String getProtocolOfUrl(String fullUrl) {
        String protocolPart = null;
        if (isEmpty(fullUrl)) {
            return protocolPart;
        }
        String[] strs = fullUrl.split("://");
        if (strs != null && strs.length == 2) {
            protocolPart = strs[0] + "://";
        }

        return protocolPart;
    }

    public static String safeString() {
        return "";
    }

    public static String getUrlWithoutProtocol(String fullUrl) {
        String urlWithoutProtocol = null;
        if (isEmpty(fullUrl)) {
            return urlWithoutProtocol;
        }
        // If no single :// is found, the input is returned unchanged; whitespace-only input
        // returns null because isEmpty trims.
        String protocol = getProtocolOfUrl(fullUrl);
        if (isNotEmpty(protocol)) {
            urlWithoutProtocol = fullUrl.substring(protocol.length());
        } else {
            urlWithoutProtocol = fullUrl;
        }

        return urlWithoutProtocol;
    }

    public static boolean isChinese(char c) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);

        // Besides the ideograph blocks, the general punctuation and full-width form blocks also
        // count, so a name starting with a curly quote is also treated as Chinese.
        if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * check if values of "smallSet" are contained by "largeSet".
     *
     * @return true if all values of smallSet are contained by largeSet, false otherwise.
     */
    public static boolean isSubsetOf(Collection<String> smallSet, Collection<String> largeSet) {
        // An empty smallSet gives true; a null smallSet throws when iterated.
        for (String str : smallSet) {
            if (!largeSet.contains(str)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断是否是合法的email地址
     */
    public static boolean isValidEmail(String emailAddress) {
        if (isEmpty(emailAddress)) {
            return false;
        }

        return EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    public static boolean isValidUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }

        String urlRegEx = "^(?:https?|file|c):(?:\\/{1,3}|\\\\{1})[-a-zA-Z0-9:;,@#%&()~_?\\+=\\/\\\\\\.]*$";
        Pattern pattern = Pattern.compile(urlRegEx);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    /**
     * judge weblink validity: url must look like a web address and must not be an
     * email address, nor a view, meet or room link of the current domain.
     *
     * @param url
     * @return weblink validity
     */
    public static boolean isWeblink(String url) {
        // The && chain stops at the first false, so the domain link patterns are built only for
        // inputs that already look like web addresses and are not emails.
        return WEBLINK_PATTERN.matcher(url).matches() && !isValidEmail(url) && !isViewLink(url) && !isMeetingOrRoomLink(url);
    }

    public static float toFloat(String str) {
        return toFloat(str, 0);
    }

    /**
     * @param content
     * @param charset if null or empty, will use "utf-8"
     * @throws UnsupportedEncodingException
     */
    public static String urlEncode(String content, String charset) throws UnsupportedEncodingException {
        if (isEmpty(content)) {
            return content;
        }
        String encode = "utf-8";
        if (isNotEmpty(charset)) {
            encode = charset;
        }
        // An unknown charset name throws UnsupportedEncodingException to the caller; blank content
        // was returned unchanged above.
        String encodeUrl = URLEncoder.encode(content, encode);
        // URLEncoder uses form encoding, where a space becomes +. A literal + in the input is
        // already encoded as %2B, so replacing every + changes only spaces, e.g. "a b+c" becomes
        // "a%20b%2Bc".
        encodeUrl = encodeUrl.replaceAll("\\+", "%20");
        return encodeUrl;
    }

    /**
     * <p>Gets the index of the last separator.
     * This is the last forward slash ('/').</p>
     *
     * @param fileName the fileName to find the last path separator in, null returns -1
     */
    public static int indexOfLastSeparator(String fileName) {
        if (fileName == null) {
            return -1;
        }
        return fileName.lastIndexOf("/");
    }

    /**
     * <p>
     * Checks if a String is null or contains only whitespace.
     * </p>
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static float toFloat(String str, float defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            // parseFloat ignores surrounding whitespace and accepts forms such as "1e3" or "NaN";
            // only unparsable text falls back to defaultValue.
            return Float.parseFloat(str);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static String avoidNull(String s) {
        // Whitespace-only strings are also replaced with "", since the check goes through isEmpty.
        return isEmpty(s) ? "" : s;
    }

    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        // Two nulls are equal. A non-null cs1 uses its own equals, so a String and a StringBuilder
        // with the same characters compare unequal.
        return cs1 == null ? cs2 == null : cs1.equals(cs2);
    }
}
