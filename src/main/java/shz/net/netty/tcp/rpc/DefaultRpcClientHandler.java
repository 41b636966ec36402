/*
 * Stores one fresh SyncRequest per request id in a concurrent map, so the client handler can park
 * a caller until the matching response arrives and then drop the entry.
 */
package shz.net.netty.tcp.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.core.id.IdPayload;
import shz.core.model.Response;
import shz.core.structure.SyncRequest;

/**
 * 有状态的rpc交互, 客户端在本地保存等待响应的同步请求
 */
public class DefaultRpcClientHandler<ID, I> extends RpcClientHandler<ID, I> {
    // 状态保存:Id/Response
    private final Map<ID, SyncRequest<Response<IdPayload<ID, I>>>> responsePool = new ConcurrentHashMap<>();

    @Override
    public final void saveSyncRequest(ID id) {
        // Replaces any entry already stored under the same id, so a duplicate id leaves the
        // earlier waiter unreachable.
        responsePool.put(id, SyncRequest.of());
    }

    @Override
    public final SyncRequest<Response<IdPayload<ID, I>>> getSyncRequest(ID id) {
        return responsePool.get(id);
    }

    @Override
    public final void deleteSyncRequest(ID id) {
        responsePool.remove(id);
    }
}
