package j$.util;

public class DesugarArrays {
    /**
     * Covers origin inclusive to fence exclusive; both overloads pass the same flags.
     */
    public static Spliterator spliterator(Object[] array, int origin, int fence) {
        return Spliterators.spliterator(array, origin, fence, Spliterator.ORDERED | Spliterator.IMMUTABLE);
    }

    public static Spliterator.OfDouble spliterator(double[] array, int origin, int fence) {
        return Spliterators.spliterator(array, origin, fence, Spliterator.ORDERED | Spliterator.IMMUTABLE);
    }
}
