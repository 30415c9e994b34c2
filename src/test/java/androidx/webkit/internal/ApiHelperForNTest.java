/*
 * Checks under Robolectric that, after the first outline helper call, editorInfo.contentMimeTypes
 * equals the given MIME array, and that the RemoteUserInfo the second call returns reports the
 * package name, pid and uid passed in.
 */
package androidx.webkit.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.session.MediaSessionManager;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperForNTest {

    @Test
    public void helpersBuildAndSetPlatformObjects() {
        EditorInfo editorInfo = new EditorInfo();
        String[] mimeTypes = {"image/png", "image/gif"};
        ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(editorInfo, mimeTypes);
        // assertArrayEquals compares contents, so an equal copy of the array would pass as well as
        // the same array.
        assertArrayEquals(mimeTypes, editorInfo.contentMimeTypes);

        MediaSessionManager.RemoteUserInfo userInfo =
                ApiHelperForN$$ExternalSyntheticApiModelOutline0.m("com.example.player", 12, 10001);
        assertEquals("com.example.player", userInfo.getPackageName());
        assertEquals(12, userInfo.getPid());
        assertEquals(10001, userInfo.getUid());
    }
}
