package com.tencent.jasmine.camera.size.basic;

/**
 * 约分后的宽高比，如 1920x1080 为 16:9。
 */
public class AspectRatio {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** 0x0（控件尚未布局）不约分 */
    public static AspectRatio of(int x, int y) {
        int g = gcd(x, y);
        return g == 0 ? new AspectRatio(x, y) : new AspectRatio(x / g, y / g);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    public float toFloat() {
        return (float) x / y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
