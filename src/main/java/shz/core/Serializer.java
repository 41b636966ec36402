/*
 * Converts objects to and from bytes with standard Java serialization and wraps I/O and class
 * errors in PRException; deserialize can also restrict the type of the top object.
 */
package shz.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java序列化
 */
public final class Serializer {

    private Serializer() {
        throw new IllegalStateException();
    }

    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so all buffered bytes are flushed into bos
        // first.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return bos.toByteArray();
    }

    /**
     * 反序列化，cls不为null时流中的顶层对象须为cls类型，否则在创建任何对象前拒绝
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes, Class<?> cls) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            private boolean top = true;

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                // resolveClass runs before an object's fields are read, so a mismatched class is
                // refused before any instance is built. top is cleared after the first call, so
                // only the first class the stream resolves is checked, not the classes of fields
                // or elements.
                if (top && cls != null && !cls.isAssignableFrom(c))
                    throw new InvalidClassException(desc.getName(), "期望" + cls.getName());
                top = false;
                return c;
            }
        }) {
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw PRException.of(e);
        }
    }
}
