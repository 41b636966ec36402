/*
 * Builds each client channel's pipeline with the subclass's handlers first and the RPC handler
 * last. It keeps that handler in clientHandler so RpcClient can send requests through it.
 */
package shz.net.netty.tcp.rpc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public abstract class RpcClientChannelInitializer<ID, I> extends ChannelInitializer<SocketChannel> {
	protected RpcClientHandler<ID, I> clientHandler;
	
	@Override
	protected final void initChannel(SocketChannel ch) throws Exception {
		initChannel0(ch);
		ChannelPipeline pipeline = ch.pipeline();
		pipeline.addLast(this.clientHandler = getHandler());
	}
	
	/**
	 * 在添加clientHandler之前调用
	 */
	protected abstract void initChannel0(SocketChannel ch) throws Exception;
	
	protected abstract RpcClientHandler<ID, I> getHandler();
}
