/*
 * Checks the helper library directly under the Robolectric runner, without Host or the backend. It
 * covers IntRange iteration, equality and hashing, Pair and Failure equality, the Charsets
 * constant, ResultException's message and the reflected addSuppressed method.
 */
package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.radio.stream.RenderTrace;
import app.ranges.IntRange;
import app.reflect.SuppressedAccess;
import app.result.Failure;
import app.result.Pair;
import app.result.ResultException;
import app.text.Charsets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the helper library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void j15RangesIterateAndCompare() {
        List<Object> seen = new ArrayList<>();
        // Both ends count, so 2..5 yields 2, 3, 4 and 5.
        new IntRange(2, 5).forEach(seen::add);
        assertEquals(List.of(2, 3, 4, 5), seen);
        List<Object> top = new ArrayList<>();
        // A range ending at Integer.MAX_VALUE must stop there rather than wrap around to negative
        // numbers.
        new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE).forEach(top::add);
        assertEquals(List.of(Integer.MAX_VALUE - 1, Integer.MAX_VALUE), top);
        // A start above the end gives an empty range, which equals EMPTY and hashes to -1.
        Iterator<?> empty = new IntRange(5, 1).iterator();
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::next);
        assertEquals(IntRange.EMPTY, new IntRange(5, 1));
        assertEquals(-1, new IntRange(5, 1).hashCode());
        // 67 is 31 × 2 + 5.
        assertEquals(67, new IntRange(2, 5).hashCode());
        assertNotEquals(new IntRange(2, 5), new IntRange(2, 6));
        assertEquals("2..5", new IntRange(2, 5).toString());
    }

    @Test
    public void j15ResultsAndText() {
        assertEquals(new Pair("a", null), new Pair("a", null));
        assertNotEquals(new Pair("a", "b"), new Pair("a", "c"));
        // Pair hashes as 31 × first + second. A null first counts as 0, so only the hash of "b"
        // remains.
        assertEquals(new Pair("a", "b").hashCode(), "a".hashCode() * 31 + "b".hashCode());
        assertEquals(new Pair(null, "b"), new Pair(null, "b"));
        assertEquals("b".hashCode(), new Pair(null, "b").hashCode());
        IOException cause = new IOException("x");
        assertEquals(new Failure(cause), new Failure(cause));
        // Failures compare by cause, and two IOExceptions with the same message are still
        // different objects.
        assertNotEquals(new Failure(cause), new Failure(new IOException("x")));
        assertSame(StandardCharsets.UTF_8, Charsets.UTF_8);
        assertEquals("boom", new ResultException("boom").getMessage());
        // Nothing is asserted here; the call only has to return without throwing.
        RenderTrace.setRenderCounter(3);
    }

    @Test
    public void j15SuppressedAccessFindsAddSuppressed() throws Exception {
        assertEquals(Throwable.class.getMethod("addSuppressed", Throwable.class), SuppressedAccess.addSuppressedMethod);
    }
}
