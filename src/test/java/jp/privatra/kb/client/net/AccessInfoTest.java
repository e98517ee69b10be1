/*
 * Checks how AccessInfo.addAllowedURL widens the allowed list. A URL that names its scheme's
 * default port (80 for http, 443 for https, with the scheme matched without regard to case) is
 * stored as given and again without the port. Any other port, or a default port used with the
 * other scheme, is stored once.
 */
package jp.privatra.kb.client.net;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessInfoTest {

    /** A URL naming its scheme's default port is allowed with and without the port. */
    @Test
    public void defaultPortUrlsAreAddedWithoutThePort() {
        AccessInfo info = new AccessInfo("1");
        info.addAllowedURL("http://intra.example:80/app/");
        info.addAllowedURL("HTTPS://intra.example:443");
        // 8080 is not a default port, so only one entry is stored.
        info.addAllowedURL("http://intra.example:8080/app/");
        // 80 is http's default port, not https's, so the port is kept and only one entry is added.
        info.addAllowedURL("https://intra.example:80/app/");
        assertArrayEquals(new String[] {
                "http://intra.example:80/app/", "http://intra.example/app/",
                "HTTPS://intra.example:443", "HTTPS://intra.example",
                "http://intra.example:8080/app/",
                "https://intra.example:80/app/"}, info.getAllowedURL());
    }
}
