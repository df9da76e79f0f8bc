/*
 * Thin typed access to one SharedPreferences file for the subclasses. Each put opens its own
 * editor and applies it, so the new value can be read at once from memory while the disk write
 * happens in the background.
 */
package video.lumi.preferences;

import android.content.SharedPreferences;

/**
 * Base of the typed preference stores. Each subclass reads and writes its own keys in the given
 * SharedPreferences.
 */
public abstract class Preferences {
    protected final SharedPreferences preferences;

    protected Preferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    protected long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    protected void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    protected void incrementLong(String key) {
        // A read followed by a separate write that starts from 0 when the key is absent, so an
        // absent key becomes 1.
        putLong(key, getLong(key, 0L) + 1L);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    protected void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    protected String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so the getter returns its default again.
     */
    protected void putString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
