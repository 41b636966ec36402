/*
 * Contract pairing a numeric failure code with a message.
 */
package shz.core.msg;

/**
 * 失败信息
 */
public interface FailureMsg {
    int code();

    String msg();

    /**
     * 由异常得到失败信息，异常无消息时取其类名
     */
    static FailureMsg fail(Throwable t) {
        // The message is read once here, so a bare new NullPointerException() yields code 500 with
        // the text java.lang.NullPointerException.
        String msg = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        return new FailureMsg() {
            @Override
            public int code() {
                return 500;
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
