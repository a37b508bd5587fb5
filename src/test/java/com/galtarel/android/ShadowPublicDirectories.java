package com.galtarel.android;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Android puts a public directory under the external storage even when its name starts with "/"
 * ("/galtarel/downloaded"); Robolectric's own shadow resolves such a name to the machine's root. This one keeps it
 * in the test's temporary external storage, as a device does.
 */
@Implements(Environment.class)
public class ShadowPublicDirectories extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(ShadowEnvironment.getExternalStorageDirectory(), type);
    }
}
