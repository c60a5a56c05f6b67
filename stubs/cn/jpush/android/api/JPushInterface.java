// Stand-in for the JPush push SDK (a push server, none here): keeps the device's tags; statistics calls do nothing.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static Set<String> sTags = Collections.emptySet();

    /** Replaces this device's tags and answers the callback with code 0. */
    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        sTags = Collections.unmodifiableSet(new HashSet<String>(tags));
        if (callback != null) {
            callback.gotResult(0, null, sTags);
        }
    }

    /** The tags last set on this device. */
    public static Set<String> getTags(Context context) {
        return sTags;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
