/*
 * Lazily created singleton that connects Unity to the rewarded-video calls of HwAdsInterface. Init
 * initializes the SDK once and registers a single listener. IsReadyReward and ShowReward do
 * nothing until the base init flag is set, and the listener reports results back through
 * CallUnity. The rewardVerify flag is shared across callbacks: it is cleared when an ad finishes
 * loading, set when playback completes, and read on close to pick the success or failure message.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsRewardVideoListener;

public class AdsHelper extends BaseHelper {
    private static AdsHelper _ins;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static AdsHelper Instance(){
        if (_ins == null){
            _ins = new AdsHelper();
        }
        return _ins;
    }

    protected String TAG = "AdsHelper#";
    private boolean isInit = false;
    private boolean rewardVerify = false;

    @Override
    public void Init(Activity act) {
        // This guard keeps a repeated Init from initializing the SDK again and registering a
        // second listener.
        if (isInit)
            return;

        // super.Init sets the flag that IsInit checks; without it IsReadyReward and ShowReward
        // would always return early.
        super.Init(act);
        HwAdsInterface.initSDK(act,"YOUR_APP_ID","YOUR_APP_TOKEN","yes","yes","no");
        setRewardListener();

        isInit = true;
    }

    public void SetHwAdjustID(String distinctId, String anonymousId){
        Log.i("hwsdk","HwAdjustAddTaDistinctId() distinctId :" + distinctId);
        HwAdsInterface.hwAdjustAddTa_distinct_id(distinctId,anonymousId);
    }

    //激励相关------------------------------------------------
    public void LoadReward(){ //ignore
    }//预加载激励广告


    public boolean IsReadyReward(){
        if (!IsInit())
            return false;

        return HwAdsInterface.isRewardLoad();
    }//激励广告是否准备完毕


    public void ShowReward(String place){
        if (!IsInit())
            return;
        // When no ad is loaded, ShowReward returns without showing anything and without sending
        // any callback to Unity.
        if (!IsReadyReward())
            return;

        HwAdsInterface.showReward(place);
    }//展示激励广告

    private void setRewardListener(){
        HwAdsInterface.setHwAdsRewardedVideoListener(new HwAdsRewardVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess() {
                // Clearing the flag on each load means a completion from an earlier ad cannot
                // count for the newly loaded one.
                rewardVerify = false;
                CallUnity("RewardADCached", "Ad cached");
                Log.i(TAG, "onRewardedVideoLoadSuccess");

            }
            @Override
            public void onRewardedVideoLoadFailure() {
                Log.i(TAG, "onRewardedVideoLoadFailure");

            }
            @Override
            public void onRewardedVideoStarted() {
                Log.i(TAG, "onRewardedVideoStarted");

            }
            @Override
            public void onRewardedVideoPlaybackError() {
                Log.i(TAG, "onRewardedVideoPlaybackError");

            }
            @Override
            public void onRewardedVideoClicked() {

            }
            @Override
            public void onRewardedVideoClosed() {
                Log.i(TAG, "onRewardedVideoClosed:" + rewardVerify);
                // Example: onRewardedVideoCompleted and then close sends RewardADSuccess; closing
                // before completion leaves the flag false and sends RewardADFail.
                if (rewardVerify) {
                    CallUnity("RewardADSuccess", "激励成功");
                }else {
                    CallUnity("RewardADFail", "激励失败");
                }
            }
            @Override
            public void onRewardedVideoCompleted() {
                rewardVerify = true;
                Log.i(TAG, "onRewardedVideoCompleted!");
            }

            @Override
            public void onAdRevenuePaid(double adinfo) {
            }
       });
    }//激励回调
    //激励相关end------------------------------------------------
}
