// Stand-in for the system's media scanner (Robolectric's never calls back): reports each path
// once, with a file URI where the file exists and null where not.
package com.veldelio.mm2.standin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            File file = new File(path);
            callback.onScanCompleted(path, file.exists() ? Uri.fromFile(file) : null);
        }
    }
}
