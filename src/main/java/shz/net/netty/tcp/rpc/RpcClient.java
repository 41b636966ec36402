/*
 * Keeps one Netty bootstrap, channel initializer and last connection future per host:port, all
 * sharing one NIO event loop group, and sends RPC requests over them. request looks up or creates
 * the address entry and connects on demand when no channel is active. It then hands off to the
 * RpcClientHandler that the initializer installed and waits for the matched response. With
 * autoReconnect on, a channel that closes after a successful connect schedules repeated connect
 * attempts until one succeeds or the group shuts down. The static of factories build a default
 * pipeline of encoder, decoder, chunked writes and idle/timeout handlers placed ahead of the RPC
 * handler.
 */
package shz.net.netty.tcp.rpc;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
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
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.NullHelp;
import shz.core.ThreadHelp;
import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.core.msg.FailureMsg;
import shz.core.msg.ServerFailure;
import shz.core.tuple.Tuple3;
import shz.net.netty.NettyConfig;
import shz.net.netty.NettyDecoderHandler;
import shz.net.netty.NettyEncoderHandler;

public class RpcClient<ID, I> {
	private static final Logger log = LoggerFactory.getLogger(RpcClient.class);
	
	protected final NettyConfig config;
	/**
	 * Called once per new address, so every host:port gets its own initializer instance.
	 */
	private final Supplier<RpcClientChannelInitializer<ID, I>> channelInitializer;
	
	private final EventLoopGroup group;
	/**
	 * Keyed by host + ':' + port. The third element stays null until the first successful connect
	 * and is replaced on each later connect.
	 */
	private final Map<String, Tuple3<RpcClientChannelInitializer<ID, I>, Bootstrap, ChannelFuture>> cfs;
	
	/**
	 * Null when autoReconnect is off; otherwise it builds the close listener attached to each
	 * connected channel.
	 */
	private final BiFunction<String/* host */, Integer/* port */,
	GenericFutureListener<ChannelFuture>> autoReconnectTask;
	
