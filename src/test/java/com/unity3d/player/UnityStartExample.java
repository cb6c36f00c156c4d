package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part on the Android host (Robolectric): starts the helpers as Unity's start-up
 * does, shows one rewarded ad once it is ready and prints every message sent to Unity. It asserts
 * nothing; the default `mvn -B test` does not run it: `mvn -B test -Dtest=UnityStartExample` does.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsHelper.Instance().Init(activity);
        EventHelper.Instance().Init(activity);
        CommonHelper.Instance().Init(activity);
        GoogleHelper.Instance().Init(activity);
        shadowOf(Looper.getMainLooper()).idle();

        if (AdsHelper.Instance().IsReadyReward()) {
            AdsHelper.Instance().ShowReward("example");
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }
}
