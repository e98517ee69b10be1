/*
 * Sends the zipped log to a StandInServer and checks both ends. settings.json is copied into a
 * temporary folder, so the logs/ folder the server writes beside it is created there and removed
 * after the test. The controller preference points KaisakuLogger at the server's port. presend
 * runs first to build the zip, and its size is then compared with the file the server received.
 */
package jp.privatra.kb.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import jp.privatra.kb.client.StandInServer;
import jp.privatra.kb.client.crypto.EMSharedPreference;
import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class KaisakuLoggerSendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The zip reaches the stand-in (it writes it to logs/ beside its settings) and the log folder is emptied. */
    @Test
    public void sendDeliversZipAndEmptiesLogFolder() throws Exception {
        File settings = new File(folder.getRoot(), "settings.json");
        Files.copy(new File("stubs/server/settings.json").toPath(), settings.toPath());
        StandInServer server = new StandInServer(settings);
        try {
            Context context = RuntimeEnvironment.getApplication();
            SharedPreferencesManager.initialize(context);
            EMSharedPreference.EMEditer ui = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO").edit();
            ui.putString("controller", "localhost:" + server.getPort());
            ui.commit();
            // A call with a code is written to the log file, so presend has something to zip.
            Log.e("KaisakuLoggerSendTest", "TEST0001", "to be sent");
            KaisakuLogger logger = new KaisakuLogger();
            long size = logger.presend();
            assertTrue(size > 0);

            assertEquals(KaisakuLogger.RES_LOG_SEND_OK, logger.send());

            File[] received = new File(folder.getRoot(), "logs").listFiles();
            assertEquals(1, received.length);
            // The received file has the same size as the zip that presend reported.
            assertEquals(size, received[0].length());
            // After a successful send, the app's log folder under filesDir is empty.
            assertEquals(0, new File(context.getFilesDir(), "log").listFiles().length);
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            server.stop();
        }
    }
}
