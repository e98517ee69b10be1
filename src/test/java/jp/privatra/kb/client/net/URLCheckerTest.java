/*
 * Checks URLChecker's access rules against lists stored in the KAISAKUBROWSER preferences. setUp
 * writes a data_access JSON, holding domains with ports and URL prefixes, and a data_extPageWl
 * JSON of external pages. Each test then asks URLChecker or SessionControler for a verdict. The
 * session test also writes a sessionId into USERINFO and an e_st value, and it starts the timer
 * before any elapsed time is checked.
 */
package jp.privatra.kb.client.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class URLCheckerTest {

    /**
     * Editor kept from setUp so sessionTime can add e_st to the same KAISAKUBROWSER store the
     * lists live in.
     */
    private EMSharedPreference.EMEditer kb;

    @Before
    public void setUp() throws Exception {
        // Called before any getSharedPreferences call, as every test in this set does.
        SharedPreferencesManager.initialize(RuntimeEnvironment.getApplication());
        kb = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").edit();
        kb.putString("data_access", "{\"domains\":[{\"domain\":\"intra.example\",\"port\":80},"
                + "{\"domain\":\"secure.intra\",\"port\":443}],"
                + "\"urls\":[\"http://apps.intra:8080/allowed/\",\"http://old.intra:80/p/\",\"http://plain.intra/q/\"]}");
        kb.putString("data_extPageWl", "{\"urls\":[\"https://www.example.com/\"]}");
        // Both lists are committed here, before any test reads them through URLChecker.
        kb.commit();
    }

    /** A domain is allowed on its port only; a URL without a port means 80 or 443. */
    @Test
    public void domainsAndPorts() {
        assertTrue(URLChecker.isAccept("http://intra.example/index.html"));
        // The test expects host matching to ignore case, and an explicit :80 to equal the listed
        // port.
        assertTrue(URLChecker.isAccept("http://Intra.Example:80/index.html"));
        assertTrue(URLChecker.isAccept("https://secure.intra/a"));
        // 8080 differs from the listed 80; in the next case, https without a port means 443, which
        // is listed only for secure.intra.
        assertFalse(URLChecker.isAccept("http://intra.example:8080/index.html"));
        assertFalse(URLChecker.isAccept("https://intra.example/index.html"));
        assertFalse(URLChecker.isAccept("http://other.example/index.html"));
    }

    /** An allowed URL is a prefix; a default port on either side does not matter. */
    @Test
    public void urlPrefixes() {
        assertTrue(URLChecker.isAccept("http://apps.intra:8080/allowed/a.html"));
        assertFalse(URLChecker.isAccept("http://apps.intra:8080/other/a.html"));
        // With no port, http means 80, which does not match the listed :8080 prefix.
        assertFalse(URLChecker.isAccept("http://apps.intra/allowed/a.html"));
        // The listed prefix carries :80, and the URL has no port; both sides still match.
        assertTrue(URLChecker.isAccept("http://old.intra/p/a.html"));
        // The reverse case: the listed prefix has no port, and the URL gives :80.
        assertTrue(URLChecker.isAccept("http://plain.intra:80/q/a.html"));
    }

    @Test
    public void externalPagesGoByTheirOwnList() {
        assertTrue(URLChecker.isAllowedExtPage("https://www.example.com/news"));
        assertFalse(URLChecker.isAllowedExtPage("https://www.example.org/"));
        // Being on the external-page list does not make a URL pass isAccept.
        assertFalse(URLChecker.isAccept("https://www.example.com/news"));
    }

    /** The session is open until e_st minutes have passed since the timer started; 0 never ends it. */
    @Test
    public void sessionTime() throws Exception {
        EMSharedPreference.EMEditer ui = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO").edit();
        ui.putString("sessionId", "S1");
        ui.commit();
        // An e_st of 1 minute gives a 60000 ms limit.
        kb.putInt("e_st", 1);
        kb.commit();
        SessionControler.startTimer();
        long now = System.currentTimeMillis();

        assertTrue(URLChecker.checkSession("http://intra.example/"));
        // now is read after startTimer, so at now+59000 less than 60000 ms has passed, and at
        // now+60000 at least 60000 ms has; the limit itself counts as over.
        assertFalse(SessionControler.isOverTime(now + 59000));
        assertTrue(SessionControler.isOverTime(now + 60000));

        kb.putInt("e_st", 0);
        kb.commit();
        // Ten hours later (36000000 ms) is not over time; the test expects the new e_st to apply
        // without restarting the timer.
        assertFalse(SessionControler.isOverTime(now + 36000000));
    }
}
