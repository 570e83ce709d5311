/*
 * Pairs a fixed SizeStore with a swappable SizeStrategy and lets the strategy turn the two target
 * sizes into the sizes to use.
 */
package com.tencent.jasmine.camera.size;

import com.tencent.jasmine.camera.size.basic.ExpectSizes;
import com.tencent.jasmine.camera.size.basic.Size;

public class CameraSizeManager {

    private SizeStrategy strategy;
    private final SizeStore sizeStore;

    public CameraSizeManager(SizeStore sizeStore) {
        this.sizeStore = sizeStore;
    }

    public void setStrategy(SizeStrategy strategy) {
        this.strategy = strategy;
    }

    public ExpectSizes getSizes(Size targetPhotoSize,
                                Size targetVideoSize) {
        // setStrategy must be called before this, since strategy starts out null.
        return strategy.getExpectSizes(sizeStore, targetPhotoSize, targetVideoSize);
    }

}
