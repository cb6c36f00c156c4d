/*
 * Each method hands its arguments to one Android platform constructor or view method and returns
 * the result, so callers can reach newer APIs through a single static call; no state is kept
 * between calls, and the overloads differ only by parameter types.
 */
package com.google.android.gms.common.util;

import android.app.Notification;
import android.content.Context;
import android.content.res.loader.ResourcesLoader;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.inspector.InspectionCompanion;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    /**
     * Needs API 26.
     */
    public static Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Builds a new, empty ResourcesLoader on every call; the class exists from API 30.
     */
    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Only constructs the exception, an API 29 type, and never throws it; throwing is left to the
     * caller.
     */
    public static InspectionCompanion.UninitializedPropertyMapException m_3() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Needs API 27; classes are looked up in dexPath before classLoader, reversing the usual
     * parent-first order.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static void m_4() {}

    /**
     * API 26 call that marks the bar as a keyboard navigation cluster when enabled is true.
     */
    public static void m(AppBarLayout appBarLayout, boolean enabled) {
        appBarLayout.setKeyboardNavigationCluster(enabled);
    }

    public static void m(NavigationBarItemView itemView, boolean enabled) {
        // API 26 call toggling the default highlight drawn when the item gains focus.
        itemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillStructure(structure, flags);
    }

    public static void m$1() {}

    /**
     * Forwards flags unchanged to the virtual-structure autofill hook, which is separate from the
     * plain hook used above.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags);
    }

    public static void m$2() {}
}
