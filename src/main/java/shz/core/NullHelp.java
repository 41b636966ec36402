/*
 * Static null and blank checks for validating arguments.
 */
package shz.core;

/**
 * 空值工具
 */
public final class NullHelp {

    private NullHelp() {
        throw new IllegalStateException();
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * 任一参数为null时抛出NullPointerException
     */
    public static void requireNonAnyNull(Object... objs) {
        // Positions in the message count from 1, so a null third argument reports position 3.
        for (int i = 0; i < objs.length; ++i)
            if (objs[i] == null) throw new NullPointerException("第" + (i + 1) + "个参数为null");
    }

    /**
     * null或空白字符序列为空白
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) return true;
        // Only character sequences can be blank: "" and "  " are blank, but any other non-null
        // object, such as Integer 0, is not.
        if (!(obj instanceof CharSequence)) return false;
        CharSequence cs = (CharSequence) obj;
        for (int i = 0; i < cs.length(); ++i) if (!Character.isWhitespace(cs.charAt(i))) return false;
        return true;
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }
}
