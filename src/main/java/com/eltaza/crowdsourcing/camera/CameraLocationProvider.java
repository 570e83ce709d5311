/*
 * Answers every location request from the camera library with the fixed pair 0.0, 0.0.
 */
package com.eltaza.crowdsourcing.camera;

import com.tencent.jasmine.camera.api.LocationProvider;

public class CameraLocationProvider implements LocationProvider {
    @Override
    public double[] getLocation() {
        return new double[]{0.0d, 0.0d};
    }
}
