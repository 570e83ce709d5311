package com.tencent.jasmine.camera.size.basic;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 按宽高比分组的尺寸，每组从小到大。
 */
public class SizeMap {
    private final Map<AspectRatio, SortedSet<Size>> ratios = new HashMap<>();

    public boolean add(Size size) {
        AspectRatio ratio = AspectRatio.of(size.width, size.height);
        SortedSet<Size> sizes = ratios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            ratios.put(ratio, sizes);
        }
        return sizes.add(size);
    }

    public boolean isEmpty() {
        return ratios.isEmpty();
    }

    public boolean containsRatio(AspectRatio ratio) {
        return ratios.containsKey(ratio);
    }

    public SortedSet<Size> getSizesByRatio(AspectRatio ratio) {
        return ratios.get(ratio);
    }

    public Map<AspectRatio, SortedSet<Size>> getAllSizeData() {
        return ratios;
    }

    @Override
    public String toString() {
        return ratios.toString();
    }
}
