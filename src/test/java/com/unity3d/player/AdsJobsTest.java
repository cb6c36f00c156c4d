package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = Bridge.freshStart();
        AdsHelper.Instance().Init(activity);
        Bridge.idle();
    }

    @Test
    public void rewardedAdLoadsAndAWatchedVideoIsRewarded() {
        assertTrue(Bridge.unity().contains("BridgeCtrl.RewardADCached: Ad cached"));
        assertTrue(AdsHelper.Instance().IsReadyReward());

        AdsHelper.Instance().ShowReward("menu");
        Bridge.idle();

        System.out.println(Bridge.unity());
        assertTrue(Bridge.unity().contains("BridgeCtrl.RewardADSuccess: 激励成功"));
        assertFalse(Bridge.unity().contains("BridgeCtrl.RewardADFail: 激励失败"));
    }
}
