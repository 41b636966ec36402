package shz.net.netty.tcp.server;

import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 服务端处理器，由调用方实现
 */
public abstract class NettyServerHandler extends SimpleChannelInboundHandler<Object> {
}
