/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util.stream;

import java.util.List;

public final class Collectors {
    private Collectors() {
    }

    /**
     * Gives java.util.stream's own Collector, where the desugared toList gives a j$ Collector.
     */
    public static <T> java.util.stream.Collector<T, ?, List<T>> toList() {
        return java.util.stream.Collectors.toList();
    }
}
