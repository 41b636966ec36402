/*
 * Client failure with a caller-chosen message and a code that is always 400; for example,
 * fail("bad id") yields 400 with "bad id".
 */
package shz.core.msg;

/**
 * 带自定义消息的客户端失败
 */
public final class ClientFailureMsg implements FailureMsg {
    private final String msg;

    private ClientFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ClientFailureMsg fail(String msg) {
        return new ClientFailureMsg(msg);
    }

    @Override
    public int code() {
        return 400;
    }

    @Override
    public String msg() {
        return msg;
    }
}
