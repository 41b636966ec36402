/*
 * Writes each outbound object as an int length followed by its serialized bytes, the frame format
 * NettyDecoderHandler reads. Subclasses may override serialize to change the byte form.
 */
package shz.net.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import shz.core.Serializer;

/**
 * Netty消息编码
 *
 * @see shz.net.netty.tcp.client.NettyClientChannelInitializer
 */
public class NettyEncoderHandler extends MessageToByteEncoder<Object> {
    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        // 对象转换为byte[]
        byte[] bytes = serialize(msg);
        // 先写消息长度，再写消息体
        out.writeInt(bytes.length);
        // An empty body gives a frame made only of the prefix 0.
        out.writeBytes(bytes);
    }

    /**
     * 序列化消息，子类可重写该方法以使用较高效的序列化方案
     */
    protected byte[] serialize(Object msg) {
        return Serializer.serialize(msg);
    }
}
