/*
 * Runs an HTTP server on Netty. The constructor builds the boss and worker event-loop groups and
 * registers a JVM shutdown hook that calls stop. start binds a listening socket through a fresh
 * ServerBootstrap, and stop shuts both groups down. Each accepted connection gets its pipeline
 * from the supplied channel initializer; the of factories supply one that decodes HTTP, merges
 * each request into one message and adds idle and timeout handlers ahead of the server handler.
 * The groups are created once and released by stop, so start has to come before stop on an
 * instance.
 */
package shz.net.netty.tcp.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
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
import shz.net.netty.tcp.server.NettyServerChannelInitializer;
import shz.net.netty.tcp.server.NettyServerHandler;

/**
 * netty http server
 */
public class NettyHttpServer {
	private static final Logger log = LoggerFactory.getLogger(NettyHttpServer.class);
	protected final NettyHttpConfig config;
	private final Supplier<NettyServerChannelInitializer> channelInitializer;
	private final EventLoopGroup bossGroup;
	private final EventLoopGroup workerGroup;
	/**
	 * Holds the bind result of the latest successful start. It is null until then, and start uses
	 * it to skip rebinding while its channel is still active.
	 */
	private ChannelFuture cf;

	public NettyHttpServer(NettyHttpConfig config, Supplier<NettyServerChannelInitializer> channelInitializer, ThreadFactory bossThreadFactory, ThreadFactory workThreadFactory) {
		NullHelp.requireNonAnyNull(config, channelInitializer, bossThreadFactory, workThreadFactory);
		this.config = config;
		this.channelInitializer = channelInitializer;
		// A negative boss count falls back to one thread, while zero is passed through so that
		// Netty picks its default size; for example, -1 gives 1 thread and 0 gives Netty's
		// default.
		bossGroup = new NioEventLoopGroup(config.bossGroupThreads < 0 ? 1 : config.bossGroupThreads, bossThreadFactory);
		// Negative worker counts are raised to 0, which makes Netty use its default thread count;
		// for example, -4 becomes 0.
		workerGroup = new NioEventLoopGroup(Math.max(config.workerGroupThreads, 0), workThreadFactory);
		// The hook thread comes from the worker factory and runs stop at JVM exit, so the groups
		// are released even if stop is never called.
		Runtime.getRuntime().addShutdownHook(workThreadFactory.newThread(this::stop));
	}

	public NettyHttpServer(NettyHttpConfig config, Supplier<NettyServerChannelInitializer> channelInitializer) {
		this(config, channelInitializer, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_HTTP_SERVER_BOSS_GROUP")), ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_HTTP_SERVER_WORKER_GROUP")));
	}

	/**
	 * 快速创建服务端
	 *
	 * @param config       配置
	 * @param handler      serverHandler
	 * @param bossThreadFactory boss线程工厂
	 * @param workThreadFactory work线程工厂
	 * @return NettyHttpServer
	 */
	public static NettyHttpServer of(NettyHttpConfig config, Supplier<NettyServerHandler> handler,
	                                 ThreadFactory bossThreadFactory, ThreadFactory workThreadFactory) {
		// The outer supplier runs once per start, so each bind gets its own initializer, and the
		// handler supplier inside runs once per accepted channel.
		return new NettyHttpServer(config, () -> new NettyServerChannelInitializer() {
			@Override
			protected void initChannel0(SocketChannel ch) {
				ChannelPipeline pipeline = ch.pipeline();
				// The codec comes first so that bytes become HTTP objects before any later handler
				// sees them; no separate encoder or decoder is added, because those hooks keep
				// their null default.
				pipeline.addLast(new HttpServerCodec(config.maxInitialLineLength, config.maxHeaderSize, config.maxChunkSize, config.validateHeaders));
				// Joins the parts of each request into one full message of at most
				// maxContentLength bytes, so the server handler receives whole requests.
				pipeline.addLast(new HttpObjectAggregator(config.maxContentLength));
				pipeline.addLast(new ChunkedWriteHandler());
				// Idle events travel on to the server handler, which the base initializer appends
				// after initChannel0 returns.
				pipeline.addLast(new IdleStateHandler(config.readerIdleTimeSeconds, config.writerIdleTimeSeconds, config.allIdleTimeSeconds));
				pipeline.addLast(new ReadTimeoutHandler(config.readTimeoutSeconds));
				pipeline.addLast(new WriteTimeoutHandler(config.writeTimeoutSeconds));
			}

			@Override
			protected NettyServerHandler getHandler() {
				return handler.get();
			}
		}, bossThreadFactory, workThreadFactory);
	}

	public static NettyHttpServer of(NettyHttpConfig config, Supplier<NettyServerHandler> serverHandler) {
		return of(config, serverHandler, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_HTTP_SERVER_BOSS_GROUP")),
			ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_HTTP_SERVER_WORKER_GROUP")));
	}

	/**
	 * 获取引导
	 *
	 * @return ServerBootstrap
	 */
	private ServerBootstrap getBootstrap() {
		ServerBootstrap bootstrap = new ServerBootstrap();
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
	 * Synchronized so that concurrent calls cannot bind twice; a call made while the bound channel
	 * is still active returns at once.
	 */
	public synchronized void start(String host, int port) {
		if (cf != null && cf.channel().isActive()) return;
		ServerBootstrap bootstrap = getBootstrap();
		try {
			if (host == null) {
				// With a null host the server binds the port on every local address.
				cf = bootstrap.bind(port).sync();
			} else {
				cf = bootstrap.bind(host, port).sync();
			}
			// sync has already waited for the bind and thrown if it failed, so the future is
			// complete and Netty runs this listener at once; the nested listener logs when the
			// server channel closes.
			cf.addListener(f -> {
				if (cf.isSuccess()) {
					if (log.isInfoEnabled())
						log.info("NettyHttpServer host:{},port:{},绑定成功", host, port);
					cf.channel().closeFuture().addListener(f1 -> {
						if (log.isInfoEnabled())
							log.info("NettyHttpServer host:{}，port:{},已关闭", host, port);
					});
				}
			});
		} catch (Throwable t) {
			// Bind failures are logged and not rethrown, and cf keeps its previous value, so
			// callers learn of a failure only from the log or from getChannelFuture.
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
			log.warn("NettyHttpServer stopping...");
		// shutdownGracefully returns without waiting, so the stopped message below means shutdown
		// was requested, not that it has finished.
		if (this.bossGroup != null) this.bossGroup.shutdownGracefully();
		if (this.workerGroup != null) this.workerGroup.shutdownGracefully();
		if (log.isWarnEnabled())
			log.warn("NettyHttpServer stopped");
	}

	public final ChannelFuture getChannelFuture() {
		return cf;
	}
}
