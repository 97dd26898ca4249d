/*
 * Checks TemplateMap's lookup through parent maps, its empty and full tests and its name, and
 * IndexedSet's numbering.
 */
package org.bytedeco.javacpp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TemplateMapTest {
    @Test
    public void lookupFallsThroughToParentsAndFullEmptyName() {
        TemplateMap outer = new TemplateMap(null);
        Type intType = new Type("int");
        outer.put("T", intType);
        TemplateMap inner = new TemplateMap(outer);
        inner.put("T", null);
        inner.put("U", null);
        // A null value in inner falls through to outer, so T is int; V is in neither map.
        assertSame(intType, inner.get("T"));
        assertNull(inner.get("V"));
        // Empty means entries exist and all are null: a new map with no entries is not empty, and
        // outer, whose only value is set, is full.
        assertTrue(inner.empty());
        assertFalse(inner.full());
        assertFalse(new TemplateMap(null).empty());
        assertTrue(outer.full());
        assertNull(inner.getName());
        Declarator declarator = new Declarator();
        declarator.cppName = "f";
        inner.declarator = declarator;
        // The name comes from the declarator's cppName, and a type set afterwards takes precedence
        // over it.
        assertEquals("f", inner.getName());
        inner.type = new Type("vector");
        assertEquals("vector", inner.getName());
    }

    @Test
    public void indexedSetKeepsFirstIndex() {
        IndexedSet<String> set = new IndexedSet<>();
        // Each new element gets the next index, and a repeat gets its first index back without
        // growing the set.
        assertEquals(0, set.index("a"));
        assertEquals(1, set.index("b"));
        assertEquals(0, set.index("a"));
        assertEquals(2, set.size());
    }
}
