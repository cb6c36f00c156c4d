// Stand-in for kotlinx.coroutines' ClassValueCtorCache$cache$1, an anonymous class that javac
// can't name in the real jar: a ClassValue whose value is the class's public constructors.
package kotlinx.coroutines.internal;

public class ClassValueCtorCache$cache$1 extends ClassValue<Object> {
    @Override
    protected Object computeValue(Class<?> type) {
        return type.getConstructors();
    }
}
