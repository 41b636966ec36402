/*
 * Builds thread factories that name each new thread after a pool configuration.
 */
package shz.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具
 */
public final class ThreadHelp {

    private ThreadHelp() {
        throw new IllegalStateException();
    }

    /**
     * 线程池配置
     */
    public static final class TPConfig {
        final String name;

        private TPConfig(String name) {
            this.name = name;
        }

        public static TPConfig of(String name) {
            return new TPConfig(name);
        }
    }

    /**
     * 线程以配置的名称加序号命名，创建后不启动
     */
    public static ThreadFactory getThreadFactory(TPConfig config) {
        // Each factory has its own counter starting at 1, so a config named worker yields
        // worker-1, worker-2 and so on. incrementAndGet keeps the names distinct when threads are
        // created concurrently.
        AtomicInteger count = new AtomicInteger();
        return r -> new Thread(r, config.name + "-" + count.incrementAndGet());
    }
}
