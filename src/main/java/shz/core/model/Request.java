/*
 * Describes a reflective method call as data: an id, a class, a method name, parameter types and
 * arguments, all serializable so the call can travel as bytes. invoke looks up the method, calls
 * it on the object the receiver supplies for cls, and wraps the result with the same id in an ok
 * Response.
 */
package shz.core.model;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import shz.core.PRException;
import shz.core.id.IdPayload;

/**
 * 请求，指明要调用的类、方法及参数
 */
public final class Request<ID, I> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ID id;
    private final Class<?> cls;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final Object[] args;

    private Request(ID id, Class<?> cls, String methodName, Class<?>[] parameterTypes, Object[] args) {
        this.id = id;
        this.cls = cls;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.args = args;
    }

    /**
     * The arguments are passed as varargs, so Request.of(1, Greeter.class, "greet", new
     * Class<?>[]{String.class}, "rpc") stores args as {"rpc"}.
     */
    public static <ID, I> Request<ID, I> of(ID id, Class<?> cls, String methodName, Class<?>[] parameterTypes, Object... args) {
        return new Request<>(id, cls, methodName, parameterTypes, args);
    }

    /**
     * 不指明调用的请求，如心跳
     */
    public static <ID, I> Request<ID, I> of(ID id) {
        return new Request<>(id, null, null, null, null);
    }

    public ID id() {
        return id;
    }

    /**
     * 在receiver给出的cls对象上调用方法，方法抛出的异常作为cause抛出
     */
    @SuppressWarnings("unchecked")
    public Response<IdPayload<ID, I>> invoke(Function<Class<?>, Object> receiver) {
        try {
            // getMethod finds only public methods, inherited ones included, and matches
            // parameterTypes exactly, so add(int, int) must be described with int.class rather
            // than Integer.class.
            Object result = cls.getMethod(methodName, parameterTypes).invoke(receiver.apply(cls), args);
            return Response.ok(IdPayload.of(id, (I) result));
        } catch (InvocationTargetException e) {
            // Unwrapping the InvocationTargetException passes on the called method's own
            // exception, so a message such as "empty input" reaches the caller.
            throw PRException.of(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw PRException.of(e);
        }
    }
}
