/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util;

import j$.util.stream.Node$_CC;
import j$.util.stream.Stream;

import java.util.Collection;

public final class Collection$_EL {
    private Collection$_EL() {
    }

    public static <E> Stream<E> stream(Collection<E> collection) {
        return Node$_CC.handOn(Stream.class, collection.stream());
    }
}
