/*
 * Checks that PermissionHelper passes each permission result to its callback as a full permission
 * name and an int result, and that release stops delivery.
 */
package com.epson.moverio.util;

import static org.junit.Assert.assertEquals;

import com.epson.moverio.LibraryReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
    }

    @Test
    public void resultsReachTheCallbackUntilRelease() {
        List<String> heard = new ArrayList<>();
        PermissionHelper helper = new PermissionHelper(RuntimeEnvironment.getApplication(),
                (permission, result) -> heard.add(permission + "=" + result));
        String[] types = {PermissionHelper.PERMISSION_TYPE_CAMERA, PermissionHelper.PERMISSION_TYPE_RECORD_AUDIO};

        // One callback is made per permission, in array order. Granted arrives as 0 and denied as
        // -1, under the android.permission names.
        helper.onRequestPermissionsResult(1, types, new int[]{PermissionHelper.PERMISSION_GRANTED, PermissionHelper.PERMISSION_DENIED});
        assertEquals(Arrays.asList("android.permission.CAMERA=0", "android.permission.RECORD_AUDIO=-1"), heard);

        helper.release();
        // After release, results are dropped without throwing, and the count stays at 2.
        helper.onRequestPermissionsResult(1, types, new int[]{0, 0});
        assertEquals(2, heard.size());
    }
}
