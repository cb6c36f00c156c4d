package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.hw.hwadssdk.HwAdsMain;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part for the tests: fresh helper singletons, a running activity, and what reached
 * Unity or a service as the stand-ins logged it.
 */
public final class Bridge {
    private Bridge() {
    }

    /** Forgets the process-wide singletons, as a new start of the game would. */
    public static Activity freshStart() throws Exception {
        for (Class<?> helper : new Class<?>[]{AdsHelper.class, EventHelper.class, CommonHelper.class, GoogleHelper.class}) {
            setStatic(helper, "_ins", null);
        }
        setStatic(HwAdsMain.class, "instance", null);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages of one tag, oldest first. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> unity() {
        return logs("Unity");
    }

    /** The last message of a tag that contains the text, or null. */
    public static String last(String tag, String text) {
        String found = null;
        for (String message : logs(tag)) {
            if (message.contains(text)) {
                found = message;
            }
        }
        return found;
    }

    /** Waits up to five seconds for a message of a tag that another thread logs. */
    public static boolean await(String tag, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (last(tag, text) != null) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
