/*
 * Keeps TCP connections to many host:port pairs on one shared NIO event loop group, and each pair
 * has its own Bootstrap and its own channel initializer from the supplied factory. connect finds
 * or lazily creates that per-address entry in a concurrent map, connects synchronously and records
 * the ChannelFuture. With auto-reconnect on, closing a connected channel schedules retries outside
 * the event loop, and these go on until a connect succeeds or the group shuts down. stop shuts the
 * group down and is also registered as a JVM shutdown hook. The static of factories build an
 * initializer from encoder, decoder and handler suppliers, with string codecs as the default.
 */
package shz.net.netty.tcp.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.NullHelp;
import shz.core.ThreadHelp;
import shz.core.tuple.Tuple3;
import shz.net.netty.NettyConfig;

/**
 * Netty Tcp客户端
 */
public class NettyClient {

    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    protected final NettyConfig config;
    private final Supplier<NettyClientChannelInitializer> channelInitializer;
    private final EventLoopGroup group;
    /**
     * Holds, per host:port key, the initializer, the Bootstrap that uses it, and the last
     * connection that was found active; that connection slot is null until connect succeeds.
     */
    private final Map<String, Tuple3<NettyClientChannelInitializer, Bootstrap, ChannelFuture>> cfs;
    /**
     * Null when auto-reconnect is off; otherwise it builds, for one address, the close listener
     * that starts the retry loop.
     */
    private final BiFunction<String, Integer, GenericFutureListener<ChannelFuture>> autoReconnectTask;

