/*
 * Wraps an Android SharedPreferences file whose values are encrypted with Config.customerKey and
 * stored as Base64. One extra entry holds an encrypted hash of the other entries. put, remove and
 * clear each commit their change and then call generateHash to rewrite that entry. The constructor
 * recomputes the hash over the other entries and logs when it differs from the decrypted stored
 * one. getInstance keeps one shared instance, built from the first Context it receives.
 */
package com.caldefen.android.internal.vguard.secure.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;

import java.util.Map;

public class SecurePreferences {
    /**
     * The file is named after the hex hashCode of this string, not the string itself.
     */
    private static final String PREF_NAME = new String(new char[]{'s', 'e', 'c', 'r', 'e', 't'});
    /**
     * Preference key under which the encrypted integrity hash is stored.
     */
    private static final String HASH_KEY = new String(new char[]{'a', 's', 'k', '3', 'k', '2', 'c', 'n', 'm', 'a', '1', 'k', 'k', 'd', 'f', 'k', 'e', 'o', 't', 'p', 'h', 'l', 'q', 'n', '6', '3'});
    private static final String TAG = "SecurePreferences";
    private static SecurePreferences secPref;
    private SharedPreferences preferences;

    public SecurePreferences(Context context)
            throws SecurePreferencesException {
        this.preferences = context.getSharedPreferences(
                Integer.toHexString(PREF_NAME.hashCode()), Context.MODE_PRIVATE);
        // get decrypts the stored hash. It is null when no hash entry exists yet, and then no
        // check is made.
        String old_hash = get(HASH_KEY);
        if (old_hash != null) {
            // Keeps the raw encrypted entry so it can be written back unchanged after the
            // temporary removal.
            String storedHash = preferences.getString(HASH_KEY, "");
            // The hash entry is removed before hashing so the map matches the one generateHash
            // hashed, which also left it out.
            preferences.edit().remove(HASH_KEY).commit();
            Map<String, ?> allPrefs = preferences.getAll();
            String cur_hash = Integer.toHexString(allPrefs.hashCode());
            // Puts the original entry back, so loading leaves the file as it was found.
            preferences.edit().putString(HASH_KEY, storedHash).commit();
            // Compares the decrypted stored hex string with the hex hashCode of the current map. A
            // mismatch is only logged.
            if (!(old_hash.equals(cur_hash))) {
                Log.e(TAG, "hashes mismatch");
            }
        }
    }

    public synchronized void put(String key, String value) {
        // A null value deletes the key instead of storing it.
        if (value == null) {
            preferences.edit().remove(key).commit();
        } else {
            String secureValueEncoded = encrypt(value);
            preferences.edit().putString(key, secureValueEncoded).commit();
        }
        generateHash();
    }

    /**
     * Later calls return the existing instance and ignore ctx.
     */
    public static SecurePreferences getInstance(Context ctx) {
        if (secPref == null)
            secPref = new SecurePreferences(ctx);
        return secPref;
    }

    /**
     * Checks raw presence without decrypting, and sees the hash key like any other key.
     */
    public synchronized boolean containsKey(String key) {
        return preferences.contains(key);
    }

    public synchronized void remove(String key) {
        preferences.edit().remove(key).commit();
        generateHash();
    }

    /**
     * An absent key gives null. A present value is Base64-decoded and then decrypted.
     */
    public synchronized String get(String key) throws SecurePreferencesException {
        if (preferences.contains(key)) {
            String securedEncodedValue = preferences.getString(key, "");
            return decrypt(securedEncodedValue);
        }
        return null;
    }

    public synchronized void clear() {
        preferences.edit().clear().commit();
        generateHash();
    }

    private String encrypt(String value) throws SecurePreferencesException {
        byte[] ciphertext = new byte[0];
        // With no customer key the ciphertext stays a zero-length array, so the stored string
        // encodes zero bytes.
        if (Config.customerKey != null) {
            ciphertext = SimpleCryptoUtil.newEncrypt(value.getBytes(), Config.customerKey);
        }
        return Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }


    private String decrypt(String securedEncodedValue) {
        byte[] ciphertext = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] plaintext = new byte[0];
        // With no customer key no decryption runs, and the result is built from zero bytes.
        if (Config.customerKey != null) {
            plaintext = SimpleCryptoUtil.newDecrypt(ciphertext, Config.customerKey);
        }
        // Uses the platform default charset, as value.getBytes() does in encrypt, so the two
        // round-trip consistently.
        return new String(plaintext);
    }

    // Stores an encrypted hash of all other entries so tampering can be detected on load
    private void generateHash() {
        // Removing the previous hash first keeps it out of the map being hashed.
        this.preferences.edit().remove(HASH_KEY).commit();
        Map<String, ?> allPrefs = preferences.getAll();
        // The hex hashCode string is encrypted the same way as any stored value.
        String secureValueEncoded = this.encrypt(Integer.toHexString(allPrefs.hashCode()));
        preferences.edit().putString(HASH_KEY, secureValueEncoded).commit();
    }

    /**
     * Unchecked, so the throws clauses on the constructor and get force no handling on callers.
     */
    public static class SecurePreferencesException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

}
