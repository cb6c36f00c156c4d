/*
 * Static one-line helpers that create an HttpEngine builder, look up a cache entry by class, or
 * build file-system exceptions; they keep no state and can be called in any order.
 */
package sg.bigo.ads.compat;

import android.content.Context;
import android.net.http.HttpEngine;

import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final class b$$ExternalSyntheticApiModelOutline0 {
    public static HttpEngine.Builder m(Context context) {
        return new HttpEngine.Builder(context);
    }

    /**
     * Delegates straight to the cache's get, with the class as the key.
     */
    public static Object m(ClassValueCtorCache$cache$1 cache, Class type) {
        return cache.get(type);
    }

    public static FileSystemException m(String file, String other, String reason) {
        return new FileSystemException(file, other, reason);
    }

    /**
     * Called m_3 because its parameters match the FileSystemException overload above, so Java
     * would not allow both to be named m.
     */
    public static NoSuchFileException m_3(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }

    public static void m() {}
}
