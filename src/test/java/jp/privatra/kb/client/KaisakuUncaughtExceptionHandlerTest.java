/*
 * Calls the crash handler directly with a made-up exception and checks its three effects. The
 * exception and its stack must reach the app's log folder, and the image folder must be emptied.
 * The same exception must then be handed to the previously saved handler. That saved handler is
 * replaced by reflection beforehand with one that only records what it gets, so the hand-off can
 * be observed.
 */
package jp.privatra.kb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.privatra.kb.client.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class KaisakuUncaughtExceptionHandlerTest {

    /** The stack goes to the log file, the image folder is emptied, the earlier handler runs. */
    @Test
    public void crashIsLoggedAndCleanedUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.initialize(context);
        // One file is put in the image folder so the cleanup has something to delete.
        File imageDir = new File(context.getFilesDir(), "kaisakuImageDir");
        imageDir.mkdirs();
        assertTrue(new File(imageDir, "1.jpg").createNewFile());

        final Throwable[] delegated = new Throwable[1];
        // Set with a null target, so the field is static; it holds the handler the crash handler
        // passes the exception on to.
        Field saved = KaisakuUncaughtExceptionHandler.class.getDeclaredField("savedUncaughtExceptionHandler");
        saved.setAccessible(true);
        saved.set(null, new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                delegated[0] = ex;
            }
        });

        // The handler is built with a created Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        IllegalStateException crash = new IllegalStateException("crash for test");
        new KaisakuUncaughtExceptionHandler(activity).uncaughtException(Thread.currentThread(), crash);

        // Every file in the log folder is joined, so the checks do not depend on how the log is
        // named or split.
        String log = "";
        for (File file : new File(context.getFilesDir(), "log").listFiles()) {
            log += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(log, log.contains("KUEH0001 java.lang.IllegalStateException: crash for test"));
        // Stack frames are written as class#method(, so this test method's own frame must appear.
        assertTrue(log, log.contains("at " + getClass().getName() + "#crashIsLoggedAndCleanedUp("));
        assertEquals(0, imageDir.listFiles().length);
        // The very same object, not an equal one, must reach the earlier handler.
        assertSame(crash, delegated[0]);
    }
}
