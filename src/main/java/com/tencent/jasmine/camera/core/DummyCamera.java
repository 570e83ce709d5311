/*
 * Supplies a CameraApi that does nothing, for code that needs a camera object when no real camera
 * is in use. Every void method returns at once with no side effects. Listeners passed to the set,
 * add and remove methods are dropped, so none of them is ever called. Queries return fixed neutral
 * values: empty mode lists, 0 for zoom, focus mode and preview direction, and 1 for scale.
 */
package com.tencent.jasmine.camera.core;

import com.tencent.jasmine.camera.api.CameraApi;
import com.tencent.jasmine.camera.api.CameraOptions;
import com.tencent.jasmine.camera.api.FocusingRect;
import com.tencent.jasmine.camera.api.VideoOptions;

import java.util.Collections;
import java.util.List;

/**
 * A no-op camera implementation.
 */
public class DummyCamera implements CameraApi {
    /**
     * Shared single instance; the private constructor below makes it the only DummyCamera that can
     * exist.
     */
    public static final DummyCamera INSTANCE = new DummyCamera();

    private DummyCamera() {

    }

    @Override
    public List<Integer> getSupportedFocusModes() {
        // An empty list leaves callers no focus mode to choose. Collections.emptyList is
        // immutable, so adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<Integer> getSupportedExposureModes() {
        return Collections.emptyList();
    }

    @Override
    public void init() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }

    @Override
    public void showTextureView() {

    }

    @Override
    public void hideTextureView() {

    }

    @Override
    public void setOnPictureTakenListener(OnPictureTakenListener onPictureTakenListener) {

    }

    @Override
    public void setOnFocusFinishedListener(OnFocusFinishedListener onFocusFinishedListener) {

    }

    @Override
    public int getMaxZoom() {
        // A maximum zoom of 0, together with getZoom returning 0, leaves no zoom range to step
        // through.
        return 0;
    }

    @Override
    public int getZoom() {
        return 0;
    }

    @Override
    public void zoomIn() {

    }

    @Override
    public void zoomOut() {

    }

    @Override
    public void zoomBy(int dz) {

    }

    @Override
    public void setZoom(int zoom) {

    }

    @Override
    public float getMaxScale() {
        // Scale 1 means no magnification, and the maximum and current scale are both 1, so the
        // scale range is empty.
        return 1;
    }

    @Override
    public float getScale() {
        return 1;
    }

    @Override
    public void setScale(float scale) {

    }

    /**
     * No picture is taken and no OnPictureTakenListener was stored, so no callback ever follows.
     */
    @Override
    public void takePicture() {

    }

    @Override
    public void recordVideo(VideoOptions option) {

    }

    @Override
    public void stopRecord() {

    }

    @Override
    public void openFlashManual() {

    }

    @Override
    public void closeFlashManual() {

    }

    @Override
    public void setExposureMode(int exposureMode) {

    }

    @Override
    public int getFocusMode() {
        return 0;
    }

    @Override
    public void setFocusMode(int focusMode) {

    }

    @Override
    public int getPreviewDirection() {
        return 0;
    }

    @Override
    public void focus() {

    }

    @Override
    public void focusOnRect(List<FocusingRect> rectList) {

    }

    @Override
    public void addOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {

    }

    @Override
    public void removeOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {

    }

    @Override
    public void addOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {

    }

    @Override
    public void removeOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {

    }

    @Override
    public void addOnCameraLifecycleListener(OnCameraLifecycleListener onCameraLifecycleListener) {

    }

    @Override
    public void removeOnCameraLifecycleListener(OnCameraLifecycleListener onCameraLifecycleListener) {

    }

    @Override
    public void setOnVideoRecordLifecycleListener(OnVideoRecordLifecycleListener onVideoRecordLifecycleListener) {

    }

    @Override
    public void updateCameraOption(CameraOptions newOptions) {

    }

    @Override
    public String description() {
        // Fixed label naming this implementation, in the same role as the API_1_P labels returned
        // by Camera1Preview.
        return "DummyCamera";
    }
}
