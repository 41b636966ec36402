/*
 * Starts an HTTP server on a system-chosen port with a handler that answers each request with its
 * method and URI. It then fetches two URLs through java.net.URL and checks each body. The server
 * is stopped in finally even when an assertion fails.
 */
package shz.net.netty.tcp.http;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import shz.net.netty.tcp.server.NettyServerHandler;

public class NettyHttpServerTest {

    /**
     * The cast to FullHttpRequest expects the server to hand over each request as one whole
     * message.
     */
    static class PathHandler extends NettyServerHandler {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            FullHttpRequest request = (FullHttpRequest) msg;
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(request.method() + " " + request.uri(), StandardCharsets.UTF_8));
            // Content-Length tells the client where the body ends, so read returns -1 instead of
            // waiting on the open connection.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response);
        }
    }

    /**
     * Reads until read returns -1 and decodes UTF-8 only after all bytes are collected, so a
     * multibyte character split across reads still decodes correctly.
     */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void handlerAnswersEachAggregatedRequest() throws Exception {
        NettyHttpServer server = NettyHttpServer.of(new NettyHttpConfig(), PathHandler::new);
        try {
            server.start("127.0.0.1", 0);
            int port = ((InetSocketAddress) server.getChannelFuture().channel().localAddress()).getPort();
            // The query string stays part of the URI, so the body is "GET /a?x=1".
            assertEquals("GET /a?x=1", get("http://127.0.0.1:" + port + "/a?x=1"));
            assertEquals("GET /b", get("http://127.0.0.1:" + port + "/b"));
        } finally {
            server.stop();
        }
    }
}
