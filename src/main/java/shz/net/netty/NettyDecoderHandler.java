/*
 * Splits a TCP byte stream into frames that each carry an int length prefix, and turns each frame
 * body into an object of the handler's type argument. decode waits until the prefix and the whole
 * body are buffered. It closes the channel on a negative or oversized length and passes complete
 * bodies to deserialize. NettyEncoderHandler writes this same frame format.
 */
package shz.net.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import shz.core.Serializer;
import shz.core.TypeHelp;

/**
 * Netty消息解码
 *
 * @see shz.net.netty.tcp.client.NettyClientChannelInitializer
 */
public class NettyDecoderHandler<I> extends ByteToMessageDecoder {

    /**
     * Taken from the type argument the runtime class binds to I, and used as the target class in
     * deserialize.
     */
    protected final Class<I> cls = TypeHelp.getParameterizedType(
            getClass(), NettyDecoderHandler.class, "I");

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // 等待消息长度完整
        if (in.readableBytes() < length()) return;
        // 标记读下标
        in.markReaderIndex();
        // 读消息长度
        int len;
        // readInt moves the index by 4 bytes; a length of 2,000,000, for example, exceeds the
        // default cap of 1,048,576 and drops the connection.
        if ((len = in.readInt()) < 0 || len > maxLength()) {
            // 丢弃其后的字节，不再当作消息解码
            in.skipBytes(in.readableBytes());
            ctx.close();
            return;
        }
        // 等待消息体完整
        if (in.readableBytes() < len) {
            // 重置读下标
            in.resetReaderIndex();
            // The index was reset, so the next call reads the prefix again once more bytes have
            // accumulated.
            return;
        }
        // 读消息体
        byte[] bytes = new byte[len];
        in.readBytes(bytes);
        // 转换为对象，输出
        out.add(deserialize(bytes));
    }

    /**
     * 获取消息长度占用的字节数，默认为4字节，即一个int的大小
     */
    protected int length() {
        return Integer.BYTES;
    }

    /**
     * 消息体的最大字节数，超过则关闭连接，默认1MB
     */
    protected int maxLength() {
        return 1 << 20;
    }

    /**
     * 反序列化消息，子类可重写该方法以使用较高效的序列化方案
     */
    protected I deserialize(byte[] bytes) {
        return Serializer.deserialize(bytes, cls);
    }
}
