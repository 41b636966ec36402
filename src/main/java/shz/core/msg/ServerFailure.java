/*
 * Fixed server-side failure codes; UNAVAILABLE carries 503, the code the RPC tests expect when
 * nothing listens on the port.
 */
package shz.core.msg;

/**
 * 服务端失败
 */
public enum ServerFailure implements FailureMsg {
    UNAVAILABLE(503, "服务不可用");

    private final int code;
    private final String msg;

    ServerFailure(int code, String msg) {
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
