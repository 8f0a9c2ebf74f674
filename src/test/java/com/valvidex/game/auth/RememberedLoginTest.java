package com.valvidex.game.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvidex.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RememberedLoginTest {

    private SecureLoginStore store;
    private File records;

    @Before
    public void setUp() {
        // Registration must come before the store is built, because the first test later loads
        // "AndroidKeyStore" by name and expects to see exactly the keys the store made.
        AndroidKeyStoreStandIn.register();
        Context context = RuntimeEnvironment.getApplication();
        store = new SecureLoginStore(context);
        // The tests read, copy and corrupt files in this folder, and they assume each saved
        // account becomes one file in it.
        records = new File(context.getNoBackupFilesDir(), "remember-login");
    }

    @Test
    public void storeGivesEachAccountItsOwnPasswordUntilForgotten() throws Exception {
        assertTrue(store.save("Ivan_Petrov", "secret-1"));
        assertTrue(store.save("Anna_Ivanova", "secret-2"));
        assertEquals("secret-1", store.read("Ivan_Petrov"));
        assertEquals("secret-2", store.read("Anna_Ivanova"));
        assertNull(store.read("Oleg_Sidorov"));
        // Only listFiles()[0] is read, and that order is not fixed, so either record may be
        // checked. Both passwords begin with "secret", so either file would fail if it held its
        // password in plain text.
        assertFalse(new String(Files.readAllBytes(records.listFiles()[0].toPath()), "UTF-8").contains("secret"));

        store.forget("Ivan_Petrov");
        assertNull(store.read("Ivan_Petrov"));
        assertEquals("secret-2", store.read("Anna_Ivanova"));

        store.forgetAll();
        assertNull(store.read("Anna_Ivanova"));
        // forgetAll must leave no record file and, as the next lines check, no key alias at all.
        assertEquals(0, records.listFiles().length);
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.aliases().hasMoreElements());
    }

    @Test
    public void movedOrDamagedRecordReadsAsNullAndIsDeleted() throws Exception {
        store.save("Ivan_Petrov", "secret-1");
        File ivan = records.listFiles()[0];
        store.save("Anna_Ivanova", "secret-2");
        // The listing order is not fixed, so Anna's file is taken as whichever file is not Ivan's.
        File anna = records.listFiles()[0].equals(ivan) ? records.listFiles()[1] : records.listFiles()[0];

        // Ivan's record under Anna's name: the account is authenticated data, so it fails.
        Files.copy(ivan.toPath(), anna.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertNull(store.read("Anna_Ivanova"));
        assertFalse(anna.exists());

        byte[] record = Files.readAllBytes(ivan.toPath());
        // Flipping the lowest bit of the last byte damages the record. read must then answer null
        // and delete the file instead of throwing.
        record[record.length - 1] ^= 1;
        Files.write(ivan.toPath(), record);
        assertNull(store.read("Ivan_Petrov"));
        assertFalse(ivan.exists());

        // The key survives a damaged record: a new save reads back.
        store.save("Ivan_Petrov", "secret-3");
        assertEquals("secret-3", store.read("Ivan_Petrov"));
    }

    @Test
    public void rememberHoldsThePasswordOnceForTheSameAccount() {
        RememberLogin login = new RememberLogin();
        login.submit("Ivan_Petrov", "secret", true);
        assertEquals("secret", login.takeConfirmed("Ivan_Petrov"));
        // The held password is handed out once, so a second take for the same account gets null.
        assertNull(login.takeConfirmed("Ivan_Petrov"));

        // An unchecked remember box (false) and an empty password both leave nothing to take.
        login.submit("Ivan_Petrov", "secret", false);
        assertNull(login.takeConfirmed("Ivan_Petrov"));
        login.submit("Ivan_Petrov", "", true);
        assertNull(login.takeConfirmed("Ivan_Petrov"));
        login.submit("Ivan_Petrov", "secret", true);
        assertNull(login.takeConfirmed("Anna_Ivanova"));
        // A take for another account returned null, and after it the right account gets null too,
        // so the held password did not survive that mismatch.
        assertNull(login.takeConfirmed("Ivan_Petrov"));

        login.submit("Ivan_Petrov", "secret", true);
        // reject drops a held password before anyone takes it.
        login.reject();
        assertNull(login.takeConfirmed("Ivan_Petrov"));
    }
}
