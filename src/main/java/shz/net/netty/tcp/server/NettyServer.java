/*
 * Runs a general TCP server on Netty whose message format comes from caller-supplied encoder and
 * decoder factories. The constructor creates the boss and worker event-loop groups and hooks stop
 * into JVM shutdown. start builds a ServerBootstrap with the configured listening and
 * per-connection options and binds it, and stop shuts the groups down. The of factories build an
 * initializer in which the base class first appends the encoder and decoder, then adds chunked
 * writing, idle detection and read and write timeouts, and finally appends the server handler. The
 * simplest factory exchanges Strings. Because the groups are created once and released by stop,
 * start must precede stop on an instance.
 */
package shz.net.netty.tcp.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.NullHelp;
import shz.core.ThreadHelp;
import shz.net.netty.NettyConfig;

/**
 * netty server
 */
public class NettyServer {
    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);
    protected final NettyConfig config;
    private final Supplier<NettyServerChannelInitializer> channelInitializer;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    /**
     * Holds the bind result of the latest successful start. It stays null before that and is not
     * changed by a failed bind.
     */
    private ChannelFuture cf;

    public NettyServer(NettyConfig config, Supplier<NettyServerChannelInitializer> channelInitializer, ThreadFactory bossThreadFactory, ThreadFactory workThreadFactory) {
        NullHelp.requireNonAnyNull(config, channelInitializer, bossThreadFactory, workThreadFactory);
        this.config = config;
        this.channelInitializer = channelInitializer;
        // Only a negative boss count is replaced, by 1; a count of 0 reaches Netty unchanged and
        // selects its default thread count.
        bossGroup = new NioEventLoopGroup(config.bossGroupThreads < 0 ? 1 : config.bossGroupThreads, bossThreadFactory);
        // Clamps negative worker counts to 0, so that, for example, -2 becomes 0 and Netty chooses
        // the size.
        workerGroup = new NioEventLoopGroup(Math.max(config.workerGroupThreads, 0), workThreadFactory);
        // Registers stop as a JVM shutdown hook on a thread made by the worker factory, so the
        // groups are released at exit without an explicit call.
        Runtime.getRuntime().addShutdownHook(workThreadFactory.newThread(this::stop));
    }

    public NettyServer(NettyConfig config, Supplier<NettyServerChannelInitializer> channelInitializer) {
        this(config, channelInitializer, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_BOSS_GROUP")), ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_WORKER_GROUP")));
    }

    /**
     * 快速创建服务端
     *
     * @param config       配置
     * @param encoder      编码器
     * @param decoder      解码器
     * @param handler      serverHandler
     * @param bossThreadFactory boss线程工厂
     * @param workThreadFactory work线程工厂
     * @return NettyServer
     */
    public static NettyServer of(NettyConfig config, Supplier<ChannelHandler> encoder, Supplier<ChannelHandler> decoder,
                                 Supplier<NettyServerHandler> handler, ThreadFactory bossThreadFactory, ThreadFactory workThreadFactory) {
        // The supplier is called each time start builds a bootstrap, so each bind uses a new
        // initializer that serves every connection accepted on it.
        return new NettyServer(config, () -> new NettyServerChannelInitializer() {
            @Override
            protected void initChannel0(SocketChannel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                // The encoder and decoder are already in the pipeline at this point. Inbound bytes
                // therefore pass the decoder before these handlers, and writes from the server
                // handler pass through them before reaching the encoder.
                pipeline.addLast(new ChunkedWriteHandler());
                // IdleStateHandler fires idle events toward the server handler, which is appended
                // after these handlers.
                pipeline.addLast(new IdleStateHandler(config.readerIdleTimeSeconds, config.writerIdleTimeSeconds, config.allIdleTimeSeconds));
                pipeline.addLast(new ReadTimeoutHandler(config.readTimeoutSeconds));
                pipeline.addLast(new WriteTimeoutHandler(config.writeTimeoutSeconds));
            }

            @Override
            protected ChannelHandler getEncoder() {
                // Called once per accepted channel. Netty refuses to add one handler instance to a
                // second pipeline unless it is marked @Sharable, so the supplier decides whether
                // instances are shared.
                return encoder.get();
            }

            @Override
            protected ChannelHandler getDecoder() {
                return decoder.get();
            }

            @Override
            protected NettyServerHandler getHandler() {
                return handler.get();
            }
        }, bossThreadFactory, workThreadFactory);
    }

    public static NettyServer of(NettyConfig config, Supplier<ChannelHandler> encoder, Supplier<ChannelHandler> decoder,
                                 Supplier<NettyServerHandler> serverHandler) {
        // Uses thread factories named for the boss and worker groups.
        return of(config, encoder, decoder, serverHandler, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_BOSS_GROUP")),
                ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_WORKER_GROUP")));
    }

    /**
     * 以String编解码数据，使用StringEncoder、StringDecoder的默认字符集
     *
     * @param config       配置
     * @param serverHandler serverHandler
     * @return NettyServer
     */
    public static NettyServer of(NettyConfig config, Supplier<NettyServerHandler> serverHandler) {
        // The constructors act as suppliers, so every connection gets its own StringEncoder and
        // StringDecoder.
        return of(config, StringEncoder::new, StringDecoder::new, serverHandler);
    }

    /**
     * 获取引导
     *
     * @return ServerBootstrap
     */
    private ServerBootstrap getBootstrap() {
        ServerBootstrap bootstrap = new ServerBootstrap();
        // option settings apply to the listening socket, and childOption settings apply to every
        // accepted connection.
        bootstrap.channel(NioServerSocketChannel.class)
                .group(this.bossGroup, this.workerGroup)
                .option(ChannelOption.ALLOCATOR, config.allocator)
                .option(ChannelOption.RCVBUF_ALLOCATOR, config.rcvBufAllocator)
                //当调用Socket的accept（）方法时，在未接入接受连接之前的最大排队数
                .option(ChannelOption.SO_BACKLOG, config.soBacklog)
                //使用TCP协议来保证当Socket指定地址关闭时，双方都可以重用改Socket绑定的地址
                .option(ChannelOption.SO_REUSEADDR, config.soReuseAddress)
                .childOption(ChannelOption.MESSAGE_SIZE_ESTIMATOR, config.messageSizeEstimator)
                .childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.connectTimeoutMillis)
                .childOption(ChannelOption.WRITE_SPIN_COUNT, config.writeSpinCount)
                .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, config.writeBufferWaterMark)
                .childOption(ChannelOption.ALLOW_HALF_CLOSURE, config.allowHalfClosure)
                .childOption(ChannelOption.AUTO_READ, config.autoRead)
                .childOption(ChannelOption.AUTO_CLOSE, config.autoClose)
                .childOption(ChannelOption.SO_BROADCAST, config.soBroadcast)
                //启用该功能是，TCP会主动检测Socket状态
                .childOption(ChannelOption.SO_KEEPALIVE, config.soKeepAlive)
                .childOption(ChannelOption.SO_SNDBUF, config.soSndBuf)
                .childOption(ChannelOption.SO_RCVBUF, config.soRcvBuf)
                //当调用close（）方法时，将会等待close（）执行完，才返回
                .childOption(ChannelOption.SO_LINGER, config.soLinger)
                .childOption(ChannelOption.SO_TIMEOUT, config.soTimeout)
                .childOption(ChannelOption.IP_TOS, config.ipTos)
                .childOption(ChannelOption.IP_MULTICAST_IF, config.ipMulticastIf)
                .childOption(ChannelOption.IP_MULTICAST_TTL, config.ipMulticastTtl)
                .childOption(ChannelOption.IP_MULTICAST_LOOP_DISABLED, config.ipMulticastLoopDisabled)
                //关闭Nagle算法，使TCP写尽快发送，保证实效性
                .childOption(ChannelOption.TCP_NODELAY, config.tcpNoDelay)
                .childOption(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, config.singleEventExecutorPerGroup)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(channelInitializer.get());
        return bootstrap;
    }

    /**
     * Synchronized against concurrent starts; if the bound channel is still active, the call
     * returns without rebinding.
     */
    public synchronized void start(String host, int port) {
        if (cf != null && cf.channel().isActive()) return;
        ServerBootstrap bootstrap = getBootstrap();
        try {
            if (host == null) {
                // A null host binds the port on every local address.
                cf = bootstrap.bind(port).sync();
            } else {
                cf = bootstrap.bind(host, port).sync();
            }
            // sync has already blocked until the bind finished and throws if it failed, so this
            // listener runs at once on a completed future and then waits for the channel to close
            // before logging.
            cf.addListener(f -> {
                if (cf.isSuccess()) {
                    if (log.isInfoEnabled())
                        log.info("NettyServer host:{},port:{},绑定成功", host, port);
                    cf.channel().closeFuture().addListener(f1 -> {
                        if (log.isInfoEnabled())
                            log.info("NettyServer host:{}，port:{},已关闭", host, port);
                    });
                }
            });
        } catch (Throwable t) {
            // Any failure while building or binding is only logged, so the caller is not told that
            // start failed.
            log.error(t.getMessage(), t);
        }
    }

    public void start(int port) {
        start(null, port);
    }

    public void start() {
        start(config.host, config.port);
    }

    /**
     * 关闭服务
     */
    public void stop() {
        if (log.isWarnEnabled())
            log.warn("NettyServer stopping...");
        // Both calls return immediately without waiting for the event loops to terminate.
        if (this.bossGroup != null) this.bossGroup.shutdownGracefully();
        if (this.workerGroup != null) this.workerGroup.shutdownGracefully();
        if (log.isWarnEnabled())
            log.warn("NettyServer stopped");
    }

    public final ChannelFuture getChannelFuture() {
        // Returns null if no start has bound successfully.
        return cf;
    }
}
