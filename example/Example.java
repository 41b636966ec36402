/*
 * Runs three loopback round trips in turn: an RPC call, a raw TCP echo and an HTTP page fetch.
 * Each server binds to port 0 so the system picks a free port, and port() reads that port back for
 * the client. The RPC part sends request id 1 for Greeter.greet("rpc") and prints the payload,
 * "Hello, rpc". The TCP part hands the client's reply to the main thread through a queue. Each
 * part stops its client before its server, and the next part starts only after that.
 */
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import shz.core.model.Request;
import shz.net.netty.NettyConfig;
import shz.net.netty.tcp.client.NettyClient;
import shz.net.netty.tcp.client.NettyClientHandler;
import shz.net.netty.tcp.http.NettyHttpConfig;
import shz.net.netty.tcp.http.NettyHttpServer;
import shz.net.netty.tcp.rpc.RpcClient;
import shz.net.netty.tcp.rpc.RpcServer;
import shz.net.netty.tcp.server.NettyServer;
import shz.net.netty.tcp.server.NettyServerHandler;

/**
 * 示例：一次RPC调用、一次TCP字符串收发、一次HTTP取页
 */
public class Example {
    static final String HOST = "127.0.0.1";

    public interface Greeter {
        String greet(String name);
    }

    public static class HelloGreeter implements Greeter {
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    /**
     * Reads the port the server channel is actually bound to, which is the only way to learn it
     * after starting on port 0.
     */
    static int port(ChannelFuture cf) {
        return ((InetSocketAddress) cf.channel().localAddress()).getPort();
    }

    public static void main(String[] args) throws Exception {
        // The receiver returns a new HelloGreeter for whatever class a request names.
        RpcServer rpcServer = RpcServer.of(cls -> new HelloGreeter());
        rpcServer.start(HOST, 0);
        RpcClient<Integer, String> rpcClient = RpcClient.of();
        Request<Integer, String> greet = Request.of(1, Greeter.class, "greet", new Class<?>[]{String.class}, "rpc");
        // Waits at most 5 seconds; getPayload() gives the IdPayload and payload() gives the
        // method's return value.
        System.out.println("rpc: " + rpcClient.request(HOST, port(rpcServer.getChannelFuture()), greet, 5, TimeUnit.SECONDS).getPayload().payload());
        rpcClient.stop();
        rpcServer.stop();

        NettyServer tcpServer = NettyServer.of(new NettyConfig(), () -> new NettyServerHandler() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                ctx.writeAndFlush("echo " + msg);
            }
        });
        tcpServer.start(HOST, 0);
        // Carries replies from the event loop thread, where channelRead0 runs, to the main thread.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        NettyClient tcpClient = NettyClient.of(new NettyConfig(), () -> new NettyClientHandler() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                answers.add(msg);
            }
        });
        int tcpPort = port(tcpServer.getChannelFuture());
        tcpClient.connect(HOST, tcpPort);
        tcpClient.getChannelFuture(HOST, tcpPort).channel().writeAndFlush("tcp");
        // poll returns null if no reply arrives within 5 seconds, so this prints "tcp: null"
        // instead of blocking forever.
        System.out.println("tcp: " + answers.poll(5, TimeUnit.SECONDS));
        tcpClient.stop();
        tcpServer.stop();

        NettyHttpServer httpServer = NettyHttpServer.of(new NettyHttpConfig(), () -> new NettyServerHandler() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                        Unpooled.copiedBuffer("page " + ((FullHttpRequest) msg).uri(), StandardCharsets.UTF_8));
                // Without Content-Length the client could not tell where the body ends on a
                // kept-alive HTTP/1.1 connection.
                HttpUtil.setContentLength(response, response.content().readableBytes());
                ctx.writeAndFlush(response);
            }
        });
        httpServer.start(HOST, 0);
        // Fetches /index, so the handler's body is "page /index"; only its first line is read.
        try (Scanner page = new Scanner(new URL("http://" + HOST + ":" + port(httpServer.getChannelFuture()) + "/index").openStream(), "UTF-8")) {
            System.out.println("http: " + page.nextLine());
        }
        httpServer.stop();
    }
}
