package com.qrj.tool;

/**
 * Integer maths for phones without floating point. Fixed-point values are longs scaled by
 * 100000, and sin and cos give ints with the same scale.
 */
public class FixedMath {
    public static final int SCALE = 100000;

    /** Integer square root, rounded down. */
    public static int isqrt(int n) {
        return (int) root(n);
    }

    static long root(long n) {
        long r = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    public static int sin(int degrees) {
        int d = (degrees % 360 + 360) % 360;
        if (d > 180) {
            return -sin(d - 180);
        }
        if (d > 90) {
            d = 180 - d;
        }
        // Taylor series of sin at d in radians, worked at 10^9 and rounded to the scale
        long x = d * 3141592654L / 180;
        long term = x;
        long sum = x;
        for (int n = 2; n <= 14; n += 2) {
            term = -term * x / 1000000000L * x / 1000000000L / (n * (n + 1));
            sum += term;
        }
        return (int) ((sum + 5000) / 10000);
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    public static long toFixed(int whole, long fraction) {
        return whole * (long) SCALE + fraction;
    }

    public static int toInt(long value) {
        return (int) (value / SCALE);
    }

    public static long div(long a, long b) {
        return a * SCALE / b;
    }

    public static long sqrt(long value) {
        return root(value * SCALE);
    }

    /** The angle in degrees, 0..180 as fixed point, whose cos is value. */
    public static long acos(long value) {
        int d = 0;
        while (d < 180 && cos(d + 1) >= value) {
            d++;
        }
        if (d == 180) {
            return toFixed(180, 0L);
        }
        // linear between the whole degrees d and d + 1
        return toFixed(d, (cos(d) - value) * SCALE / (cos(d) - cos(d + 1)));
    }
}
