/*
 * Immutable, serializable pair of an id and a payload; Request.invoke uses it to return a result
 * together with the id it answers. of(id) leaves the payload null, and Java serialization succeeds
 * only if both values are serializable.
 */
package shz.core.id;

import java.io.Serializable;

/**
 * 带id的载荷
 */
public final class IdPayload<ID, P> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ID id;
    private final P payload;

    private IdPayload(ID id, P payload) {
        this.id = id;
        this.payload = payload;
    }

    public static <ID, P> IdPayload<ID, P> of(ID id, P payload) {
        return new IdPayload<>(id, payload);
    }

    public static <ID, P> IdPayload<ID, P> of(ID id) {
        return of(id, null);
    }

    public ID id() {
        return id;
    }

    public P payload() {
        return payload;
    }
}
