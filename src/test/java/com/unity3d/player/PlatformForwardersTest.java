/*
 * Calls each static forwarding method of two helper classes from the Play services and Bigo ads
 * libraries, using real Robolectric objects. Each check tests that the observed effect matches a
 * platform call. Most checks compare against a value the platform itself returns, such as a view's
 * autofill id or String's constructors, so few fixed values are needed.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.common.util.zzc$$ExternalSyntheticApiModelOutline0;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.FileSystemException;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;
import sg.bigo.ads.compat.b$$ExternalSyntheticApiModelOutline0;

/** Each static method of the two outline classes forwards one platform call. */
@RunWith(RobolectricTestRunner.class)
public class PlatformForwardersTest {
    /**
     * The application context is enough here, because no call needs an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gmsOutlinesForwardToTheirPlatformCalls() {
        // The test expects a notification builder bound to the given channel id.
        assertEquals("channel", zzc$$ExternalSyntheticApiModelOutline0.m(context, "channel").build().getChannelId());
        assertNotNull(zzc$$ExternalSyntheticApiModelOutline0.m());
        assertNotNull(zzc$$ExternalSyntheticApiModelOutline0.m_3());
        ClassLoader parent = getClass().getClassLoader();
        // The test expects a class loader whose parent is the loader passed in.
        assertSame(parent, zzc$$ExternalSyntheticApiModelOutline0.m("", parent).getParent());

        TextInputLayout input = new TextInputLayout(context);
        // The result is compared with the view's own autofill id rather than with a fixed value.
        assertEquals(input.getAutofillId(), zzc$$ExternalSyntheticApiModelOutline0.m(input));
        AppBarLayout appBar = new AppBarLayout(context);
        zzc$$ExternalSyntheticApiModelOutline0.m(appBar, true);
        // The test expects the boolean to be applied to the view: true here, and false for the
        // item below.
        assertTrue(appBar.isKeyboardNavigationCluster());
        NavigationBarItemView item = new NavigationBarItemView(context);
        zzc$$ExternalSyntheticApiModelOutline0.m(item, false);
        assertFalse(item.getDefaultFocusHighlightEnabled());
    }

    @Test
    public void bigoOutlinesForwardToTheirPlatformCalls() {
        assertNotNull(b$$ExternalSyntheticApiModelOutline0.m(context));
        // The test expects the same public constructors that String reports, with a kotlinx cache
        // object passed as the first argument.
        assertArrayEquals(String.class.getConstructors(),
                (Object[]) b$$ExternalSyntheticApiModelOutline0.m(new ClassValueCtorCache$cache$1(), String.class));
        FileSystemException failure = b$$ExternalSyntheticApiModelOutline0.m("a", "b", "busy");
        // The test expects a FileSystemException whose reason is the third argument.
        assertEquals("busy", failure.getReason());
        // The test expects the resulting exception's file to be the first argument, "a".
        assertEquals("a", b$$ExternalSyntheticApiModelOutline0.m_3("a", "b", "gone").getFile());
    }
}
