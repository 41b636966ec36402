/*
 * Creates an object through its class's no-argument constructor, made accessible first so private
 * constructors also work; any reflective failure is rethrown as an unchecked PRException.
 */
package shz.core;

import java.lang.reflect.Constructor;

/**
 * 反射访问工具
 */
public final class AccessibleHelp {

    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * 以无参构造器创建实例
     */
    public static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw PRException.of(e);
        }
    }
}
