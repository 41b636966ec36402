package shz.net;

import shz.core.structure.SyncRequest;

/**
 * 客户端消息Handler
 */
public interface ClientHandler<ID, I> extends MessageHandler<ID, I, Object> {

    /**
     * 保存同步请求
     */
    void saveSyncRequest(ID id);

    /**
     * 获取同步请求
     */
    SyncRequest<I> getSyncRequest(ID id);

    /**
     * 删除同步请求
     */
    void deleteSyncRequest(ID id);
}
