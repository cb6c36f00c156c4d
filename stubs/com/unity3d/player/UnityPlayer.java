// Stand-in for Unity's UnityPlayer (the engine is not here): a message to a game object is logged
// as "Object.Method: message" under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
