/*
 * Builds each client channel's pipeline in a fixed order: encoder, then decoder, then the
 * subclass's extra handlers from initChannel0, and last the client handler. Any optional part
 * whose getter returns null is skipped.
 */
package shz.net.netty.tcp.client;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

public abstract class NettyClientChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Overwritten on every channel initialized, and NettyClient reuses one initializer per address
     * across reconnects, so this refers to the latest channel's handler.
     */
    protected NettyClientHandler clientHandler;

    @Override
    protected final void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        //对象参数类型编码器
        ChannelHandler encoder;
        if ((encoder = getEncoder()) != null) pipeline.addLast(encoder);
        //对象参数类型解码器
        ChannelHandler decoder;
        if ((decoder = getDecoder()) != null) pipeline.addLast(decoder);

        //添加自定义的ChannelHandler
        initChannel0(ch);

        //自定义客户端处理器
        clientHandler = getHandler();
        if (clientHandler != null) pipeline.addLast(clientHandler);
    }

    protected abstract void initChannel0(SocketChannel ch) throws Exception;

    protected ChannelHandler getEncoder() { return null; }

    protected ChannelHandler getDecoder() { return null; }

    protected NettyClientHandler getHandler() { return null; }
}
