/* Stand-in for the j$ types of Android core-library desugaring (desugar_jdk_libs is not on the class path here): hands on to java.util. */
package j$.util.stream;

import j$.util.OptionalDouble;
import j$.util.Spliterator;

import java.lang.reflect.Proxy;
import java.util.stream.StreamSupport;

public final class Node$_CC {
    private Node$_CC() {
    }

    /** A j$ DoubleStream whose calls go to the java.util.stream one over the same elements. */
    public static DoubleStream doubleStream(Spliterator.OfDouble spliterator, boolean parallel) {
        java.util.stream.DoubleStream stream = StreamSupport.doubleStream(spliterator, parallel);
        return (DoubleStream) Proxy.newProxyInstance(DoubleStream.class.getClassLoader(), new Class<?>[] {DoubleStream.class},
            (proxy, method, args) -> {
                Object result = java.util.stream.DoubleStream.class.getMethod(method.getName(), method.getParameterTypes()).invoke(stream, args);
                return result instanceof java.util.OptionalDouble ? new OptionalDouble((java.util.OptionalDouble) result) : result;
            });
    }

    /** A j$ stream of the given type whose calls go to the java.util.stream one; j$ streams that they return are handed on alike. */
    @SuppressWarnings("unchecked")
    public static <S> S handOn(Class<?> type, Object stream) {
        return (S) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?>[] parameters = method.getParameterTypes();
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].getName().startsWith("j$.")) parameters[i] = parameters[i].getInterfaces()[0];
            }
            Class<?> javaType = Class.forName("java" + type.getName().substring(2));
            Object result = javaType.getMethod(method.getName(), parameters).invoke(stream, args);
            return result instanceof java.util.stream.IntStream ? handOn(IntStream.class, result)
                : result instanceof java.util.stream.Stream ? handOn(Stream.class, result) : result;
        });
    }
}
