package org.bytedeco.javacpp.tools;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * <p>Set that index its unique entries at the time of insertion.</p>
 */
class IndexedSet<E> extends LinkedHashMap<E, Integer> implements Iterable<E> {

    public int index(E element) {
        Integer index = get(element);
        // Size is read before insertion, so new elements get 0, 1, 2 in order; a repeated element
        // keeps its first index.
        if (index == null)
            put(element, index = size());
        return index;
    }

    public Iterator<E> iterator() {
        return this.keySet().iterator();
    }

}
