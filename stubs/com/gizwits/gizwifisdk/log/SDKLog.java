// Stand-in for the Wi-Fi device SDK's logger: a small working replacement used here under
// Robolectric; not the vendor's code. It only writes to android.util.Log.
package com.gizwits.gizwifisdk.log;

import android.util.Log;

public class SDKLog {

    private static final String TAG = "SDKLog";

    public static void c(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
