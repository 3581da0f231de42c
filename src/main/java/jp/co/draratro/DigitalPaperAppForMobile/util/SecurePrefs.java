/*
 * Stores strings and byte arrays in a named SharedPreferences file, encrypted with the RsaCipher
 * singleton, and decrypts them on read. Writes use apply, so they are saved to disk in the
 * background after the in-memory update.
 */
package jp.co.draratro.DigitalPaperAppForMobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

/**
 * Minimal wrapper for SharedPreferences class that stores values encrypted with {@link RsaCipher}.
 */
public class SecurePrefs {

    private final SharedPreferences prefs;

    public SecurePrefs(Context context, String name, int mode) {
        prefs = context.getSharedPreferences(name, mode);
    }

    public Set<String> getKeys() {
        // Keys are returned as stored in the file, including those whose values are encrypted.
        return prefs.getAll().keySet();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void putSecureString(String key, String value) {
        try {
            if (value != null) {
                String encrypted = RsaCipher.getInstance().encryptString(value);
                prefs.edit().putString(key, encrypted).apply();
            }
            else {
                // putString with null has the same effect as removing the key, so later reads
                // return the caller's default.
                prefs.edit().putString(key, null).apply();
            }
        }
        catch (GeneralSecurityException e) {
            // Encryption failures are rethrown unchecked, so callers see an exception instead of a
            // silently missing value.
            throw new RuntimeException(e);
        }
    }

    public void putBytes(String key, byte[] bytes) {
        try {
            if (bytes == null) {
                prefs.edit().putString(key, null).apply();
            }
            else {
                String encrypted = RsaCipher.getInstance().encrypt(bytes);
                prefs.edit().putString(key, encrypted).apply();
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String getSecureString(String key, String def) {
        try {
            String value = prefs.getString(key, null);
            // A missing key returns def without any decryption, while a stored value that fails to
            // decrypt throws.
            return value != null ? RsaCipher.getInstance().decryptString(value) : def;
        }
        catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getBytes(String key, byte[] def) {
        try {
            String value = prefs.getString(key, null);
            return value != null ? RsaCipher.getInstance().decrypt(value) : def;
        }
        catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
