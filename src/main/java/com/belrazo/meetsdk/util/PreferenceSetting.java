package com.belrazo.meetsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

/**
 * Singleton over the "belrazo_meet_cfg" preferences file. Until initWithContext is called, reads
 * return the default value and writes and deletes are logged and dropped.
 */
public class PreferenceSetting {
    private Context context;
    private static PreferenceSetting instance;

    private final static String TAG = "PreferenceSetting";



    public static PreferenceSetting getInstance() {
        if (instance == null) {
            instance = new PreferenceSetting();
        }
        return instance;
    }

    /**
     * Initialize object with context
     * @param _con context used to access the shared preferences
     */
    public void initWithContext(Context _con) {
        context = _con;
    }

    public void delete(String strKey) {
        if (context == null) {
            Log.e(TAG, "delete key failed for context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(strKey);
            // apply() updates the in-memory copy at once and writes to disk in the background. A
            // read right after sees the change, but the disk write may not have finished yet.
            editor.apply();
        }

    }


    /**
     * read data based on a key.string data
     *
     * @param strKey string typed key
     * @param defaultValue default value when no data in system
     * @return current value
     */
    public String read(String strKey, String defaultValue) {

        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            // A null default yields null when the key is absent, and loadCredentials relies on
            // that. getString throws ClassCastException if the key was stored with another type.
            return prefs.getString(strKey, defaultValue);
        }
        return defaultValue;
    }

    /**
     * write data based on a key.string data
     *
     * @param strKey string typed key
     * @param value string based value want to setting
     */
    public void write(String strKey, String value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            // All overloads share one file and one key space. Keep each key to a single type, or
            // the typed reads will throw.
            editor.putString(strKey, value);
            editor.apply();
        }
    }

    /**
     * read data based on a key.int data
     *
     * @param strKey string typed key
     * @param defaultValue default value when no data in system
     * @return current value
     */
    public int read(String strKey, int defaultValue) {

        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            // Throws ClassCastException if the key holds a non-int value.
            return prefs.getInt(strKey, defaultValue);
        }
        return defaultValue;
    }

    /**
     * write data based on a key.int data
     *
     * @param strKey string typed key
     * @param value int based value want to setting
     */
    public void write(String strKey, int value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(strKey, value);
            editor.apply();
        }
    }

    /**
     * read data based on a key.boolean data
     *
     * @param strKey string typed key
     * @param defaultValue default value when no data in system
     * @return current value
     */
    public boolean read(String strKey, boolean defaultValue) {

        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            // Throws ClassCastException if the key holds a non-boolean value.
            return prefs.getBoolean(strKey, defaultValue);
        }
        return defaultValue;
    }

    /**
     * write data based on a key.boolean data
     *
     * @param strKey string typed key
     * @param value boolean based value want to setting
     */
    public void write(String strKey, boolean value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg",
                Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(strKey, value);
            editor.apply();
        }
    }
}
