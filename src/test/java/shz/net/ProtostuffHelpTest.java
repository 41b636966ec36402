/*
 * Checks that ProtostuffHelp round-trips a plain class that is neither Serializable nor annotated,
 * both through bytes and through its string form.
 */
package shz.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProtostuffHelpTest {

    /**
     * Has package-private fields and only the default constructor.
     */
    public static class Point {
        String name;
        int x;
        long[] path;
    }

    @Test
    public void roundTripsPlainObjectsAndNulls() {
        Point p = new Point();
        p.name = "a";
        p.x = 7;
        p.path = new long[]{1, 2};
        Point back = ProtostuffHelp.deserialize(ProtostuffHelp.serialize(p), Point.class);
        assertEquals("a", back.name);
        assertEquals(7, back.x);
        assertArrayEquals(p.path, back.path);
        assertEquals(7, ProtostuffHelp.fromString(ProtostuffHelp.toString(p), Point.class).x);

        // Edge cases the test expects: null serializes to zero bytes, an empty array deserializes
        // to null, and a null target class gives null.
        assertEquals(0, ProtostuffHelp.serialize(null).length);
        assertNull(ProtostuffHelp.deserialize(new byte[0], Point.class));
        assertNull(ProtostuffHelp.deserialize(ProtostuffHelp.serialize(p), null));
    }
}
