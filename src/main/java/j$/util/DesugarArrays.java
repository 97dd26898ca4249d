package j$.util;

public class DesugarArrays {
    /**
     * Covers i inclusive to i2 exclusive; both overloads pass the same flags.
     */
    public static Spliterator spliterator(Object[] objectArr, int i, int i2) {
        return Spliterators.spliterator(objectArr, i, i2, 1040);
    }

    public static Spliterator.OfDouble spliterator(double[] array, int origin, int fence) {
        return Spliterators.spliterator(array, origin, fence, 1040);
    }
}
