/*
 * Unchecked exception that wraps checked and reflective failures, or carries a FailureMsg as its
 * message.
 */
package shz.core;

import shz.core.msg.FailureMsg;

/**
 * 运行时异常
 */
public class PRException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected PRException(String message, Throwable cause) {
        super(message, cause);
    }

    public static PRException of(Throwable cause) {
        // An existing PRException is returned as is, so repeated wrapping never nests it; any
        // other cause is wrapped and keeps its message.
        return cause instanceof PRException ? (PRException) cause : new PRException(cause.getMessage(), cause);
    }

    public static PRException of(FailureMsg msg) {
        // The message joins code and text, so a 503 failure starts with "503:".
        return new PRException(msg.code() + ":" + msg.msg(), null);
    }

    /**
     * 不可能到达的分支
     */
    public static PRException impossible() {
        return new PRException("impossible", null);
    }
}
