/*
 * Checks that Log calls with a code reach KaisakuLogger's file, and that presend packs that file
 * into log.zip in the cache folder and returns the zip's size. The zip's first entry is read in
 * full to check the format of the written line. deleteAll then leaves presend with nothing to
 * pack.
 */
package jp.privatra.kb.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class KaisakuLoggerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.initialize(context);
    }

    /** Only calls with a code reach the file; presend zips it; deleteAll leaves nothing to send. */
    @Test
    public void codedLogsAreZippedAndDeleted() throws Exception {
        KaisakuLogger logger = new KaisakuLogger();
        Log.d("Test", "no code");
        Log.e("Test", "error without code");
        // With only uncoded calls written, presend returns 0.
        assertEquals(0, logger.presend());

        Log.e("Test", "TEST0001", "coded error");
        long size = logger.presend();
        assertTrue(size > 0);

        File zip = new File(context.getCacheDir(), "log.zip");
        // presend's return value equals the size of cacheDir/log.zip.
        assertEquals(size, zip.length());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertTrue(entry.getName().endsWith(".log"));
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at the end of the entry; each chunk of up to 1024 bytes is appended
            // to content.
            while ((len = in.read(buffer)) != -1) {
                content.write(buffer, 0, len);
            }
        }
        String text = content.toString(StandardCharsets.UTF_8.name());
        // A written line holds the level letter and tag joined by a slash, then the code, then the
        // message.
        assertTrue(text, text.contains("E/Test TEST0001 coded error"));
        assertTrue(text, !text.contains("no code") && !text.contains("without code"));

        logger.deleteAll();
        // 0 again, because nothing is left to zip after deleteAll.
        assertEquals(0, logger.presend());
    }
}
