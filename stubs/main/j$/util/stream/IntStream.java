/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util.stream;

import j$.util.function.IntConsumer;
import j$.util.function.IntFunction;
import j$.util.function.IntPredicate;

/**
 * Unlike the desugared IntStream, only range, filter, mapToObj and forEach are here.
 */
public interface IntStream {
    static IntStream range(int startInclusive, int endExclusive) {
        return Node$_CC.handOn(IntStream.class, java.util.stream.IntStream.range(startInclusive, endExclusive));
    }

    IntStream filter(IntPredicate predicate);

    <U> Stream<U> mapToObj(IntFunction<? extends U> mapper);

    void forEach(IntConsumer action);
}
