/*
 * Lets one thread block, with a timeout, for a value another thread delivers. waitFor and reach
 * race on one CompletableFuture, and whichever completes it first decides the outcome.
 */
package shz.core.structure;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 同步请求，等待方阻塞至响应到达或超时
 */
public final class SyncRequest<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    public static <T> SyncRequest<T> of() {
        return new SyncRequest<>();
    }

    /**
     * 等待响应，超时则放弃等待并抛出TimeoutException
     */
    public T waitFor(long time, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return future.get(time, unit);
        } catch (TimeoutException e) {
            // 放弃等待，除非响应恰好已到达
            if (future.completeExceptionally(e)) throw new TimeoutException("等待响应超时");
            return future.get();
        }
    }

    /**
     * 交付响应，等待方已放弃时返回false
     */
    public boolean reach(T t) {
        return future.complete(t);
    }
}
