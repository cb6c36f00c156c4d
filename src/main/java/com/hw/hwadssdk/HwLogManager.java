package com.hw.hwadssdk;

import android.util.Log;

/**
 * Info logging for the SDK.
 */
public class HwLogManager {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
