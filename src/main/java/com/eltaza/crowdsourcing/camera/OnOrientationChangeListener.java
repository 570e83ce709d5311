/*
 * Receives each new rotation angle, in degrees, from orientation tracking.
 */
package com.eltaza.crowdsourcing.camera;

public interface OnOrientationChangeListener {
    void onOrientationChange(float angle);
}
