/*
 * Wraps the default SharedPreferences in typed getters and setters, each with the value a setting
 * has before the user sets it. Number settings go through getInt, which parses the stored string
 * and falls back to the default when it is not a whole number. getSettings makes a new Settings on
 * each call. All of them read and write the same preferences, so a change made through one is seen
 * by the others.
 */
package org.zenveren.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default shared preferences so that the settings screen
 * (a PreferenceActivity with the same keys) edits them. Numbers that the settings screen edits
 * are stored as strings (EditTextPreference); booleans as booleans (CheckBoxPreference).
 */
public class Settings {

    public static final String KEY_PREVIOUS_USERNAME = "previous_username";
    public static final String KEY_PREVIOUS_PASSWORD = "previous_password";
    public static final String KEY_PREVIOUS_USER_ID = "previous_user_id";
    public static final String KEY_PREVIOUS_OFFLINE_MODE = "previous_offline_mode";
    public static final String KEY_SAVE_PASSWORD = "save_password";
    public static final String KEY_BATCH_UPLOAD = "batch_upload";
    public static final String KEY_AUTO_CLEAR_ATTACHMENTS_CACHE = "auto_clear_attachments_cache";
    public static final String KEY_AUTO_ZOOM = "auto_zoom";
    public static final String KEY_CAPTURE_IMAGE_LOCATION = "capture_image_location";
    public static final String KEY_EMBOSS_PHOTO = "emboss_photo";
    public static final String KEY_LOG_LOCATION = "log_location";
    public static final String KEY_LOG_LOCATION_INTERVAL = "log_location_interval";
    public static final String KEY_DESIRED_ACCURACY = "desired_accuracy";
    public static final String KEY_EDIT_RADIUS_ENABLED = "edit_radius_enabled";
    public static final String KEY_EDIT_RADIUS = "edit_radius";
    public static final String KEY_MAX_IMAGE_DIMENSION = "max_image_dimension";

    private final SharedPreferences prefs;

    private Settings(Context context) {
        // The application context is used so a Settings built from an activity does not hold on to
        // that activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Settings getSettings(Context context) {
        return new Settings(context);
    }

    private int getInt(String key, int defaultValue) {
        // The value is read as a string, trimmed and parsed: " 30 " gives 30, while "abc" or "1.5"
        // makes parseInt throw and the default is returned. An absent key reads as the default's
        // own text, so it parses back to the default.
        try {
            return Integer.parseInt(prefs.getString(key, Integer.toString(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getPreviousUsername() {
        return prefs.getString(KEY_PREVIOUS_USERNAME, "");
    }

    public void setPreviousUsername(String username) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the new value.
        prefs.edit().putString(KEY_PREVIOUS_USERNAME, username).apply();
    }

    public String getPreviousPassword() {
        return prefs.getString(KEY_PREVIOUS_PASSWORD, "");
    }

    public void setPreviousPassword(String password) {
        prefs.edit().putString(KEY_PREVIOUS_PASSWORD, password).apply();
    }

    public void setPreviousUserId(long userId) {
        prefs.edit().putLong(KEY_PREVIOUS_USER_ID, userId).apply();
    }

    public boolean isPreviousOfflineMode() {
        return prefs.getBoolean(KEY_PREVIOUS_OFFLINE_MODE, false);
    }

    public boolean isSavePassword() {
        return prefs.getBoolean(KEY_SAVE_PASSWORD, false);
    }

    public void setSavePassword(boolean savePassword) {
        prefs.edit().putBoolean(KEY_SAVE_PASSWORD, savePassword).apply();
    }

    public boolean isBatchUploadEnabled() {
        return prefs.getBoolean(KEY_BATCH_UPLOAD, false);
    }

    public boolean isAutoClearAttachmentsCacheEnabled() {
        return prefs.getBoolean(KEY_AUTO_CLEAR_ATTACHMENTS_CACHE, false);
    }

    public boolean isAutoZoomEnabled() {
        // The only boolean setting here that defaults to on.
        return prefs.getBoolean(KEY_AUTO_ZOOM, true);
    }

    public boolean isCaptureImageLocation() {
        return prefs.getBoolean(KEY_CAPTURE_IMAGE_LOCATION, false);
    }

    public boolean isEmbossPhoto() {
        return prefs.getBoolean(KEY_EMBOSS_PHOTO, false);
    }

    public boolean isLogLocation() {
        return prefs.getBoolean(KEY_LOG_LOCATION, false);
    }

    /** Seconds between two locations logged to the server. */
    public int getLogLocationInterval() {
        // Falls back to 60 when unset or not a whole number.
        return getInt(KEY_LOG_LOCATION_INTERVAL, 60);
    }

    /** Metres. */
    public int getDesiredAccuracy() {
        return getInt(KEY_DESIRED_ACCURACY, 10);
    }

    public boolean isEditRadiusEnabled() {
        return prefs.getBoolean(KEY_EDIT_RADIUS_ENABLED, false);
    }

    /** Metres. */
    public int getEditRadius() {
        return getInt(KEY_EDIT_RADIUS, 50);
    }

    /** Pixels; larger photos are scaled down to this. */
    public int getMaxImageDimension() {
        return getInt(KEY_MAX_IMAGE_DIMENSION, 1024);
    }
}
