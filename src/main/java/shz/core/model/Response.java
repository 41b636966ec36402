/*
 * Immutable, serializable result with a status code, a message and a payload. ok uses code 0 and
 * no message, fail copies code and text from a FailureMsg, and isOk looks only at the code.
 */
package shz.core.model;

import java.io.Serializable;

import shz.core.msg.FailureMsg;

/**
 * 响应，成功时code为0
 */
public final class Response<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int code;
    private final String msg;
    private final T payload;

    private Response(int code, String msg, T payload) {
        this.code = code;
        this.msg = msg;
        this.payload = payload;
    }

    public static <T> Response<T> ok(T payload) {
        return new Response<>(0, null, payload);
    }

    /**
     * The payload may still be set on failure, for example to keep the id of the failed request.
     */
    public static <T> Response<T> fail(FailureMsg failure, T payload) {
        return new Response<>(failure.code(), failure.msg(), payload);
    }

    public static <T> Response<T> fail(FailureMsg failure) {
        return fail(failure, null);
    }

    public boolean isOk() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getPayload() {
        return payload;
    }
}
