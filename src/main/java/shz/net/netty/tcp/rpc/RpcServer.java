/*
 * Runs a Netty TCP server whose per-connection pipeline comes from an RpcServerChannelInitializer
 * supplier. The constructor creates the boss and worker event loop groups once and registers a JVM
 * shutdown hook that calls stop. start builds a new ServerBootstrap from the config on each call,
 * binds synchronously and keeps the bind future in cf. While the bound channel is active, later
 * start calls return at once. The static of factories layer defaults: a pipeline of encoder,
 * bounded decoder, chunked writer and idle/read/write timeouts, plus a handler that answers each
 * request by invoking it with a receiver function.
 */
package shz.net.netty.tcp.rpc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.ThreadFactory;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.ThreadHelp;
import shz.core.model.Request;
import shz.net.netty.NettyConfig;
import shz.net.netty.NettyDecoderHandler;
import shz.net.netty.NettyEncoderHandler;

/**
 * RPC服务器
 *
 */
public class RpcServer {
	private static final Logger log = LoggerFactory.getLogger(RpcServer.class);

	// 配置
	protected final NettyConfig config;

	/** 管道初始化 */
	private final Supplier<RpcServerChannelInitializer> channelInitializer;
	/** 接收 */
	private final EventLoopGroup bossGroup;
	/** 处理 */
	private final EventLoopGroup workerGroup;

	// 绑定结果
	private ChannelFuture cf;

	/**
	 * All four arguments must be non-null. A negative bossGroupThreads becomes 1 and a negative
	 * workerGroupThreads becomes 0. A count of 0 makes NioEventLoopGroup use Netty's default
	 * thread count, so a config of -5 and 0 gives one boss thread and a default-sized worker
	 * group.
	 */
	public RpcServer(NettyConfig config, Supplier<RpcServerChannelInitializer> channelInitializer, ThreadFactory bossThreadFactory, ThreadFactory workThreadFactory) {
		NullHelp.requireNonAnyNull(config, channelInitializer, bossThreadFactory, workThreadFactory);
		this.config = config;
		this.channelInitializer = channelInitializer;
		// -------------------------------------------------------------------------
		// 服务器线程池
		// bossGroupThreads：接收 1
		// workerGroupThreads：处理 0
		this.bossGroup = new NioEventLoopGroup(config.bossGroupThreads < 0 ? 1 : config.bossGroupThreads, bossThreadFactory);
		this.workerGroup = new NioEventLoopGroup(Math.max(config.workerGroupThreads, 0), workThreadFactory);
		// The hook thread comes from the worker factory, so both groups are shut down on JVM exit
		// even when no caller ever invokes stop.
		Runtime.getRuntime().addShutdownHook(workThreadFactory.newThread(this::stop));
	}

