/*
 * Drives RpcServer and RpcClient over loopback. It covers calls on a receiver's object, a server
 * without a receiver creating the named class itself, client error paths, heartbeats on idle
 * connections and reconnection after a server restart. Every server and client created is listed
 * and stopped after each test.
 */
package shz.net.netty.tcp.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.core.msg.ServerFailure;
import shz.net.netty.NettyConfig;

public class RpcTest {
    private static final String HOST = "127.0.0.1";

    public interface Calc {
        int add(int a, int b);

        String upper(String s);

        /**
         * slow sleeps for the given time, so a short client timeout can expire before the answer.
         */
        int slow(int millis) throws InterruptedException;
    }

    public static class CalcImpl implements Calc {
        /**
         * The private constructor checks that a server without a receiver can still create
         * CalcImpl.
         */
        private CalcImpl() {
        }

        public int add(int a, int b) {
            return a + b;
        }

        public String upper(String s) {
            // The test expects this exception's message to come back as the response message.
            if (s.isEmpty()) throw new IllegalArgumentException("empty input");
            return s.toUpperCase();
        }

        public int slow(int millis) throws InterruptedException {
            Thread.sleep(millis);
            return millis;
        }
    }

    private final List<RpcServer> servers = new ArrayList<>();
    private final List<RpcClient<?, ?>> clients = new ArrayList<>();
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh shared
     * client that is registered for stopping.
     */
    private final RpcClient<String, Object> client = client(RpcClient.of());

    @After
    public void stop() {
        // Clients are stopped before servers.
        clients.forEach(RpcClient::stop);
        servers.forEach(RpcServer::stop);
    }

    /**
     * The server is registered before starting, so it is stopped even if start throws; port 0
     * picks a free port, which is read back.
     */
    private int start(RpcServer server) {
        servers.add(server);
        server.start(HOST, 0);
        return ((InetSocketAddress) server.getChannelFuture().channel().localAddress()).getPort();
    }

    /**
     * Uses int.class twice so the lookup finds add(int, int); a and b are boxed into args.
     */
    private static Request<String, Object> add(String id, Class<?> cls, int a, int b) {
        return Request.of(id, cls, "add", new Class<?>[]{int.class, int.class}, a, b);
    }

    private <C extends RpcClient<?, ?>> C client(C client) {
        clients.add(client);
        return client;
    }

