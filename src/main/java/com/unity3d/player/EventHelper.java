/*
 * Singleton that forwards game analytics from Unity to Firebase Analytics and to HwAdsInterface.
 * Init gets the FirebaseAnalytics instance and logs a GameStart event on every Init call. Event,
 * EventAdjust and EventShare need Init first and return silently otherwise; TrackAppLovinEvent has
 * no such check. JSON strings from Unity are parsed with Gson into maps.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hw.hwadssdk.HwAdsInterface;

import java.util.Map;

public class EventHelper extends BaseHelper  {
    private static EventHelper _ins;

    public static EventHelper Instance(){
        if (_ins == null){
            _ins = new EventHelper();
        }
        return _ins;
    }

    protected String TAG = "EventHelper#";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void Init(Activity act) {
        super.Init( act);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);

        Bundle bundle = new Bundle();
        bundle.putString("GameStart","1");
        mFirebaseAnalytics.logEvent("GameStart", bundle);
    }

    //unity上报事件
    public void Event(String eventName, String jsonParam){
        if (!IsInit())
            return;

        // jsonParam is a JSON object whose members become the event's parameters; JSON numbers
        // arrive from Gson as Double.
        Map<String,Object> params = new Gson().fromJson(jsonParam, new TypeToken<Map<String,Object>>(){}.getType());
        Bundle bundle = new Bundle();
        // Numbers become double parameters and every other value becomes its String.valueOf text.
        // Example: {"level":3,"mode":"hard"} gives level=3.0 and mode="hard".
        for (Map.Entry<String,Object> param : params.entrySet()) {
            if (param.getValue() instanceof Number) {
                bundle.putDouble(param.getKey(), ((Number) param.getValue()).doubleValue());
            } else {
                bundle.putString(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
    public String GetSSID(){
        if (!IsInit())
            return "";

        return "";
    }//adjust 相关


    public void EventAdjust(String cost, String orderID, String productName, String currency, int amount, String receipt){
        if (!IsInit())
            return;

        // Sends the purchase under the fixed name "HwPurchase", with an empty string as the last
        // argument.
        HwAdsInterface.HwAnalyticsPurchaseSecondVerify("HwPurchase", cost, orderID, productName, currency, amount, receipt,"");
    }

    public void EventShare(String placement, String labals, String encryptedData, String eventKey) {
        if (!IsInit())
            return;

        HwAdsInterface.HwAnalyticsUserNew(placement, labals, encryptedData, eventKey);

        Bundle bundle = new Bundle();
        // labals serves as both the event name and the parameter key, with placement as the value.
        // Example: ("menu","share") logs event share with share="menu".
        bundle.putString(labals,placement);
        mFirebaseAnalytics.logEvent(labals, bundle);
    }

    public void TrackAppLovinEvent(String placement, String eventKey) {
        // eventKey must be a JSON object; it is parsed into a map and passed with placement to
        // HwAdsInterface.
        Map<String,Object> event = new Gson().fromJson(eventKey, new TypeToken<Map<String,Object>>(){}.getType());
        HwAdsInterface.trackAppLovinEvent(placement, event);
    }
    //adjust 相关end
}
