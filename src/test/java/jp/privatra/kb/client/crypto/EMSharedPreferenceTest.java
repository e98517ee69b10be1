/*
 * Covers EMSharedPreference, the encrypting wrapper over Android SharedPreferences, and
 * EMHAESCipher, which it uses. Values of every supported type are written through an editor, read
 * back through a fresh instance and checked against the raw file for plain text. The tests also
 * check that a different key neither finds the stored names nor decrypts the stored values, and
 * that the cipher gives the same output for the same input and key. That sameness lets an
 * encrypted name work as a lookup key. Typed getters fall back to their defaults on missing or
 * unparseable values.
 */
package jp.privatra.kb.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import javax.crypto.BadPaddingException;

import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class EMSharedPreferenceTest {

    /**
     * Name of the user-info preferences file, read both through the manager and raw from Android.
     */
    private static final String UI = "SHAREDPREFERENCE_NAME_USERINFO";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before SharedPreferencesManager.getSharedPreferences is used.
        SharedPreferencesManager.initialize(context);
    }

    /** Each type comes back through a new instance; the file holds no plain names or values. */
    @Test
    public void valuesComeBackAndAreStoredEncrypted() throws Exception {
        EMSharedPreference.EMEditer editer = SharedPreferencesManager.getSharedPreferences(UI).edit();
        editer.putString("userId", "user01");
        editer.putBoolean("flag", true);
        editer.putInt("agentPort", 8888);
        editer.putLong("time", 1700000000000L);
        editer.commit();

        EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(UI);
        assertEquals("user01", sp.getString("userId", null));
        assertTrue(sp.getBoolean("flag", false));
        assertEquals(8888, sp.getInt("agentPort", 0));
        assertEquals(1700000000000L, sp.getLong("time", 0));

        Map<String, ?> raw = context.getSharedPreferences(UI, Context.MODE_PRIVATE).getAll();
        // Four puts give four raw entries, one per name, with no extra bookkeeping entries.
        assertEquals(4, raw.size());
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            String text = entry.getKey() + "=" + entry.getValue();
            for (String plain : new String[] {"userId", "user01", "flag", "true", "agentPort", "8888", "time", "1700000000000"}) {
                // Each name and each value, including numbers and booleans, must be absent from
                // every stored name=value pair.
                assertFalse(text, text.contains(plain));
            }
        }
    }

    /** Another key finds none of the stored names and cannot decrypt the stored values. */
    @Test
    public void wrongKeyReadsNothing() throws Exception {
        SharedPreferences raw = context.getSharedPreferences("test", Context.MODE_PRIVATE);
        EMSharedPreference.EMEditer editer = EMSharedPreference.getInstance(raw, "key-A").edit();
        editer.putString("userId", "user01");
        editer.commit();

        // A different key gives a different stored name for "userId", so the lookup misses and the
        // default is returned.
        assertEquals("none", EMSharedPreference.getInstance(raw, "key-B").getString("userId", "none"));

        EMHAESCipher other = new EMHAESCipher("key-B");
        other.init();
        try {
            // The one stored value, encrypted under key-A, fails its padding check when decrypted
            // under key-B.
            other.decryptData((String) raw.getAll().values().iterator().next());
            fail("decrypted with the wrong key");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void cipherGivesOneOutputPerInputAndKey() throws Exception {
        EMHAESCipher a1 = new EMHAESCipher("key-A");
        a1.init();
        EMHAESCipher a2 = new EMHAESCipher("key-A");
        a2.init();
        EMHAESCipher b = new EMHAESCipher("key-A2");
        b.init();
        // Two instances with the same key give identical ciphertext, which is why a name encrypted
        // on write can be found again on read.
        assertEquals(a1.encryptData("terminalId"), a2.encryptData("terminalId"));
        assertNotEquals(a1.encryptData("terminalId"), b.encryptData("terminalId"));
        // Round-trips a non-ASCII string to check the character encoding on both sides.
        assertEquals("端末", a2.decryptData(a1.encryptData("端末")));
    }

    @Test
    public void gettersFallBack() throws Exception {
        EMSharedPreference sp = EMSharedPreference.getInstance(
                context.getSharedPreferences("test", Context.MODE_PRIVATE), "key-A");
        assertEquals("def", sp.getString("missing", "def"));
        assertTrue(sp.getBoolean("missing", true));
        assertEquals(7, sp.getInt("missing", 7));
        assertEquals(7L, sp.getLong("missing", 7L));

        EMSharedPreference.EMEditer editer = sp.edit();
        editer.putString("text", "abc");
        editer.commit();
        // 数値でない値は既定値、"true"以外の値はfalse
        assertEquals(7, sp.getInt("text", 7));
        assertEquals(7L, sp.getLong("text", 7L));
        // Any stored string other than "true" reads as false, even though the default passed here
        // is true.
        assertFalse(sp.getBoolean("text", true));

        // After remove, the string getter falls back to its default again.
        sp.remove("text");
        assertEquals("def", sp.getString("text", "def"));
    }
}
