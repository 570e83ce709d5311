/*
 * Callbacks for map camera movement: one while the position changes and one after a change ends.
 */
package com.eltaza.crowdsourcing.taskRecord;

import com.amap.api.maps.model.CameraPosition;

public interface ICameraPositionAction {
    void cameraChange(CameraPosition position);
    void cameraChangedFinished(CameraPosition mCameraPosition);
}
