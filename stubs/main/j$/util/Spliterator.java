/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util;

public interface Spliterator<T> extends java.util.Spliterator<T> {
    interface OfDouble extends Spliterator<Double>, java.util.Spliterator.OfDouble {
    }
}
