/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util.stream;

import j$.util.function.Consumer;

/**
 * Unlike the desugared Stream, only these four methods are here, and collect takes
 * java.util.stream Collectors.
 */
public interface Stream<T> {
    @SafeVarargs
    static <T> Stream<T> of(T... values) {
        return Node$_CC.handOn(Stream.class, java.util.stream.Stream.of(values));
    }

    void forEach(Consumer<? super T> action);

    <R, A> R collect(java.util.stream.Collector<? super T, A, R> collector);

    long count();
}
