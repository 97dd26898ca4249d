/*
 * Checks that NonAmbivalentMap.put returns the earlier value and accepts a null or equal one.
 * Putting a different value for a key that already has one throws AmbivalentValueException.
 */
package net.time4j.format.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import net.time4j.PlainDate;
import net.time4j.engine.ChronoElement;
import org.junit.Test;

public class NonAmbivalentMapTest {
    private static final ChronoElement<Integer> YEAR = PlainDate.YEAR;

    @Test
    public void putAcceptsSameOrNullOldValueAndRejectsAnother() {
        NonAmbivalentMap map = new NonAmbivalentMap(new HashMap<>());
        assertNull(map.put(YEAR, null));
        assertNull(map.put(YEAR, 2020));
        assertEquals(2020, map.put(YEAR, 2020));
        // A null key is accepted like any other.
        map.put(null, 1);
        assertEquals(1, map.put(null, 2));
        try {
            map.put(YEAR, 2021);
            fail();
        } catch (AmbivalentValueException e) {
            // The new value is stored even though put throws.
            assertEquals(2021, map.get(YEAR));
        }
    }
}
