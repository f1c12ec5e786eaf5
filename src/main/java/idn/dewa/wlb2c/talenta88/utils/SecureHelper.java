/*
 * Encrypts the password with AES-GCM and a 256-bit key generated on first use. It stores the
 * 12-byte IV followed by the ciphertext, Base64-encoded, under the username in the secure_helper
 * file. getCredentials splits the IV back off and decrypts the rest, checking the 128-bit tag. It
 * returns "" on any decoding or decryption failure. The key is stored in that same file under
 * secret_key, which is why deleteData puts it back after clearing. The due date is a millisecond
 * count, as setDueDate makes, and "" means no limit.
 */
package idn.dewa.wlb2c.talenta88.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the remembered password under its username, AES-encrypted with a key made once and kept
 * in this helper's own private preferences; the remember-me state and its due date are kept in
 * PreferenceConnector's file.
 */
public class SecureHelper {

    private static final String PREF_NAME = "secure_helper";
    private static final String KEY_NAME = "secret_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Stored values start with this many IV bytes, so changing it makes earlier stored passwords
     * fail to decrypt.
     */
    private static final int IV_LENGTH = 12;

    private final Context context;
    private final SharedPreferences preferences;

    public SecureHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the password saved for the username, or "" when there is none or the due date has
     * passed.
     */
    public String getCredentials(String username) {
        String dueDate = PreferenceConnector.readString(context, "REMEMBER_DUE_DATE", "");
        String stored = preferences.getString(username, null);
        // An empty due date never expires; otherwise it must parse as a long, e.g. a due date of
        // 1000 with the clock at 2000 returns "".
        if (stored == null || (!"".equals(dueDate) && Long.parseLong(dueDate) < System.currentTimeMillis())) {
            return "";
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes of the stored data, and 128 is the tag length
            // in bits.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // The rest is ciphertext plus tag, e.g. a 5-byte password stores 12 + 5 + 16 = 33
            // bytes and decrypts from offset 12 with length 21.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Writes both values to PreferenceConnector's file exactly as given.
     */
    public void updateRememberPref(boolean rememberMe, String dueDate, int days) {
        PreferenceConnector.writeBoolean(context, "REMEMBER_ME", rememberMe);
        PreferenceConnector.writeString(context, "REMEMBER_DUE_DATE", dueDate);
    }

    /**
     * Returns the due date the given number of days from now, in milliseconds.
     */
    public String setDueDate(int days) {
        // For example 30 days adds 30 × 86,400,000 = 2,592,000,000 ms to the current time.
        return String.valueOf(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
    }

    public void secureCredentials(String password, String username) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means the same password stores different text each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            // In GCM, doFinal appends the 16-byte tag after the encrypted bytes.
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            // Replaces any earlier value for this username.
            preferences.edit().putString(username, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            // On failure nothing is written, so any earlier value for the username stays.
            e.printStackTrace();
        }
    }

    /**
     * Deletes every saved credential and the due date; the key stays.
     */
    public void deleteData() {
        // The key is read before clear so it can be written back; if none was made yet, null is
        // written, which SharedPreferences treats as removing the key.
        String key = preferences.getString(KEY_NAME, null);
        preferences.edit().clear().putString(KEY_NAME, key).apply();
        PreferenceConnector.writeString(context, "REMEMBER_DUE_DATE", "");
    }

    /**
     * Returns the stored key rebuilt from its bytes. On the first call it generates a 256-bit AES
     * key, stores it Base64-encoded and returns it.
     */
    private SecretKey getKey() throws GeneralSecurityException {
        String encoded = preferences.getString(KEY_NAME, null);
        if (encoded != null) {
            return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        preferences.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
        return key;
    }
}
