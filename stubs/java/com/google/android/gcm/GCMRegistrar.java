// Stand-in for the GCM client library's GCMRegistrar (not served here): the stand-in keeps no
// receiver or connection, so onDestroy has nothing to release.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    public static void onDestroy(Context context) {
    }
}
