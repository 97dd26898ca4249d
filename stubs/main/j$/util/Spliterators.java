/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

public final class Spliterators {
    private Spliterators() {
    }

    /**
     * Both wrappers forward to java.util.Spliterators, but trySplit returns plain java.util
     * spliterators, where the desugared library's halves are j$ ones.
     */
    public static <T> Spliterator<T> spliterator(Object[] array, int origin, int fence, int characteristics) {
        java.util.Spliterator<T> s = java.util.Spliterators.spliterator(array, origin, fence, characteristics);
        return new Spliterator<T>() {
            public boolean tryAdvance(Consumer<? super T> action) { return s.tryAdvance(action); }
            public java.util.Spliterator<T> trySplit() { return s.trySplit(); }
            public long estimateSize() { return s.estimateSize(); }
            public int characteristics() { return s.characteristics(); }
        };
    }

    public static Spliterator.OfDouble spliterator(double[] array, int origin, int fence, int characteristics) {
        java.util.Spliterator.OfDouble s = java.util.Spliterators.spliterator(array, origin, fence, characteristics);
        return new Spliterator.OfDouble() {
            public boolean tryAdvance(DoubleConsumer action) { return s.tryAdvance(action); }
            public java.util.Spliterator.OfDouble trySplit() { return s.trySplit(); }
            public long estimateSize() { return s.estimateSize(); }
            public int characteristics() { return s.characteristics(); }
        };
    }
}
