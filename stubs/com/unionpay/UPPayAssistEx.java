// Stand-in for the UnionPay payment plugin helper (the plugin is a device app, none here).
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {
    /** There is no plugin to install on this device: returns false. */
    public static boolean installUPPayPlugin(Context context) {
        return false;
    }
}
