// Stand-in for the AppLovin SDK's entry point (its service is not reached here): it
// logs what it is told under the tag "AppLovinSdk".
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        // Only logs, whereas AppLovin's initializeSdk starts the SDK.
        Log.i("AppLovinSdk", "initializeSdk: " + context.getPackageName());
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public static class AppLovinSdkSettings {
        public void setUserIdentifier(String userIdentifier) {
            Log.i("AppLovinSdk", "setUserIdentifier: " + userIdentifier);
        }
    }

    public static class AppLovinEventService {
        public void trackEvent(String name, Map<String, ?> parameters) {
            // Only logs, whereas AppLovin sends the event.
            Log.i("AppLovinSdk", "trackEvent: " + name + " " + parameters);
        }
    }
}
