/*
 * Abstract server-side store that, in local mode, keeps incoming requests and outgoing results in
 * two concurrent maps keyed by request id. In non-local mode every save, get and delete does
 * nothing and every get returns null. Subclasses supply the actual request handling.
 */
package shz.net.netty.tcp.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.core.model.Request;

/**
 * 有状态的rpc交互, 服务器保存请求id:请求对象/请求id:请求结果对象, 然后进行后续处理
 */
public abstract class DefaultRpcServerHandler<ID, I> extends RpcServerHandler<ID, I> {
	private final boolean local;
	// 状态保存:Id/Request/Response
	private final Map<ID, Request<ID, I>> requestPool;
	private final Map<ID, Object> responsePool;
	
	/**
	 * The local flag decides once whether both maps exist. The asserts below depend on the early
	 * return for non-local handlers, because the maps are null there.
	 */
	protected DefaultRpcServerHandler(boolean local){
		this.local = local;
		if(this.local){
			this.requestPool = new ConcurrentHashMap<>();
			this.responsePool = new ConcurrentHashMap<>();
		}else{
			this.requestPool = null;
			this.responsePool = null;
		}
	}
	/**
	 * The no-argument form is the local, stateful mode.
	 */
	protected DefaultRpcServerHandler(){
		this(true);
	}
	
	@Override
	public void saveIn(Request<ID, I> msg) {
		// A null request or id is ignored rather than passed to ConcurrentHashMap, which rejects
		// null keys.
		if(!this.local || msg == null) return;
		assert this.requestPool != null;
		this.requestPool.put(msg.id(), msg);
	}
	@Override
	public Request<ID, I> getIn(ID id) {
		if(!this.local || id == null) return null;
		assert this.requestPool != null;
		return this.requestPool.get(id);
	}
	@Override
	public void deleteIn(ID id) {
		if(!this.local || id == null) return;
		assert this.requestPool != null;
		this.requestPool.remove(id);
	}
	
	@Override
	public void saveOut(ID id, Object msg) {
		if(!this.local || id == null) return;
		assert this.responsePool != null;
		this.responsePool.put(id, msg);
	}
	@Override
	public Object getOut(ID id) {
		if(!this.local || id == null) return null;
		assert this.responsePool != null;
		return this.responsePool.get(id);
	}
	@Override
	public void deleteOut(ID id) {
		if(!this.local || id == null) return;
		assert this.responsePool != null;
		this.responsePool.remove(id);
	}
}
