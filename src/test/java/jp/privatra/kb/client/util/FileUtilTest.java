/*
 * Checks FileUtil's content-type map and its file-extension helper; neither needs Android, so no
 * Robolectric runner is used.
 */
package jp.privatra.kb.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;

public class FileUtilTest {

    /** One map, read from content type to extension and from extension to content type. */
    @Test
    public void contentTypeMapReadsBothWays() {
        HashMap<String, String> map = FileUtil.getContentTypeMap();
        assertEquals("pdf", map.get("application/pdf"));
        assertEquals("application/pdf", map.get("pdf"));
        assertEquals("jpg", map.get("image/jpeg"));
        assertEquals("image/jpeg", map.get("jpeg"));
    }

    @Test
    public void extensionHasNoDot() {
        // The dot in the folder a.b is ignored, so the result is pdf. A name with no dot gives an
        // empty string.
        assertEquals("pdf", FileUtil.getFileExtension("/data/files/a.b/1700.pdf"));
        assertEquals("", FileUtil.getFileExtension("/data/files/a.b/readme"));
    }
}