    public NettyClient(NettyConfig config, Supplier<NettyClientChannelInitializer> channelInitializer, ThreadFactory threadFactory) {
        NullHelp.requireNonAnyNull(config, channelInitializer, threadFactory);
        this.config = config;
        this.channelInitializer = channelInitializer;
        // A negative thread count is clamped to 0, which Netty treats as its default thread count.
        group = new NioEventLoopGroup(Math.max(config.workerGroupThreads, 0), threadFactory);
        cfs = new ConcurrentHashMap<>();
        if (config.autoReconnect) {
            autoReconnectTask = (host, port) -> f -> {
                if (log.isWarnEnabled())
                    log.warn("NettyClient host:{},port:{},已关闭，正在开启重连任务", host, port);
                // 在事件循环外重连，connect会同步等待连接；连上或客户端已停止即不再重试
                GlobalEventExecutor.INSTANCE.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // After each failed connect, the Runnable reschedules itself
                        // autoReconnectPeriodSeconds later. With an initial delay of 5 and a
                        // period of 10, attempts start about 5, 15 and 25 seconds after the close,
                        // plus the time each connect spends waiting.
                        if (!group.isShuttingDown() && !connect(host, port))
                            GlobalEventExecutor.INSTANCE.schedule(this, config.autoReconnectPeriodSeconds, TimeUnit.SECONDS);
                    }
                }, config.autoReconnectInitialDelaySeconds, TimeUnit.SECONDS);
            };
        } else autoReconnectTask = null;
        // The hook runs stop on a thread from the same factory, so the event loop group is
        // released at JVM exit even if stop is never called.
        Runtime.getRuntime().addShutdownHook(threadFactory.newThread(this::stop));
    }

    public NettyClient(NettyConfig config, Supplier<NettyClientChannelInitializer> channelInitializer) {
        this(config, channelInitializer, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_CLIENT_WORKER_GROUP")));
    }

    public static NettyClient of(NettyConfig config,
                                 Supplier<ChannelHandler> encoder,
                                 Supplier<ChannelHandler> decoder,
                                 Supplier<NettyClientHandler> handler, ThreadFactory threadFactory) {
        // Each new channel gets fresh encoder, decoder and handler instances from the suppliers.
        // Between the codecs and the handler, initChannel0 inserts the chunked-write, idle and
        // read/write timeout handlers.
        return new NettyClient(config, () -> new NettyClientChannelInitializer() {

            @Override
            protected void initChannel0(SocketChannel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                // 支持大数据流的分块写
                pipeline.addLast(new ChunkedWriteHandler());
                // 心跳监测
                pipeline.addLast(new IdleStateHandler(config.readerIdleTimeSeconds,
                        config.writerIdleTimeSeconds, config.allIdleTimeSeconds));
                // 读超时
                pipeline.addLast(new ReadTimeoutHandler(config.readTimeoutSeconds));
                // 写超时
                pipeline.addLast(new WriteTimeoutHandler(config.writeTimeoutSeconds));
            }

            @Override
            protected ChannelHandler getEncoder() {
                return encoder.get();
            }

            @Override
            protected ChannelHandler getDecoder() {
                return decoder.get();
            }

            @Override
            protected NettyClientHandler getHandler() {
                return handler.get();
            }
        }, threadFactory);
    }

    public static NettyClient of(NettyConfig config,
                                 Supplier<ChannelHandler> encoder,
                                 Supplier<ChannelHandler> decoder,
                                 Supplier<NettyClientHandler> handler) {
        return of(config, encoder, decoder, handler, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_CLIENT_WORKER_GROUP")));
    }

    public static NettyClient of(NettyConfig config, Supplier<NettyClientHandler> handler) {
        // Netty's string codecs carry messages as text, so the handler receives Strings.
        return of(config, StringEncoder::new, StringDecoder::new, handler);
    }

    /**
     * 获取指定地址对应的初始化器、{@link Bootstrap}及连接，不存在时创建
     */
    private Tuple3<NettyClientChannelInitializer, Bootstrap, ChannelFuture> getTuple3(String host, int port) {
        final String key = getKey(host, port);
        Tuple3<NettyClientChannelInitializer, Bootstrap, ChannelFuture> tuple3;
        // Fast path without locking; the map is concurrent, so an existing entry is returned
        // directly.
        if ((tuple3 = cfs.get(key)) != null) return tuple3;
        // 双重校验，加锁创建
        synchronized (NettyClient.class) {
            if ((tuple3 = cfs.get(key)) != null) return tuple3;
            final Bootstrap bootstrap = new Bootstrap();
            // TCP协议的初始化
            tuple3 = Tuple3.apply(channelInitializer.get(), bootstrap, null);
            bootstrap.channel(NioSocketChannel.class)
                    .group(group)
                    .option(ChannelOption.ALLOCATOR, config.allocator)
                    .option(ChannelOption.RCVBUF_ALLOCATOR, config.rcvBufAllocator)
                    .option(ChannelOption.SO_BACKLOG, config.soBacklog)
                    .option(ChannelOption.SO_REUSEADDR, config.soReuseAddress)
                    .option(ChannelOption.MESSAGE_SIZE_ESTIMATOR, config.messageSizeEstimator)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.connectTimeoutMillis)
                    .option(ChannelOption.WRITE_SPIN_COUNT, config.writeSpinCount)
                    .option(ChannelOption.WRITE_BUFFER_WATER_MARK, config.writeBufferWaterMark)
                    .option(ChannelOption.ALLOW_HALF_CLOSURE, config.allowHalfClosure)
                    .option(ChannelOption.AUTO_READ, config.autoRead)
                    .option(ChannelOption.AUTO_CLOSE, config.autoClose)
                    .option(ChannelOption.SO_BROADCAST, config.soBroadcast)
                    .option(ChannelOption.SO_KEEPALIVE, config.soKeepAlive)
                    .option(ChannelOption.SO_SNDBUF, config.soSndBuf)
                    .option(ChannelOption.SO_RCVBUF, config.soRcvBuf)
                    .option(ChannelOption.SO_LINGER, config.soLinger)
                    .option(ChannelOption.SO_TIMEOUT, config.soTimeout)
                    .option(ChannelOption.IP_TOS, config.ipTos)
                    .option(ChannelOption.IP_MULTICAST_IF, config.ipMulticastIf)
                    .option(ChannelOption.IP_MULTICAST_TTL, config.ipMulticastTtl)
                    .option(ChannelOption.IP_MULTICAST_LOOP_DISABLED, config.ipMulticastLoopDisabled)
                    .option(ChannelOption.TCP_NODELAY, config.tcpNoDelay)
                    .option(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, config.singleEventExecutorPerGroup)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .handler(tuple3._1);
            // The entry is published only after the Bootstrap is fully configured, so a reader on
            // the fast path never sees a half-built entry.
            cfs.put(key, tuple3);
            return tuple3;
        }
    }

    private String getKey(String host, int port) {
        return host + ":" + port;
    }

    public boolean connect(String host, int port) {
        Tuple3<NettyClientChannelInitializer, Bootstrap, ChannelFuture> tuple3 = getTuple3(host, port);
        if (tuple3._3 != null && tuple3._3.channel().isActive()) return true;
        // 双重校验，加锁创建
        synchronized (getTuple3(host, port)) {
            if (tuple3._3 != null && tuple3._3.channel().isActive()) return true;
            try {
                // 连接到远程主机
                final ChannelFuture cf = tuple3._2.connect(host, port).sync();

                // The future has already completed, so this listener is notified straight away. On
                // success it logs and, with auto-reconnect on, arms a close listener that starts
                // reconnecting when the channel later closes.
                cf.addListener(f -> {
                    if (cf.isSuccess()) {
                        if (log.isInfoEnabled()) log.info("NettyClient host:{},port:{},连接成功", host, port);
                        if (autoReconnectTask != null) {
                            // 监听连接断开事件，异步重连
                            cf.channel().closeFuture().addListener(autoReconnectTask.apply(host, port));
                        }
                    }
                });

                // A channel that closed between connecting and this check is not recorded and
                // counts as a failure.
                if (!cf.channel().isActive()) return false;
                tuple3._3 = cf;
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
                // A false result makes the reconnect Runnable schedule another attempt.
                return false;
            }
            return true;
        }
    }

    /**
     * 停止客户端
     */
    public void stop() {
        if (log.isWarnEnabled()) log.warn("NettyClient stopping...");
        // shutdownGracefully closes the group's channels; the reconnect task checks
        // isShuttingDown, so it stops retrying after this.
        if (group != null) group.shutdownGracefully();
        if (log.isWarnEnabled()) log.warn("NettyClient stopped");
    }

    public final ChannelFuture getChannelFuture(String host, int port) {
        // Null before the first successful connect to this address; the call also creates the
        // address entry if it is absent.
        return getTuple3(host, port)._3;
    }
}
