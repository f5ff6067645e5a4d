/*
 * Multiplies and divides 16.16 values through long intermediates; dividing by zero throws
 * ArithmeticException.
 */
import java.util.Random;

// 16.16 fixed-point arithmetic.
public final class FixedMath {

    public static int multiplyFixed(final int n, final int n2) {
        return (int) (((long) n * n2) >> 16);
    }

    public static int divideFixed(final int n, final int n2) {
        return (int) ((((long) n << 32) / n2) >> 16);
    }

    static {
        new Random();
    }
}
