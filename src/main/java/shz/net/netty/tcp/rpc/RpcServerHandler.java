/*
 * Turns each inbound object into a Request, stores it through the ServerHandler storage hooks, and
 * replies on the same channel. channelRead0 checks and saves the request, then queues processing
 * on the channel's executor. processing reloads the request by id, stores either the result of
 * response(request) or a failure Response, writes the stored output, and deletes both stored
 * entries. The class is Sharable, so one instance may serve many channels; state for each request
 * lives in the storage keyed by id.
 */
package shz.net.netty.tcp.rpc;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.core.msg.ClientFailure;
import shz.core.msg.FailureMsg;
import shz.net.ServerHandler;

/**
 * RPC服务器处理器
 *
 */
@ChannelHandler.Sharable
public abstract class RpcServerHandler<ID, I> extends SimpleChannelInboundHandler<Object> implements ServerHandler<ID, Request<ID, I>> {
	private static final Logger log = LoggerFactory.getLogger(RpcServerHandler.class);

	/**
	 * <b>读</b>
	 *
	 * @param ctx 上下文
	 * @param msg 请求
	 */
	protected final void channelRead0(ChannelHandlerContext ctx, Object msg) {
		Request<ID, I> request;
		try {
			// A message that is not a Request fails here; it is logged and dropped, and no reply
			// is sent.
			request = analysisIn(msg);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return;
		}
		
		// A null request or one with a blank id is dropped silently.
		if (!validIn(request)) return;

		saveIn(request);
		// 提交到执行器处理
		ctx.executor().execute(() -> processing(ctx, request.id()));
	}

	/**
	 * Accepts only a non-null request whose id is not blank.
	 */
	@Override
	public final boolean validIn(Request<ID, I> request) {return request != null && NullHelp.nonBlank(request.id());}

	/**
	 * 解析入参
	 *
	 * @param msg in
	 * @return request
	 */
	@SuppressWarnings("unchecked")
	protected Request<ID, I> analysisIn(Object msg) {
		if (msg instanceof Request) return (Request<ID, I>) msg;
		throw PRException.of(ClientFailure.NOT_ACCEPTABLE);
	}

	/**
	 * <b>处理</b>
	 *
	 * @param ctx    上下文
	 * @param id 会话ID
	 */
	private void processing(ChannelHandlerContext ctx, ID id) {
		try {
			Request<ID, I> request;
			// If getIn no longer finds the request, nothing is saved, and the write step below
			// logs an error. Any exception becomes a failure Response carrying the id. The stored
			// request is deleted in every case.
			if (validIn(request = getIn(id))) saveOut(id, response(request));
		} catch (Throwable t) {saveOut(id, Response.fail(FailureMsg.fail(t), IdPayload.of(id)));} finally {deleteIn(id);}

		try {
			// The stored output is deleted whether the write succeeded or not.
			if (response(ctx, id)) return;
			log.error("响应失败，会话id:{},response:{}", id, getOut(id));
		} finally {deleteOut(id);}
	}

	/**
	 * <b>响应</b>
	 *
	 * @param ctx  上下文
	 * @param id 响应会话ID
	 */
	private boolean response(ChannelHandlerContext ctx, ID id) {
		Object response;
		try {
			if ((response = getOut(id)) == null) return false;
			// true only means the write was queued; the outcome of writeAndFlush is not awaited.
			ctx.writeAndFlush(response);
			return true;
		} catch (Throwable t) {log.error(t.getMessage(), t);}
		return false;
	}

	/**
	 * Exception
	 *
	 * @param ctx   上下文
	 * @param cause 异常
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		log.error(cause.getMessage(), cause);
		// Any pipeline exception closes the connection.
		ctx.close();
	}

	/**
	 * 超时
	 *
	 * @param ctx ctx
	 * @param evt evt
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent event = (IdleStateEvent) evt;
			// Reader and writer idle events are ignored. All-idle sends an ok Response with a null
			// id, and the CLOSE_ON_FAILURE listener closes the channel if that write fails.
			switch (event.state()) {
				case READER_IDLE:
				case WRITER_IDLE: break;
				// 总超时
				case ALL_IDLE: {
					// 发送空响应，发送失败则关闭
					ctx.writeAndFlush(Response.ok(IdPayload.of(null))).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
					break;
				}
				default: if (log.isWarnEnabled()) log.warn("userEventTriggered", PRException.impossible());
			}
		} else super.userEventTriggered(ctx, evt);
	}
}
