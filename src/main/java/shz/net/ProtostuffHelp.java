/*
 * Turns objects into bytes and back with Protostuff, building one runtime schema per class and
 * caching it. serialize borrows a pooled linked buffer for each write, and deserialize fills a new
 * instance from the cached schema. toString and fromString wrap the same two calls in Base64 so
 * the bytes can travel as text. Library failures are rethrown through PRException.
 */
package shz.net;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.constant.ArrayConstant;
import shz.core.structure.ObjectPool;

/**
 * Protostuff序列化工具
 */
public final class ProtostuffHelp {

    private ProtostuffHelp() {
        // Static utility only, so any call of this constructor, reflective calls included, throws.
        throw new IllegalStateException();
    }

    private static final ObjectPool<LinkedBuffer> linkedBufferPool = new ObjectPool<>(() -> LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE));

    public static <T> byte[] serialize(T t) {
        // A null object yields the shared empty byte array rather than null.
        if (t == null) return ArrayConstant.EMPTY_BYTE_ARRAY;
        //noinspection unchecked
        return linkedBufferPool.apply(buffer -> {
            try {
                // The schema comes from the runtime class, not T, so a subclass instance is
                // written with its own fields.
                return ProtostuffIOUtil.toByteArray(t, getSchema((Class<T>) t.getClass()), buffer);
            } catch (Exception e) {
                throw PRException.of(e);
            } finally {
                // The buffer is cleared on every outcome, because Protostuff needs a reset buffer
                // and a leftover write would corrupt the next borrower.
                buffer.clear();
            }
        });
    }

    private static final Map<Class<?>, Schema<?>> PROTOSTUFF_SCHEMA_CACHE = new ConcurrentHashMap<>(128);

    @SuppressWarnings("unchecked")
    private static <T> Schema<T> getSchema(Class<T> cls) {
        // computeIfAbsent builds the schema for each class once and reuses it afterwards.
        return (Schema<T>) PROTOSTUFF_SCHEMA_CACHE.computeIfAbsent(cls, k -> RuntimeSchema.createFrom(cls));
    }

    public static <T> T deserialize(byte[] bytes, Class<T> cls) {
        // Empty or null bytes, or a null class, give null instead of an exception.
        if (NullHelp.isEmpty(bytes) || cls == null) return null;
        try {
            Schema<T> schema = getSchema(cls);
            T t = schema.newMessage();
            ProtostuffIOUtil.mergeFrom(bytes, t, schema);
            return t;
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    public static String toString(Object obj) {
        return Base64.getEncoder().encodeToString(serialize(obj));
    }

    public static <T> T fromString(String str, Class<T> cls) {
        // The string must be valid Base64, or the decoder throws IllegalArgumentException before
        // deserialize runs.
        return deserialize(Base64.getDecoder().decode(str), cls);
    }
}