	public RpcClient(NettyConfig config,
	                 Supplier<RpcClientChannelInitializer<ID, I>> channelInitializer,
	                 ThreadFactory threadFactory){
		NullHelp.requireNonAnyNull(config, channelInitializer, threadFactory);
		this.config = config; this.channelInitializer = channelInitializer;
		// Negative thread counts are raised to 0, which makes Netty choose its default number of
		// event loop threads.
		this.group = new NioEventLoopGroup(Math.max(config.workerGroupThreads, 0), threadFactory);
		this.cfs = new ConcurrentHashMap<>();
		if(this.config.autoReconnect){
			// On close of a connected channel, tries connect every autoReconnectPeriodSeconds off
			// the event loops, since connect waits on the connection; stops once connected or once
			// the client is stopped.
			this.autoReconnectTask = (host, port) -> f->{
				if(log.isWarnEnabled()) log.warn("NettyClient host:{},port:{},已关闭，正在开启重连任务", host, port);
				GlobalEventExecutor.INSTANCE.schedule(new Runnable() {
					@Override
					public void run() {
						// Each successful connect attaches a fresh close listener, so a later
						// close starts a new retry chain.
						if(!group.isShuttingDown() && !connect(host, port))
							GlobalEventExecutor.INSTANCE.schedule(this, config.autoReconnectPeriodSeconds, TimeUnit.SECONDS);
					}
				}, this.config.autoReconnectInitialDelaySeconds, TimeUnit.SECONDS);
			};
		}else{
			this.autoReconnectTask = null;
		}
		// JVM shutdown stops the event loop group. That also ends any pending reconnect chain
		// through the isShuttingDown check.
		Runtime.getRuntime().addShutdownHook(threadFactory.newThread(this::stop));
	}
	public RpcClient(NettyConfig config, Supplier<RpcClientChannelInitializer<ID, I>> channelInitializer){
		this(config, channelInitializer, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_CLIENT_WORKER_GROUP")));
	}

	public static <ID, I>
	RpcClient<ID, I> of(NettyConfig config,
	                    Supplier<RpcClientHandler<ID, I>> handler,
	                    ThreadFactory threadFactory){
		// The initializer supplier runs once per address and the handler supplier once per
		// channel, so every connection gets its own RpcClientHandler.
		return new RpcClient<>(config, () -> new RpcClientChannelInitializer<ID, I>() {
			@Override
			protected void initChannel0(SocketChannel ch) {
				ChannelPipeline pipeline = ch.pipeline();
				// 先出, 后进
				// Encoders
				pipeline.addLast(new NettyEncoderHandler());
				// Decoders
				pipeline.addLast(new NettyDecoderHandler<Response<IdPayload<ID, I>>>() {
					@Override
					protected int length() {
						return config.messageLength;
					}
					@Override
					protected int maxLength() {
						return config.maxMessageLength;
					}
				});
				// Chunked writes
				pipeline.addLast(new ChunkedWriteHandler());
				// Heartbeat
				pipeline.addLast(new IdleStateHandler(config.readerIdleTimeSeconds,
						config.writerIdleTimeSeconds, config.allIdleTimeSeconds));
				// The IdleStateHandler above sends idle events on to RpcClientHandler, which
				// answers ALL_IDLE with a heartbeat. A read or write timeout instead raises an
				// exception that closes the channel, which can start auto-reconnect.
				pipeline.addLast(new ReadTimeoutHandler(config.readTimeoutSeconds));
				pipeline.addLast(new WriteTimeoutHandler(config.writeTimeoutSeconds));
			}
			@Override
			protected RpcClientHandler<ID, I> getHandler() {
				return handler.get();
			}
		}, threadFactory);
	}
	public static <ID, I>
	RpcClient<ID, I> of(NettyConfig config, Supplier<RpcClientHandler<ID, I>> handler){
		return of(config, handler, ThreadHelp.getThreadFactory(ThreadHelp.TPConfig.of("NETTY_CLIENT_WORKER_GROUP")));
	}
	public static <ID, I>
	RpcClient<ID, I> of(NettyConfig config){
		// Creates an anonymous subclass of the map-backed DefaultRpcClientHandler for each
		// channel.
		return of(config, () -> new DefaultRpcClientHandler<ID, I>() {});
	}
	public static <ID, I> RpcClient<ID, I> of(){
		// All settings come from a freshly constructed NettyConfig.
		return of(new NettyConfig());
	}
	
	// no null
	private Tuple3<RpcClientChannelInitializer<ID, I>, Bootstrap, ChannelFuture>
	getTuple3(String host, int port){
		// For example, host localhost and port 9000 give the key localhost:9000.
		final String key = getKey(host, port);
		Tuple3<RpcClientChannelInitializer<ID, I>, Bootstrap, ChannelFuture> tuple3;
		if((tuple3 = this.cfs.get(key)) != null) return tuple3;
		// Double-checked creation: the lock is on the class, so every RpcClient instance shares
		// it. The second get ensures that two threads racing for a new address build only one
		// entry.
		synchronized (RpcClient.class){
			if((tuple3 = this.cfs.get(key)) != null) return tuple3;
			
			final Bootstrap bootstrap = new Bootstrap();
			// The entry is stored before any connect, so a failed connect still leaves the address
			// cached with a null future.
			tuple3 = Tuple3.apply(this.channelInitializer.get(), bootstrap, null);
			
			bootstrap.channel(NioSocketChannel.class)
			         .group(group)
			         // NettyConfig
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
			this.cfs.put(key, tuple3);
			return tuple3;
		}
	}
	
	private String getKey(String host, int port){
		return host + ":" + port;
	}
	
	/**
	 * 连接并保存任务,有就无需处理
	 * @return true 成功
	 */
	public boolean connect(String host, int port) {
		// The tuple is the cached instance, so writing _3 below is seen by later lookups and by
		// request.
		Tuple3<RpcClientChannelInitializer<ID, I>, Bootstrap, ChannelFuture> tuple3 = getTuple3(host, port);
		if(tuple3._3 != null && tuple3._3.channel().isActive()) return true;
		// Locks the cached tuple for this address. Connects to different addresses run in
		// parallel, while concurrent connects to the same address are serialized. The repeated
		// check lets a waiting thread return true once the winner has connected.
		synchronized (getTuple3(host, port)){
			if(tuple3._3 != null && tuple3._3.channel().isActive()) return true;
			try {
				// 进行连接
				ChannelFuture cf = tuple3._2.connect(host, port).sync();
				// The future is already complete here, so the listener is notified at once. It
				// logs and, when reconnect is enabled, arms the close listener.
				cf.addListener(f -> {
					if (cf.isSuccess()) {
						if (log.isInfoEnabled()) log.info("NettyClient host:{},port:{},连接成功", host, port);
						if (this.autoReconnectTask != null) {
							cf.channel().closeFuture().addListener(this.autoReconnectTask.apply(host, port));
						}
					}
				});
				// A channel that closed between connect and this check counts as a failure, and
				// its future is not cached.
				if (!cf.channel().isActive()) return false;
				tuple3._3 = cf;
				return true;
			} catch (Throwable t) {
				log.error(t.getMessage(), t);
				return false;
			}
		}
	}
	
	/**
	 * 销毁全部
	 */
	public void stop(){
		if(log.isWarnEnabled()) log.warn("RpcClient stopping...");
		// Shutdown closes the group's channels, which fires their reconnect listeners. The
		// scheduled attempts then see the group shutting down and stop. Cached entries stay in
		// cfs.
		if(this.group != null) this.group.shutdownGracefully();
		if(log.isWarnEnabled()) log.warn("RpcClient stopped");
	}
	
	public final ChannelFuture getChannelFuture(String host, int port) {
		// Creates the address entry if it is missing, and returns null until a connect has
		// succeeded.
		return getTuple3(host, port)._3;
	}
	
	public final Response<IdPayload<ID, I>>
	request(String host, int port, Request<ID, ?> request, Function<Request<ID, ?>, Object> func, long timeout, TimeUnit unit){
		Tuple3<RpcClientChannelInitializer<ID, I>, Bootstrap, ChannelFuture> tuple3 = getTuple3(host, port);
		// connect writes _3 on this same tuple, so after it returns true, tuple3._3 holds the new
		// live channel.
		if((tuple3._3!= null && tuple3._3.channel().isActive()) ||
				connect(host, port)){
			try {
				// clientHandler was set by this address's initializer when it last set up a
				// channel, which is the channel held in _3.
				return tuple3._1.clientHandler
						.request(tuple3._3, request, func, timeout, unit);
			}catch (Throwable t){
				// Exceptions from the handler become a failed response that still carries the
				// request id.
				return Response.fail(FailureMsg.fail(t), IdPayload.of(request.id()));
			}
		}else{
			// Reached when no channel is active and connecting failed.
			return Response.fail(ServerFailure.UNAVAILABLE);
		}
	}
	public final Response<IdPayload<ID, I>>
	request(String host, int port, Request<ID, ?> request, long timeout, TimeUnit unit){
		// Sends the Request object itself and leaves its encoding to the pipeline's encoder.
		return request(host, port, request, t -> t, timeout, unit);
	}
}
