/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util;

public final class OptionalDouble {
    private final java.util.OptionalDouble value;

    /**
     * Public constructor over a java.util.OptionalDouble; the desugared class is built by of or
     * empty and also has isPresent, orElse and the rest.
     */
    public OptionalDouble(java.util.OptionalDouble value) {
        this.value = value;
    }

    public double getAsDouble() {
        return value.getAsDouble();
    }
}
