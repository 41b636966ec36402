/*
 * Mutable holder of three values of independent types, built with apply and read or written
 * through its public fields.
 */
package shz.core.tuple;

/**
 * 三元组
 */
public final class Tuple3<A, B, C> {
    public A _1;
    public B _2;
    public C _3;

    private Tuple3(A a, B b, C c) {
        _1 = a;
        _2 = b;
        _3 = c;
    }

    public static <A, B, C> Tuple3<A, B, C> apply(A a, B b, C c) {
        return new Tuple3<>(a, b, c);
    }
}
