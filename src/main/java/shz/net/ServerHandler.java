package shz.net;

/**
 * 服务器端消息Handler
 */
public interface ServerHandler<ID, I> extends MessageHandler<ID, I, Object> {

    /**
     * 缓存输入，以备异步输出
     */
    void saveIn(I msg);

    /**
     * 获取缓存的输入
     */
    I getIn(ID id);

    /**
     * 删除缓存的输入
     */
    void deleteIn(ID id);

    /**
     * 缓存输出，以备客户端同步
     */
    void saveOut(ID id, Object out);

    /**
     * 获取缓存的输出
     */
    Object getOut(ID id);

    /**
     * 删除缓存的输出
     */
    void deleteOut(ID id);

    /**
     * 处理客户端请求，返回值以用于服务响应客户端
     */
    Object response(I msg);
}
