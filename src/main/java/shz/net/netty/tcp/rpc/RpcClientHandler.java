/*
 * Matches responses read from the channel to callers blocked in request. request stores a
 * SyncRequest under the request id, writes the message, waits on it with a timeout and then always
 * removes it. channelRead0 converts the incoming message, requires a non-blank id, looks up the
 * waiting SyncRequest and hands it the response. Storage of SyncRequests is left to subclasses
 * through the ClientHandler methods. Idle events drive heartbeats, and any pipeline exception
 * closes the channel.
 */
package shz.net.netty.tcp.rpc;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.core.msg.ClientFailure;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.FailureMsg;
import shz.core.structure.SyncRequest;
import shz.net.ClientHandler;

@ChannelHandler.Sharable
public abstract class RpcClientHandler<ID, I> extends SimpleChannelInboundHandler<Object>
                                              implements ClientHandler<ID, Response<IdPayload<ID, I>>> {
    private static final Logger log = LoggerFactory.getLogger(RpcClientHandler.class);
    
    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, Object msg) {
        final Response<IdPayload<ID, I>> response;
        try {
            // A conversion failure is logged and the message dropped; the matching caller then
            // waits until its timeout.
            response = analysisIn(msg);
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return;
        }
        if (!validIn(response)) {
            return;
        }
        final IdPayload<ID, I> payload = response.getPayload();
        final SyncRequest<Response<IdPayload<ID, I>>> syncRequest = getSyncRequest(payload.id());
        // Responses whose id has no waiting entry, whether unknown or already cleaned up, are
        // ignored.
        if (syncRequest == null) {
            return;
        }
        // A false result is treated as the waiter having already timed out, so the entry is
        // removed here.
        if (!syncRequest.reach(response)) {
            // 超时
            if (log.isWarnEnabled()) log.warn("响应超时,会话id:{}", payload.id());
            deleteSyncRequest(payload.id());
        }
    }
    
    @Override
    public boolean validIn(Response<IdPayload<ID, I>> response) {
        return response != null &&
                response.getPayload() != null &&
                NullHelp.nonBlank(response.getPayload().id());
    }
    
    @SuppressWarnings("unchecked")
    protected Response<IdPayload<ID, I>> analysisIn(Object msg) {
        // 解析响应
        if (msg instanceof Response) return (Response<IdPayload<ID, I>>) msg;
        // Any message that is not a Response fails conversion, and channelRead0 logs and discards
        // it.
        throw PRException.of(ClientFailure.NOT_ACCEPTABLE);
    }
    
    final Response<IdPayload<ID, I>> request(ChannelFuture channelFuture/* nonnull */, final Request<ID, ?> request,
                                             Function<Request<ID, ?>, Object> func, final long time/* nonnegative */, final TimeUnit unit/* nonnull*/) {
        // 0.前置检查
        if (request == null || NullHelp.isBlank(request.id()))
            return Response.fail(ClientFailureMsg.fail("缺少请求id"));
        // 1.获取SyncRequest并保存
        saveSyncRequest(request.id());
        // 2.请求服务器
        try {
            // func lets the caller send a transformed message. The write is asynchronous, so only
            // exceptions thrown directly by this call reach the catch.
            channelFuture.channel().writeAndFlush(func.apply(request));
        } catch (Throwable t) {
            // 如果请求服务器抛出异常，删除SyncRequest, 并返回Response.fail
            deleteSyncRequest(request.id());
            return Response.fail(FailureMsg.fail(t));
        }
        // 3.同步阻塞请求
        try {
            // Blocks for up to time in unit while channelRead0 delivers the response through this
            // same SyncRequest.
            return getSyncRequest(request.id()).waitFor(time, unit);
        }catch (Throwable t){
            return Response.fail(FailureMsg.fail(t));
        } finally {
            // Runs after success, timeout or failure, so no request id leaves an entry behind.
            deleteSyncRequest(request.id());
        }
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if(log.isErrorEnabled()) log.error(cause.getMessage(), cause);
        // Closing fires the channel's close future, which starts RpcClient's reconnect task when
        // that is enabled.
        ctx.close();
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            switch (event.state()) {
                case READER_IDLE:
                    break;
                case WRITER_IDLE:
                    break;
                case ALL_IDLE:
                    // Writes Request.of(null) as a heartbeat only after both reads and writes have
                    // been idle; CLOSE_ON_FAILURE closes the channel if the write fails.
                    ctx.writeAndFlush(Request.of(null)).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                    break;
                default:
                    if(log.isWarnEnabled()) log.warn("userEventTriggered", PRException.impossible());
                    return;
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
