/*
 * Lends reusable objects to a function and takes them back afterwards, creating a new one only
 * when the queue is empty.
 */
package shz.core.structure;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 对象池，借出对象使用后归还
 */
public final class ObjectPool<T> {
    private final Supplier<T> supplier;
    private final Queue<T> pool = new ConcurrentLinkedQueue<>();

    public ObjectPool(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public <R> R apply(Function<T, R> func) {
        // poll removes the object, so no other thread can borrow it until the finally block offers
        // it back, even if func throws; the pool grows to the peak number of concurrent borrowers.
        T t = pool.poll();
        if (t == null) t = supplier.get();
        try {
            return func.apply(t);
        } finally {
            pool.offer(t);
        }
    }
}
