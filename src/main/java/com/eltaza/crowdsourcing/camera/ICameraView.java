/*
 * A camera preview's texture view, plus a callback for shutter feedback.
 */
package com.eltaza.crowdsourcing.camera;

import com.tencent.jasmine.camera.api.AutoFitTextureView;

public interface ICameraView {
    AutoFitTextureView getTextureView();

    void onShutter();
}
