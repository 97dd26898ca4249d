/*
 * Declares a stream of primitive doubles whose intermediate operations return another DoubleStream
 * for chaining, and whose terminal operations produce a count, an array, an optional value, a
 * boolean or a side effect. Only the static factory of has a body; everything else is left to
 * implementing classes.
 */
package j$.util.stream;

import j$.$r8$wrapper$java$util$function$DoubleToIntFunction$_V_WRP;
import j$.util.DoubleSummaryStatistics;
import j$.util.OptionalDouble;
import j$.util.PrimitiveIterator;
import j$.util.Spliterator;
import j$.util.Spliterators;
import j$.util.function.BiConsumer;
import j$.util.function.DoubleBinaryOperator;
import j$.util.function.DoubleConsumer;
import j$.util.function.DoubleFunction;
import j$.util.function.DoublePredicate;
import j$.util.function.DoubleToLongFunction;
import j$.util.function.DoubleUnaryOperator;
import j$.util.function.ObjDoubleConsumer;
import j$.util.function.Supplier;

public interface DoubleStream extends BaseStream<Double, DoubleStream> {
    static DoubleStream of(double... values) {
        // Covers the whole array, from index 0 up to values.length exclusive, so of(1.0, 2.0)
        // yields two elements in array order and of() yields an empty stream.
        return Node$_CC.doubleStream(Spliterators.spliterator(values, 0, values.length, Spliterator.ORDERED | Spliterator.IMMUTABLE), false);
    }

    boolean allMatch(DoublePredicate predicate);

    boolean anyMatch(DoublePredicate predicate);

    /**
     * OptionalDouble lets an empty stream report no average instead of a number; max, min and the
     * identity-free reduce follow the same rule.
     */
    OptionalDouble average();

    Stream boxed();

    Object collect(Supplier supplier, ObjDoubleConsumer objDoubleConsumer, BiConsumer biConsumer);

    long count();

    DoubleStream distinct();

    DoubleStream filter(DoublePredicate doublePredicate);

    OptionalDouble findAny();

    OptionalDouble findFirst();

    DoubleStream flatMap(DoubleFunction doubleFunction);

    void forEach(DoubleConsumer doubleConsumer);

    void forEachOrdered(DoubleConsumer doubleConsumer);

    PrimitiveIterator.OfDouble iterator();

    /**
     * limit and skip take long counts, so sizes beyond int range can be expressed.
     */
    DoubleStream limit(long maxSize);

    DoubleStream map(DoubleUnaryOperator doubleUnaryOperator);

    IntStream mapToInt($r8$wrapper$java$util$function$DoubleToIntFunction$_V_WRP doubleToIntFunction);

    LongStream mapToLong(DoubleToLongFunction doubleToLongFunction);

    Stream mapToObj(DoubleFunction doubleFunction);

    OptionalDouble max();

    OptionalDouble min();

    boolean noneMatch(DoublePredicate doublePredicate);

    DoubleStream parallel();

    DoubleStream peek(DoubleConsumer doubleConsumer);

    /**
     * With no elements the identity is returned unchanged.
     */
    double reduce(double identity, DoubleBinaryOperator doubleBinaryOperator);

    OptionalDouble reduce(DoubleBinaryOperator doubleBinaryOperator);

    DoubleStream sequential();

    DoubleStream skip(long n);

    DoubleStream sorted();

    Spliterator.OfDouble spliterator();

    /**
     * Returns a plain double, so an empty stream sums to 0.
     */
    double sum();

    DoubleSummaryStatistics summaryStatistics();

    double[] toArray();
}
