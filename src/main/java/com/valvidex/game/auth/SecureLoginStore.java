/*
 * Keeps one password per account in the app's no-backup storage, encrypted with AES-GCM under an
 * Android Keystore key that is created on first use. save encrypts with the account bytes as
 * associated data and writes the IV, then the ciphertext, to a temporary file, which is renamed
 * over the record named by a hash of the account; read reverses these steps. Any failure in read
 * or save deletes that account's record, and a key failure wipes every record and the key. Public
 * methods synchronize on the instance, so its reads, writes and deletes don't interleave.
 */
package com.valvidex.game.auth;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores one encrypted password record per account. */
public final class SecureLoginStore {
    /**
     * forgetAll deletes the key under this alias, so the next key() call generates a new one.
     */
    private static final String ALIAS = "donrussian.remember.v1";
    private final File directory;

    public SecureLoginStore(Context context) {
        this.directory = new File(context.getNoBackupFilesDir(), "remember-login");
    }

    /**
     * Randomized encryption is required, so the cipher must pick the IV itself; save relies on
     * this and reads it back with getIV().
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    private File file(String account) throws Exception {
        // A 32-byte SHA-256 digest encodes to 44 URL-safe characters, so any account yields a
        // valid file name; a null account throws here.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
        return new File(directory, Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    public synchronized String read(String account) {
        try {
            File target = file(account);
            if (!target.exists()) {
                return null;
            }
            byte[] record;
            try (FileInputStream input = new FileInputStream(target)) {
                // A record is a 12-byte IV, the ciphertext and a 16-byte tag, so 29 bytes allows a
                // one-byte password; a 5-byte password gives 12+5+16 = 33 bytes.
                if (target.length() < 29 || target.length() > 2048) {
                    throw new Exception("Invalid encrypted record");
                }
                record = new byte[(int) target.length()];
                int offset = 0;
                // A single read call may return fewer bytes than asked for, so it loops until the
                // buffer is full or the stream ends.
                while (offset < record.length) {
                    int read = input.read(record, offset, record.length - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                if (offset != record.length) {
                    throw new Exception("Incomplete encrypted record");
                }
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(record, 0, 12)));
            // Binding the account as associated data makes a record copied under another account's
            // name fail authentication in doFinal, which the catch then deletes.
            cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
            byte[] password = cipher.doFinal(record, 12, record.length - 12);
            try {
                return new String(password, StandardCharsets.UTF_8);
            } finally {
                // Only the byte copy is zeroed; the returned String keeps the text.
                Arrays.fill(password, (byte) 0);
            }
        } catch (Exception failure) {
            recover(failure);
            forget(account);
            return null;
        }
    }

    public synchronized boolean save(String account, String password) {
        byte[] source = password.getBytes(StandardCharsets.UTF_8);
        File temporary = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed here, so the cipher generates one.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(source);
            File target = file(account);
            temporary = new File(directory, target.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(cipher.getIV());
                output.write(encrypted);
                // Data is flushed to disk before the rename, so the record that appears under the
                // final name is complete.
                output.getFD().sync();
            }
            if (!temporary.renameTo(target)) {
                throw new Exception("Cannot replace encrypted record");
            }
            return true;
        } catch (Exception failure) {
            recover(failure);
            // A failed save also removes any older record for this account.
            forget(account);
            return false;
        } finally {
            Arrays.fill(source, (byte) 0);
            if (temporary != null) {
                // After a successful rename the temporary name no longer exists, so this only
                // removes leftovers from a failure.
                temporary.delete();
            }
        }
    }

    private void recover(Exception failure) {
        // Walks the whole cause chain, because a key error may be wrapped in another exception.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof InvalidKeyException || cause instanceof UnrecoverableKeyException) {
                forgetAll();
                return;
            }
        }
    }

    public synchronized void forget(String account) {
        try {
            file(account).delete();
        } catch (Exception ignored) {
        }
    }

    public synchronized void forgetAll() {
        // listFiles returns null when the directory doesn't exist yet.
        File[] records = directory.listFiles();
        if (records != null) {
            for (File record : records) {
                record.delete();
            }
        }
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {
        }
    }
}
