/*
 * Adds HTTP request decoding limits to the base Netty settings: initial line length, header size,
 * chunk size and header validation.
 */
package shz.net.netty.tcp.http;

import shz.net.netty.NettyConfig;

/**
 * Netty Http配置
 */
public class NettyHttpConfig extends NettyConfig {
    public int maxInitialLineLength = 4096;
    public int maxHeaderSize = 8192;
    public int maxChunkSize = 8192;
    public boolean validateHeaders = true;
    // 聚合后请求体的最大字节数
    public int maxContentLength = 65536;
}
