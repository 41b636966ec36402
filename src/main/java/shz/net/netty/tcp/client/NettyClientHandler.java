package shz.net.netty.tcp.client;

import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 客户端处理器，由调用方实现
 */
public abstract class NettyClientHandler extends SimpleChannelInboundHandler<Object> {
}
