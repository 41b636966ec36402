/*
 * Fixed client-side failure codes; NOT_ACCEPTABLE carries code 406 with its message, for use with
 * Response.fail or PRException.of.
 */
package shz.core.msg;

/**
 * 客户端失败
 */
public enum ClientFailure implements FailureMsg {
    NOT_ACCEPTABLE(406, "不可接受的消息");

    private final int code;
    private final String msg;

    ClientFailure(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String msg() {
        return msg;
    }
}
