/*
 * Reports whether two successive angles cross one threshold in one direction: clockwise means
 * rising from below it to at or above it, otherwise falling from above it to at or below it.
 */
package com.tencent.jasmine.camera.core.orientation.matcher;

public class OrientationModeMatcher implements ModeMatcher {
    private int threshold;
    private int factor;

    public OrientationModeMatcher(int threshold, boolean clockwise) {
        this.threshold = threshold;
        this.factor = clockwise ? 1 : -1;
    }

    @Override
    public boolean onMatch(int lastOrientation, int newOrientation) {
        // Example: threshold 60, clockwise, 50 to 70 gives -10 < 0 and 10 >= 0, a match, while 70
        // to 50 fails the first test.
        boolean result = (lastOrientation - threshold) * factor < 0;
        result = result && (newOrientation - threshold) * factor >= 0;
        return result;
    }
}