    /**
     * The timeout here is in milliseconds.
     */
    private Response<IdPayload<String, Object>> call(int port, Request<String, ?> request, long millis) {
        return client.request(HOST, port, request, millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void callsRunOnTheReceiversObject() {
        // For any class other than Calc, the receiver returns null.
        int port = start(RpcServer.of(cls -> cls == Calc.class ? new CalcImpl() : null));

        Response<IdPayload<String, Object>> sum = call(port, add("1", Calc.class, 2, 3), 5000);
        assertTrue(sum.isOk());
        assertEquals("1", sum.getPayload().id());
        // 2 + 3 = 5; the expected 5 is boxed to Integer, which equals the Object payload.
        assertEquals(5, sum.getPayload().payload());
        Request<String, Object> upper = Request.of("2", Calc.class, "upper", new Class<?>[]{String.class}, "abc");
        assertEquals("ABC", call(port, upper, 5000).getPayload().payload());

        // An empty string makes upper throw, so the test expects a failure that still carries id 3
        // and the message "empty input".
        Response<IdPayload<String, Object>> thrown = call(port, Request.of("3", Calc.class, "upper", new Class<?>[]{String.class}, ""), 5000);
        assertFalse(thrown.isOk());
        assertEquals("3", thrown.getPayload().id());
        assertEquals("empty input", thrown.getMsg());
    }

    @Test
    public void serverWithoutReceiverCreatesTheNamedClass() {
        int port = start(RpcServer.of());
        // CalcImpl.class is named directly, since no receiver maps an interface to it; 4 + 5 = 9.
        assertEquals(9, call(port, add("1", CalcImpl.class, 4, 5), 5000).getPayload().payload());
    }

    @Test
    public void clientErrorPaths() throws Exception {
        int port = start(RpcServer.of(cls -> new CalcImpl()));

        // A null id and a blank id are both refused with the same message.
        for (String id : new String[]{null, " "}) {
            Response<IdPayload<String, Object>> noId = call(port, add(id, Calc.class, 1, 1), 5000);
            assertFalse(noId.isOk());
            assertEquals("缺少请求id", noId.getMsg());
        }

        int closed;
        // Opening and then closing a ServerSocket yields a port with no listener, so connecting
        // fails and code 503 is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(ServerFailure.UNAVAILABLE.code(), call(closed, add("1", Calc.class, 1, 1), 5000).getCode());

        // The 600 ms call outlasts its 100 ms wait and fails. The next call must still get its own
        // answer, with id "next" and value 3, and not the late reply to the slow call.
        Request<String, Object> slow = Request.of("slow", Calc.class, "slow", new Class<?>[]{int.class}, 600);
        assertFalse(call(port, slow, 100).isOk());
        Response<IdPayload<String, Object>> next = call(port, add("next", Calc.class, 1, 2), 5000);
        assertEquals("next", next.getPayload().id());
        assertEquals(3, next.getPayload().payload());
    }

    @Test
    public void heartbeatsKeepIdleConnectionsUp() throws Exception {
        // 一端每秒发心跳，另一端2秒读不到消息即断开
        NettyConfig pinging = new NettyConfig();
        pinging.allIdleTimeSeconds = 1;
        NettyConfig timingOut = new NettyConfig();
        timingOut.readTimeoutSeconds = 2;
        // In the first pair the server drops a connection after 2 seconds without reads and the
        // client pings every second; the second pair swaps these roles.
        int clientPings = start(RpcServer.of(timingOut, cls -> new CalcImpl()));
        RpcClient<String, Object> pingingClient = client(RpcClient.of(pinging));
        int serverPings = start(RpcServer.of(pinging, cls -> new CalcImpl()));
        RpcClient<String, Object> timingOutClient = client(RpcClient.of(timingOut));

        assertEquals(2, pingingClient.request(HOST, clientPings, add("1", Calc.class, 1, 1), 5, TimeUnit.SECONDS).getPayload().payload());
        assertEquals(2, timingOutClient.request(HOST, serverPings, add("1", Calc.class, 1, 1), 5, TimeUnit.SECONDS).getPayload().payload());
        Channel first = pingingClient.getChannelFuture(HOST, clientPings).channel();
        Channel second = timingOutClient.getChannelFuture(HOST, serverPings).channel();
        // 3.5 seconds exceeds the 2-second read timeout, so both connections stay active only if
        // heartbeats kept arriving.
        Thread.sleep(3500);
        assertTrue(first.isActive());
        assertTrue(second.isActive());
        // 2 + 2 = 4 comes back over the connection that was kept alive.
        assertEquals(4, pingingClient.request(HOST, clientPings, add("2", Calc.class, 2, 2), 5, TimeUnit.SECONDS).getPayload().payload());
    }

    @Test
    public void clientReconnectsWhenTheServerComesBack() throws Exception {
        // 单个事件循环线程：重连不能在它上面同步等待连接
        NettyConfig config = new NettyConfig();
        config.workerGroupThreads = 1;
        config.autoReconnect = true;
        // The first attempt comes at once and later ones follow every second.
        config.autoReconnectInitialDelaySeconds = 0;
        config.autoReconnectPeriodSeconds = 1;
        RpcServer first = RpcServer.of(config, cls -> new CalcImpl());
        int port = start(first);
        RpcClient<String, Object> reconnecting = client(RpcClient.of(config));
        assertTrue(reconnecting.connect(HOST, port));
        Channel before = reconnecting.getChannelFuture(HOST, port).channel();

        first.stop();
        // Waiting for the first server's channel to close frees the port before the second server
        // binds the same number.
        assertTrue(first.getChannelFuture().channel().closeFuture().await(10, TimeUnit.SECONDS));
        // The client's old channel must close first, so the reconnect logic has something to
        // restore.
        assertTrue(before.closeFuture().await(10, TimeUnit.SECONDS));
        RpcServer second = RpcServer.of(config, cls -> new CalcImpl());
        servers.add(second);
        second.start(HOST, port);

        // Polls every 100 ms for up to 10 seconds, looking the channel up again each time instead
        // of reusing before, which is already closed.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!reconnecting.getChannelFuture(HOST, port).channel().isActive() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertTrue(reconnecting.getChannelFuture(HOST, port).channel().isActive());
    }
}
