/*
 * Shared base for the helper singletons: Init stores the activity and sets the flag that IsInit
 * checks, and CallUnity sends messages to the Unity object named BridgeCtrl.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public abstract class BaseHelper {
    protected String TAG = "BaseHelper#";
    private boolean isInit = false;

    protected Activity activity;

    protected void Init(Activity act){
        activity = act;
        isInit = true;
    }

    protected boolean IsInit(){
        if (isInit){
            return true;
        }
        LogE("AdsHelper is not init!");
        return false;
    }

    protected void LogE(String msg){
        Log.e(TAG, msg);
    }

    protected void LogD(String msg){
        Log.d(TAG, msg);
    }

    protected void CallUnity(String func, String msg){
        // A null or empty message is sent as an empty string.
        UnityPlayer.UnitySendMessage("BridgeCtrl", func, (msg == null || msg.isEmpty() ? "" : msg));
    }
}
