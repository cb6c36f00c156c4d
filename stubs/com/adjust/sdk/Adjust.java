// Stand-in for the Adjust SDK (the attribution service is not reached here): every event and ad
// revenue is logged with all its parameters under the tag "Adjust"; the adid is made once per
// install and kept in the app's preferences; attribution is organic.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Adjust {
    private static final Map<String, String> globalCallbackParameters = new LinkedHashMap<>();
    private static Context context;

    public static void initSdk(AdjustConfig config) {
        context = config.context;
        Log.i("Adjust", "initSdk appToken=" + config.appToken + " environment=" + config.environment);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent token=" + event.eventToken + " revenue=" + event.revenue + " " + event.currency
                + " callback=" + event.callbackParameters + " partner=" + event.partnerParameters
                + " global=" + globalCallbackParameters);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("Adjust", "trackAdRevenue source=" + adRevenue.source + " revenue=" + adRevenue.revenue + " "
                + adRevenue.currency + " network=" + adRevenue.network + " unit=" + adRevenue.unit
                + " placement=" + adRevenue.placement);
    }

    public static void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    /** Answers null until the SDK is started, as no install is known then. */
    public static void getAdid(OnAdidReadListener listener) {
        String adid = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("adjust_install", Context.MODE_PRIVATE);
            adid = prefs.getString("adid", null);
            if (adid == null) {
                adid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("adid", adid).apply();
            }
        }
        listener.onAdidRead(adid);
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        listener.onAttributionRead(attribution);
    }
}
