/*
 * Holds public, mutable settings for Netty servers and clients: address, thread counts, reconnect
 * timing, idle and timeout checks, frame size limits and channel options. Callers create an
 * instance, set the fields they need and pass it to a factory such as RpcServer.of or
 * RpcClient.of, as the RPC tests do.
 */
package shz.net.netty;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.DefaultMessageSizeEstimator;
import io.netty.channel.MessageSizeEstimator;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.WriteBufferWaterMark;

import java.net.NetworkInterface;

/**
 * Netty配置，通道选项默认取Netty的默认值，值为null的选项不设置
 */
public class NettyConfig {
    public String host = "127.0.0.1";
    public int port;

    // 接收线程数，负数为1
    public int bossGroupThreads = 1;
    // 处理线程数，0为Netty默认
    public int workerGroupThreads;

    public boolean autoReconnect;
    /**
     * These are seconds before the first reconnect attempt and between later attempts; the
     * reconnect test uses 0 and 1.
     */
    public long autoReconnectInitialDelaySeconds = 1;
    public long autoReconnectPeriodSeconds = 5;

    // 0为不检测
    public int readerIdleTimeSeconds;
    public int writerIdleTimeSeconds;
    public int allIdleTimeSeconds;
    public int readTimeoutSeconds;
    public int writeTimeoutSeconds;

    // 消息长度占用的字节数
    public int messageLength = Integer.BYTES;
    // 消息体的最大字节数，超过则关闭连接
    public int maxMessageLength = 1 << 20;

    public ByteBufAllocator allocator = ByteBufAllocator.DEFAULT;
    public RecvByteBufAllocator rcvBufAllocator;
    /**
     * The boxed Integer and Boolean fields default to null and are therefore left unset, while the
     * primitive fields always carry a value.
     */
    public Integer soBacklog;
    public boolean soReuseAddress = true;
    public MessageSizeEstimator messageSizeEstimator = DefaultMessageSizeEstimator.DEFAULT;
    /**
     * 30000 ms is 30 seconds.
     */
    public int connectTimeoutMillis = 30000;
    public int writeSpinCount = 16;
    public WriteBufferWaterMark writeBufferWaterMark = WriteBufferWaterMark.DEFAULT;
    public boolean allowHalfClosure;
    public boolean autoRead = true;
    public boolean autoClose = true;
    public Boolean soBroadcast;
    public boolean soKeepAlive;
    public Integer soSndBuf;
    public Integer soRcvBuf;
    public int soLinger = -1;
    public Integer soTimeout;
    public Integer ipTos;
    public NetworkInterface ipMulticastIf;
    public Integer ipMulticastTtl;
    public Boolean ipMulticastLoopDisabled;
    public boolean tcpNoDelay = true;
    public boolean singleEventExecutorPerGroup = true;
}
