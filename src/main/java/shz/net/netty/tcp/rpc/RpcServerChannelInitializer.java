/*
 * Netty calls initChannel for every accepted SocketChannel. The subclass's initChannel0 adds its
 * handlers first, and the handler from getHandler is appended last and stored in serverHandler.
 */
package shz.net.netty.tcp.rpc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

/**
 * RPC服务端管线初始化器
 *
 */
public abstract class RpcServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * Overwritten on every new channel, so it holds the handler of the channel initialized most
     * recently.
     */
    protected RpcServerHandler<?, ?> serverHandler;

    /**
     * Initialize the given {@link io.netty.channel.Channel}.
     */
    @Override
    protected final void initChannel(SocketChannel ch) throws Exception {
        initChannel0(ch);
        ChannelPipeline pipeline = ch.pipeline();
        // 添加自定义处理器(message消息业务处理)
        pipeline.addLast(serverHandler = getHandler());
    }

    protected abstract void initChannel0(SocketChannel ch) throws Exception;

    protected abstract RpcServerHandler<?, ?> getHandler();
}
