/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util.function;

public interface Consumer<T> extends java.util.function.Consumer<T> {
}
