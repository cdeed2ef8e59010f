package com.evrizo.mobile.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.CacheSettings;

/**
 * General helpers: ISO 8601 dates for the server and their display, phone numbers, cursor
 * columns, connectivity, and app and device information.
 */
public class DateFormatter {

    /**
     * Server dates are ISO 8601 with a zone offset, e.g. "2024-03-07T10:00:00+01:00".
     */
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final Pattern ISO_DATE_TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2})(:\\d{2})?(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private DateFormatter() {
    }

    // ISO 8601 parsing

    /**
     * Reads an ISO 8601 date-time (seconds, fraction and offset optional; without an offset the
     * device zone applies) or a plain date. Returns null for null or unparsable input.
     */
    public static Date parseDate(String iso) {
        return parseIso(iso, TimeZone.getDefault());
    }

    public static Date parse(String iso) {
        return parseDate(iso);
    }

    public static Date toDate(String iso) {
        return parseDate(iso);
    }

    public static Date parseDateTime(String iso) {
        return parseDate(iso);
    }

    /**
     * The date as a Calendar in the given zone, which also applies to a string without an offset.
     * An empty zone id means the device zone.
     */
    public static Calendar parseCalendar(String iso, String timeZoneId) {
        TimeZone zone = TextUtils.isEmpty(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        Calendar calendar = Calendar.getInstance(zone);
        Date date = parseIso(iso, zone);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    private static Date parseIso(String iso, TimeZone zone) {
        if (iso == null) {
            return null;
        }
        String value = iso.trim();
        try {
            Matcher m = ISO_DATE_TIME.matcher(value);
            if (m.matches()) {
                String seconds = m.group(3) != null ? m.group(3) : ":00";
                String offset = m.group(5);
                String text = m.group(1) + "T" + m.group(2) + seconds;
                if (offset == null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    format.setTimeZone(zone);
                    return addFraction(format.parse(text), m.group(4));
                }
                offset = "Z".equals(offset) ? "+0000" : offset.replace(":", "");
                return addFraction(new SimpleDateFormat(ISO_PATTERN, Locale.US).parse(text + offset), m.group(4));
            }
            if (ISO_DATE.matcher(value).matches()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(zone);
                return format.parse(value);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    private static Date addFraction(Date date, String fraction) {
        if (fraction == null) {
            return date;
        }
        // ".5" is 500 ms and ".123456" is 123 ms.
        String digits = (fraction.substring(1) + "00").substring(0, 3);
        return new Date(date.getTime() + Integer.parseInt(digits));
    }

    // ISO 8601 formatting

    /**
     * The date in the device zone with its offset, e.g. "2024-03-07T10:00:00+01:00".
     */
    public static String formatIso(Date date) {
        return formatIso(date, TimeZone.getDefault());
    }

    private static String formatIso(Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        format.setTimeZone(zone);
        String text = format.format(date);
        // "+0100" becomes "+01:00".
        return text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
    }

    public static String format(Date date) {
        return formatIso(date);
    }

    public static String formatDate(Date date) {
        return formatIso(date);
    }

    public static String formatIsoDate(Date date) {
        return formatIso(date);
    }

    public static String formatDebugDate(Date date) {
        return formatIso(date);
    }

    /**
     * The calendar's instant with the offset of its own zone.
     */
    public static String formatCalendar(Calendar calendar) {
        return formatIso(calendar.getTime(), calendar.getTimeZone());
    }

    public static String describeCalendar(Calendar calendar) {
        return formatCalendar(calendar) + " " + calendar.getTimeZone().getID();
    }

    /**
     * The calendar's instant with the offset of the given zone.
     */
    public static String formatWithZone(Calendar calendar, String timeZoneId) {
        return formatIso(calendar.getTime(), TimeZone.getTimeZone(timeZoneId));
    }

    /**
     * The same wall-clock date and time as the calendar shows, taken to be in the given zone.
     */
    public static String formatEndDate(Calendar calendar, String timeZoneId) {
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        Calendar end = Calendar.getInstance(zone);
        end.clear();
        end.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return formatIso(end.getTime(), zone);
    }

    /**
     * The end of a presence that lasts the given number of minutes from now.
     */
    public static String formatMinutes(int minutes) {
        return formatIso(new Date(System.currentTimeMillis() + minutes * DateUtils.MINUTE_IN_MILLIS));
    }

    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    // Calendar arithmetic

    /**
     * Moves the date's wall-clock time in the first zone to the same wall-clock time in the second.
     */
    public static Date convertTimeZone(Date date, TimeZone from, TimeZone to) {
        long time = date.getTime();
        return new Date(time + from.getOffset(time) - to.getOffset(time));
    }

    public static void truncateToMinute(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Keeps only the calendar day: the time becomes 00:00:00.000.
     */
    public static void normalizeCalendar(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        truncateToMinute(calendar);
    }

    // Display

    /**
     * Date and time, e.g. "7 Mar 2024, 10:00".
     */
    public static String formatDate(Date date, Context context) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Only the time for today, otherwise date and time.
     */
    public static String formatDateTime(Date date, Context context) {
        if (DateUtils.isToday(date.getTime())) {
            return formatTime(date, context);
        }
        return formatDate(date, context);
    }

    public static String format(Date date, Context context) {
        return formatDateTime(date, context);
    }

    /**
     * "" when the string does not parse.
     */
    public static String format(String iso, Context context) {
        Date date = parseDate(iso);
        return date == null ? "" : formatDateTime(date, context);
    }

    /**
     * The time in the device's 12 or 24 hour style.
     */
    public static String formatTime(Date date, Context context) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatTime(String iso, Context context) {
        Date date = parseDate(iso);
        return date == null ? "" : formatTime(date, context);
    }

    /**
     * E.g. "in 2 hours" or "5 minutes ago".
     */
    public static String formatRelative(Date date, Context context) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The calendar day of the date, with the weekday and the year when asked; "" when the string
     * does not parse.
     */
    public static String formatDay(String iso, boolean showWeekday, boolean showYear) {
        Date date = parseDate(iso);
        if (date == null) {
            return "";
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (showWeekday) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        }
        flags |= showYear ? DateUtils.FORMAT_SHOW_YEAR : DateUtils.FORMAT_NO_YEAR;
        return DateUtils.formatDateTime(EvrizoApplication.getInstance(), date.getTime(), flags);
    }

    public static String format(String iso, boolean showWeekday, boolean showYear) {
        return formatDay(iso, showWeekday, showYear);
    }

    /**
     * Seconds as "MM:SS", or "H:MM:SS" from one hour.
     */
    public static String formatDuration(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * The label with its first letter in upper case; null gives "".
     */
    public static String formatLabel(String label) {
        if (TextUtils.isEmpty(label)) {
            return "";
        }
        return label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1);
    }

    // Phone numbers

    /**
     * Digits only, keeping a leading "+"; null stays null.
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        return PhoneNumberUtils.normalizeNumber(number);
    }

    public static String formatPhoneNumber(String number) {
        return normalizePhoneNumber(number);
    }

    public static String formatNumber(String number) {
        return normalizePhoneNumber(number);
    }

    /**
     * Digits with an optional leading "+" and "." or "-" separators.
     */
    public static boolean isValidPhoneNumber(String number) {
        return PhoneNumberUtils.isGlobalPhoneNumber(number);
    }

    public static boolean isValidNumber(String number) {
        return isValidPhoneNumber(number);
    }

    // Data helpers

    /**
     * The column's text, or null when the cursor has no such column.
     */
    public static String getStringColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static String getColumnValue(Cursor cursor, String column) {
        return getStringColumn(cursor, column);
    }

    /**
     * The column's number, or 0 when the cursor has no such column.
     */
    public static int getIntColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /**
     * The value's text, or the fallback when the key is missing or null.
     */
    public static String optString(JSONObject object, String key, String fallback) {
        if (object == null || object.isNull(key)) {
            return fallback;
        }
        return object.optString(key, fallback);
    }

    /**
     * True when both are null, or both hold the same elements in any order.
     */
    public static boolean listsEqual(List<?> first, List<?> second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        List<Object> remaining = new ArrayList<Object>(second);
        for (Object element : first) {
            if (!remaining.remove(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The MD5 hex digest of the key, usable as a file or preference name.
     */
    public static String getCacheKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * The bitmap scaled to the given size, as JPEG bytes.
     */
    public static byte[] resizeBitmap(Bitmap bitmap, int width, int height) throws IOException {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return stream.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * True once the cache TTL has passed since the caches were last purged.
     */
    public static boolean isCachePurgeDue(Context context) {
        long purged = AppSettings.getInstance().getLong(AppSettings.SettingKey.CachePurgedTime, 0);
        return System.currentTimeMillis() - purged >= new CacheSettings().getCacheTtl();
    }

    // Connectivity

    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        Network network = manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkCapabilities capabilities = activeCapabilities(context);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Server-side data can only be edited while online.
     */
    public static boolean isEditingAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Presence can be shown and changed only while online.
     */
    public static boolean isPresenceEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities capabilities = activeCapabilities(context);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkCapabilities capabilities = activeCapabilities(context);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    // App state

    public static boolean isChatEnabled(Context context) {
        return UserConfigManager.getInstance().isImEnabled();
    }

    /**
     * Directory lookups need the server address and a ticket.
     */
    public static boolean isContactLookupEnabled() {
        return AppSettings.getInstance().hasServerAndTicket();
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // App and device information

    private static PackageInfo packageInfo() {
        Context context = EvrizoApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The versionName, or "" when it cannot be read.
     */
    public static String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The versionCode, or "" when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getBuildInfo() {
        PackageInfo info = packageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * E.g. "Android 14 (34); Google Pixel 7".
     */
    public static String getDeviceInfo() {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + "); "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Package, app version and device, e.g. "<package>/3.2.1 (Android 14 (34); Google Pixel 7)".
     */
    public static String getAppInfo(Context context) {
        return context.getPackageName() + "/" + getAppVersion() + " (" + getDeviceInfo() + ")";
    }

    public static String getUserAgentHeader() {
        return getAppInfo(EvrizoApplication.getInstance());
    }

    public static String getTimeZoneId(Context context) {
        return TimeZone.getDefault().getID();
    }

    /**
     * The device language as a two-letter code, e.g. "fr".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The language the context's resources use.
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getLanguageParam() {
        return getLanguage();
    }

    // Screen

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