	/**
	 * Same as the main constructor, with thread factories built from ThreadHelp configs named for
	 * the boss and worker groups.
	 */
	public RpcServer(NettyConfig config, Supplier<RpcServerChannelInitializer> channelInitializer) {this(config, channelInitializer, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_BOSS_GROUP")), ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_WORKER_GROUP")));}
	
	/**
	 * The supplier builds a new anonymous initializer each time it is asked, which getBootstrap
	 * does once per start. The handler supplier is asked once per accepted channel, through
	 * getHandler.
	 */
	public static RpcServer of(NettyConfig config, Supplier<RpcServerHandler<?, ?>> handler, ThreadFactory bossThreadFactory, ThreadFactory workThreadFactory) {
		return new RpcServer(config, () -> new RpcServerChannelInitializer() {
			protected void initChannel0(SocketChannel ch) {
				// Handlers are appended in this order: encoder, decoder, ChunkedWriteHandler,
				// IdleStateHandler, ReadTimeoutHandler, WriteTimeoutHandler.
				// RpcServerChannelInitializer then appends the RPC handler last, so it receives
				// the decoded Request objects. The IdleStateEvent that IdleStateHandler fires is
				// handled by RpcServerHandler.userEventTriggered.
				ChannelPipeline pipeline = ch.pipeline();
				// 消息编码器、解码器
				pipeline.addLast(new NettyEncoderHandler());
				// The decoder's frame length and upper bound are read from the captured config on
				// each call.
				pipeline.addLast(new NettyDecoderHandler<Request<?, ?>>() {
					@Override
					protected int length() {return config.messageLength;}

					@Override
					protected int maxLength() {return config.maxMessageLength;}
				});

				// 添加 ChunkedWriteHandler 处理器，用于处理大数据流
				pipeline.addLast(new ChunkedWriteHandler());

				// -------------------------------------------------------------------------
				// 设置超时管理器
				// 用于检测连接有效性的管理器
				pipeline.addLast(new IdleStateHandler(config.readerIdleTimeSeconds, config.writerIdleTimeSeconds, config.allIdleTimeSeconds));
				// 读超时时间设置
				pipeline.addLast(new ReadTimeoutHandler(config.readTimeoutSeconds));
				// 写超时时间设置
				pipeline.addLast(new WriteTimeoutHandler(config.writeTimeoutSeconds));
			}

			// A new handler instance is taken from the supplier for every accepted channel.
			protected RpcServerHandler<?, ?> getHandler() {return handler.get();}
		}, bossThreadFactory, workThreadFactory);
	}

	/**
	 * Delegates with default boss and worker thread factories, as the two-argument constructor
	 * does.
	 */
	public static RpcServer of(NettyConfig config, Supplier<RpcServerHandler<?, ?>> serverHandler) {return of(config, serverHandler, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_BOSS_GROUP")), ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_SERVER_WORKER_GROUP")));}

	/**
	 * Each channel gets a DefaultRpcServerHandler whose reply is msg.invoke(receiver), where
	 * receiver maps a Class to the Object the request is invoked with.
	 */
	public static RpcServer of(NettyConfig config, Function<Class<?>, Object> receiver) {return of(config, () -> new DefaultRpcServerHandler<Object, Object>() {
		@Override
		public Object response(Request<Object, Object> msg) {return msg.invoke(receiver);}
	});}

	/**
	 * Uses a default-constructed NettyConfig.
	 */
	public static RpcServer of(Function<Class<?>, Object> receiver) {return of(new NettyConfig(), receiver);}

	/**
	 * The receiver function passed on is AccessibleHelp::newInstance, applied to the class each
	 * request asks for.
	 */
	public static RpcServer of() {return of(AccessibleHelp::newInstance);}

	/**
	 * Values passed to option apply to the listening server channel, and values passed to
	 * childOption apply to every accepted connection. The LoggingHandler logs the server channel's
	 * events at INFO. channelInitializer.get() supplies the initializer that Netty runs for each
	 * accepted child channel.
	 */
	private ServerBootstrap getBootstrap() {
		// 创建服务启动类
		final ServerBootstrap b = new ServerBootstrap();
		// -------------------------------------------------------------------------
		// 设置服务配置
		b
				// 绑定
				.channel(NioServerSocketChannel.class).group(bossGroup, workerGroup).option(ChannelOption.ALLOCATOR, config.allocator)
				// 设置缓冲区
				.option(ChannelOption.RCVBUF_ALLOCATOR, config.rcvBufAllocator)
				// 最大连接数
				.option(ChannelOption.SO_BACKLOG, config.soBacklog)
				// 地址复用，ip+port
				.option(ChannelOption.SO_REUSEADDR, config.soReuseAddress).childOption(ChannelOption.MESSAGE_SIZE_ESTIMATOR, config.messageSizeEstimator).childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.connectTimeoutMillis).childOption(ChannelOption.WRITE_SPIN_COUNT, config.writeSpinCount).childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, config.writeBufferWaterMark).childOption(ChannelOption.ALLOW_HALF_CLOSURE, config.allowHalfClosure).childOption(ChannelOption.AUTO_READ, config.autoRead).childOption(ChannelOption.AUTO_CLOSE, config.autoClose).childOption(ChannelOption.SO_BROADCAST, config.soBroadcast).childOption(ChannelOption.SO_KEEPALIVE, config.soKeepAlive).childOption(ChannelOption.SO_SNDBUF, config.soSndBuf).childOption(ChannelOption.SO_RCVBUF, config.soRcvBuf).childOption(ChannelOption.SO_LINGER, config.soLinger).childOption(ChannelOption.SO_TIMEOUT, config.soTimeout).childOption(ChannelOption.IP_TOS, config.ipTos).childOption(ChannelOption.IP_MULTICAST_IF, config.ipMulticastIf).childOption(ChannelOption.IP_MULTICAST_TTL, config.ipMulticastTtl).childOption(ChannelOption.IP_MULTICAST_LOOP_DISABLED, config.ipMulticastLoopDisabled).childOption(ChannelOption.TCP_NODELAY, config.tcpNoDelay).childOption(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, config.singleEventExecutorPerGroup)
				// 日志
				.handler(new LoggingHandler(LogLevel.INFO))
				// 初始化通道
				.childHandler(channelInitializer.get());
		return b;
	}

	/**
	 * 启动
	 *
	 * @param host HOST
	 * @param port PORT
	 */
	public synchronized void start(final String host, final int port) {
		// cf is null before the first start. Once the bound channel is no longer active, a new
		// bind is attempted with the same groups. The method is synchronized, so two threads
		// cannot bind at the same time.
		if (cf != null && cf.channel().isActive()) return;

		ServerBootstrap b = getBootstrap();
		try {
			// sync blocks until the bind completes and throws if it failed. Because the assignment
			// comes after sync, a failed bind leaves cf holding its previous value, and the catch
			// below only logs the error.
			cf = b.bind(host, port).sync();
			// The future is already complete when this listener is added, so Netty runs it
			// straight away.
			cf.addListener(f -> {
				if (!cf.isSuccess()) return;
				if (log.isInfoEnabled()) log.info("NettyServer host:{},port:{},绑定成功", host, port);

				// Logs once the server channel closes, for example after stop shuts down the event
				// loops.
				cf.channel().closeFuture().addListener(f1 -> {if (log.isInfoEnabled()) log.info("NettyServer host:{}，port:{},已关闭", host, port);});
			});
		} catch (Throwable t) {log.error(t.getMessage(), t);}
	}

	/**
	 * 停止
	 */
	public void stop() {
		// shutdownGracefully only starts an asynchronous shutdown, so the "stopped" line is logged
		// before the groups have terminated.
		if (log.isWarnEnabled()) log.warn("RpcServer stopping...");
		if (bossGroup != null) bossGroup.shutdownGracefully();
		if (workerGroup != null) workerGroup.shutdownGracefully();
		if (log.isWarnEnabled()) log.warn("RpcServer stopped");
	}

	/** 异步结果 */
	public final ChannelFuture getChannelFuture() {return cf;}
}
