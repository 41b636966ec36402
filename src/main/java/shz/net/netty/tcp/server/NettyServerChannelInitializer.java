/*
 * Builds each accepted connection's pipeline in a fixed order: the encoder, the decoder, whatever
 * initChannel0 adds, and last the server handler. A hook that returns null skips its stage.
 */
package shz.net.netty.tcp.server;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public abstract class NettyServerChannelInitializer extends ChannelInitializer<SocketChannel> {
	protected NettyServerHandler serverHandler;

	@Override
	protected final void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		final ChannelHandler encoder = getEncoder();
		if (encoder != null) {
			pipeline.addLast(encoder);
		}
		final ChannelHandler decoder = getDecoder();
		if (decoder != null) {
			pipeline.addLast(decoder);
		}
		// Runs before getHandler, so the server handler always ends up last. serverHandler keeps
		// only the handler of the most recent channel.
		initChannel0(ch);
		this.serverHandler = getHandler();
		if (serverHandler != null) pipeline.addLast(serverHandler);
	}

	protected abstract void initChannel0(SocketChannel ch) throws Exception;

	protected ChannelHandler getEncoder() {
		return null;
	}

	protected ChannelHandler getDecoder() {
		return null;
	}

	protected NettyServerHandler getHandler() {
		return null;
	}
}
