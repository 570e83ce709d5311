package com.tencent.jasmine.camera.size.basic;

/**
 * 宽高（像素）。按面积排序，面积相同再按宽排序，所以 TreeSet 不会丢掉面积相同的不同尺寸。
 */
public class Size implements Comparable<Size> {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size fromCamera2Size(android.util.Size size) {
        return new Size(size.getWidth(), size.getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int compareTo(Size o) {
        int c = Long.compare((long) width * height, (long) o.width * o.height);
        return c != 0 ? c : Integer.compare(width, o.width);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
