/*
 * Tests a loopback TCP echo setup between NettyServer and NettyClient. The server handler splits
 * each incoming string on newlines and writes each piece back prefixed with "echo:". The client
 * handler puts every received line into a queue, and the test thread polls that queue with a
 * timeout. The first test exchanges two lines and then expects connecting to an unused port to
 * fail. The second test stops the server, starts another on the same port, and waits for the
 * client's automatic reconnect to deliver a new working channel.
 */
package shz.net.netty.tcp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import shz.net.netty.NettyConfig;
import shz.net.netty.tcp.client.NettyClient;
import shz.net.netty.tcp.client.NettyClientHandler;

public class TcpTest {
    private static final String HOST = "127.0.0.1";

    static class Answerer extends NettyServerHandler {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            // A single read holding "a\nb" yields two replies, and the trailing newline keeps each
            // reply a separate line for the client's split.
            for (String line : ((String) msg).split("\n")) ctx.writeAndFlush("echo:" + line + "\n");
        }
    }

    static class Collector extends NettyClientHandler {
        /**
         * Filled by the client's handler thread and drained by the test thread, so it must be a
         * thread-safe blocking queue.
         */
        final BlockingQueue<String> lines;

        Collector(BlockingQueue<String> lines) {
            this.lines = lines;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            for (String line : ((String) msg).split("\n")) lines.add(line);
        }
    }

    static int port(NettyServer server) {
        // Servers are started on port 0, so the OS picks the port and this reads the one actually
        // bound.
        return ((InetSocketAddress) server.getChannelFuture().channel().localAddress()).getPort();
    }

    static String ask(NettyClient client, int port, String line, BlockingQueue<String> lines) throws InterruptedException {
        client.getChannelFuture(HOST, port).channel().writeAndFlush(line + "\n");
        // Returns null after 5 seconds with no reply, so the caller's assertEquals fails instead
        // of the test hanging.
        return lines.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void clientTalksToServerAndFailsWhereNothingListens() throws Exception {
        NettyConfig config = new NettyConfig();
        NettyServer server = NettyServer.of(config, Answerer::new);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        NettyClient client = NettyClient.of(config, () -> new Collector(lines));
        try {
            server.start(HOST, 0);
            int port = port(server);
            assertTrue(client.connect(HOST, port));
            assertEquals("echo:one", ask(client, port, "one", lines));
            assertEquals("echo:two", ask(client, port, "two", lines));

            int closed;
            // Binding port 0 and closing the socket at once gives a port with most likely no
            // listener, so connect should return false.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            assertFalse(client.connect(HOST, closed));
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    public void clientReconnectsWhenTheServerComesBack() throws Exception {
        // 单个事件循环线程：重连不能在它上面同步等待连接
        NettyConfig config = new NettyConfig();
        config.workerGroupThreads = 1;
        config.autoReconnect = true;
        // With no initial delay and a 1-second period, reconnect attempts start at once and repeat
        // well within the 10-second deadline below.
        config.autoReconnectInitialDelaySeconds = 0;
        config.autoReconnectPeriodSeconds = 1;
        NettyServer first = NettyServer.of(config, Answerer::new);
        NettyServer second = NettyServer.of(config, Answerer::new);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        NettyClient client = NettyClient.of(config, () -> new Collector(lines));
        try {
            first.start(HOST, 0);
            int port = port(first);
            assertTrue(client.connect(HOST, port));
            Channel before = client.getChannelFuture(HOST, port).channel();

            first.stop();
            // Both the listening channel and the client's old connection must be closed before the
            // same port is rebound and a reconnect can be observed.
            assertTrue(first.getChannelFuture().channel().closeFuture().await(10, TimeUnit.SECONDS));
            assertTrue(before.closeFuture().await(10, TimeUnit.SECONDS));
            second.start(HOST, port);

            long deadline = System.currentTimeMillis() + 10_000;
            // The channel is fetched again on each pass because a reconnect replaces the client's
            // channel for this host and port.
            while (!client.getChannelFuture(HOST, port).channel().isActive() && System.currentTimeMillis() < deadline)
                Thread.sleep(100);
            // A different Channel object shows that a fresh connection was made rather than the
            // old one being reused.
            assertNotSame(before, client.getChannelFuture(HOST, port).channel());
            assertEquals("echo:again", ask(client, port, "again", lines));
        } finally {
            client.stop();
            first.stop();
            second.stop();
        }
    }
}
