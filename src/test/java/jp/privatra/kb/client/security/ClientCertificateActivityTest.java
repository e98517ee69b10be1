/*
 * Imports a client certificate through ClientCertificateActivity and checks what is kept
 * afterwards. importWith copies the client-test.kmpcc resource into the cache, opens it with an
 * ACTION_VIEW intent, and types the password into the activity's prompt. It then confirms,
 * dismisses the result dialog and returns that dialog's message. Each test first clears
 * SslSocketFactory's certificate object, so a key store left by another test cannot make a null
 * check fail or pass.
 */
package jp.privatra.kb.client.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.privatra.kb.client.net.SslSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class ClientCertificateActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.initialize(context);
        SslSocketFactory.deleteCerObj();
    }

    /** 証明書ファイル(.kmpcc)を開き、パスワードを入力して結果のメッセージを返す */
    private String importWith(String password) throws Exception {
        // The activity is given a file Uri, so the resource is copied to a real file;
        // REPLACE_EXISTING lets both tests reuse the same path.
        File file = new File(context.getCacheDir(), "client.kmpcc");
        try (InputStream in = getClass().getResourceAsStream("/client-test.kmpcc")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ClientCertificateActivity activity = Robolectric
                .buildActivity(ClientCertificateActivity.class, intent).setup().get();
        // Lets the activity post its password dialog before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the password prompt, whose custom view is used as an EditText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After confirming, the latest dialog is the result, not the prompt.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(result).getMessage().toString();
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the result's positive button finishes the activity whether or not the import
        // worked.
        assertTrue(activity.isFinishing());
        return message;
    }

    @Test
    public void certificateIsKeptShownAndDeleted() throws Exception {
        String message = importWith("testpass");

        assertTrue(message, message.contains("取り込みました"));
        // A successful import writes client.p12 under filesDir.
        assertTrue(new File(context.getFilesDir(), "client.p12").exists());
        String info = ClientCertificateActivity.getClientCerInfo(context);
        assertTrue(info, info.contains("CN=Test Client"));
        assertTrue(info, info.contains("有効期間"));
        // getClientCerExpiredDate returns a date while a certificate is stored and null once
        // deleteAppCer has run.
        assertNotNull(new ClientCertificateActivity().getClientCerExpiredDate(context));

        ClientCertificateActivity.deleteAppCer(context);
        // Both deletions are made before the check that no key store remains.
        SslSocketFactory.deleteCerObj();
        assertNull(SslSocketFactory.getKeyStore());
        assertNull(new ClientCertificateActivity().getClientCerExpiredDate(context));
    }

    @Test
    public void wrongPasswordKeepsNothing() throws Exception {
        String message = importWith("wrong");

        assertTrue(message, message.contains("取り込めませんでした"));
        // A wrong password leaves neither a client.p12 file nor a key store behind.
        assertFalse(new File(context.getFilesDir(), "client.p12").exists());
        assertNull(SslSocketFactory.getKeyStore());
    }
}
