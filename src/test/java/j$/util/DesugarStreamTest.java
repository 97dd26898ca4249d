/*
 * Checks DoubleStream.average on values and on none, and DesugarArrays' object and double
 * spliterators over an index range.
 */
package j$.util;

import static org.junit.Assert.assertEquals;

import j$.util.stream.DoubleStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DesugarStreamTest {
    @Test
    public void doubleStreamAverageAndArraySpliterators() {
        assertEquals(2.5, DoubleStream.of(1, 2, 3, 4).average().getAsDouble(), 1e-12);
        List<Object> seen = new ArrayList<>();
        // The range includes the start and excludes the end: 1 to 3 yields indices 1 and 2, "b"
        // and "c".
        DesugarArrays.spliterator(new Object[] {"a", "b", "c", "d"}, 1, 3).forEachRemaining(seen::add);
        assertEquals(List.of("b", "c"), seen);
        double[] sum = {0};
        // The cast picks the primitive DoubleConsumer overload; 0 to 2 sums 1 + 2 = 3 and leaves 4
        // out.
        DesugarArrays.spliterator(new double[] {1, 2, 4}, 0, 2).forEachRemaining((java.util.function.DoubleConsumer) d -> sum[0] += d);
        assertEquals(3, sum[0], 0);
    }

    @Test(expected = java.util.NoSuchElementException.class)
    public void emptyAverageHasNoValue() {
        // An empty stream has no average, so getAsDouble throws.
        DoubleStream.of().average().getAsDouble();
    }
}
