/*
 * Defines the contract for client and server message handlers: decode and encode default to the
 * shared Serializer, and validIn judges each incoming message.
 */
package shz.net;

import shz.core.Serializer;

/**
 * 消息Handler
 *
 * @see ClientHandler
 * @see ServerHandler
 */
public interface MessageHandler<ID, I, O> {

    /**
     * 反序列化消息，子类可重写该方法以使用更高效的序列化方案
     */
    default I decode(byte[] bytes, Class<I> cls) {
        return Serializer.deserialize(bytes, cls);
    }

    /**
     * 序列化消息，子类可重写该方法以使用更高效的序列化方案
     */
    default byte[] encode(O msg) {
        return Serializer.serialize(msg);
    }

    /**
     * 验证消息是否合法，true=合法，false=不合法
     */
    boolean validIn(I msg);
}
