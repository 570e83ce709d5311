/*
 * Translates Camera API 1 parameter strings for flash and focus modes to and from CameraOptions
 * integer constants. Flash strings map onto auto-exposure mode constants; for example, "torch"
 * maps to CONTROL_AE_MODE_FLASH_TORCH and back to "torch". The methods differ on unknown input.
 * The string-to-int methods log a warning and return -1, flashModeToString logs a warning and
 * returns an empty string, and focusModeToString throws IllegalArgumentException.
 */
package com.tencent.jasmine.camera.core.api1;

import com.tencent.jasmine.camera.api.CameraOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera API 1 common use utils.
 */
public class Camera1Utils {

    private static Logger logger = LoggerFactory.getLogger(Camera1Utils.class);

    /**
     * Convert string-formatted flash mode into the value defined in {@link
     * com.tencent.jasmine.camera.api.CameraApi}
     */
    public static int flashModeToInt(String flashMode) {
        // equals is called on the literal, so a null flashMode matches no branch and yields -1
        // instead of a NullPointerException.
        if ("red-eye".equals(flashMode)) {
            return CameraOptions.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
        } else if ("auto".equals(flashMode)) {
            return CameraOptions.CONTROL_AE_MODE_ON_AUTO_FLASH;
        } else if ("auto-no-flash".equals(flashMode)) {
            // auto-no-flash maps to plain CONTROL_AE_MODE_ON, and flashModeToString maps that
            // constant back to the same string.
            return CameraOptions.CONTROL_AE_MODE_ON;
        } else if ("off".equals(flashMode)) {
            return CameraOptions.CONTROL_AE_MODE_OFF;
        } else if ("on".equals(flashMode)) {
            return CameraOptions.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        } else if ("torch".equals(flashMode)) {
            return CameraOptions.CONTROL_AE_MODE_FLASH_TORCH;
        } else {
            logger.warn("Illegal focus mode: " + flashMode);
            // -1 marks an unrecognised or null string.
            return -1;
        }
    }

    /**
     * Convert flash mode integer values of {@link com.tencent.jasmine.camera.api.CameraApi} into
     * string-formatted value
     */
    public static String flashModeToString(int flashMode) {
        // Stays empty when no case matches, so an unknown value comes back as an empty string
        // rather than an exception.
        String mode = "";
        // Switch cases must be distinct compile-time constants, so each CameraOptions AE constant
        // used here is a distinct constant int.
        switch (flashMode) {
            case CameraOptions.CONTROL_AE_MODE_ON_AUTO_FLASH:
                mode = "auto";
                break;
            case CameraOptions.CONTROL_AE_MODE_ON:
                mode = "auto-no-flash";
                break;
            case CameraOptions.CONTROL_AE_MODE_OFF:
                mode = "off";
                break;
            case CameraOptions.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                mode = "on";
                break;
            case CameraOptions.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                mode = "red-eye";
                break;
            case CameraOptions.CONTROL_AE_MODE_FLASH_TORCH:
                mode = "torch";
                break;
            default:
                logger.warn("Illegal flash mode: " + flashMode);
                break;
        }
        return mode;
    }

    /**
     * Convert string-formatted focus mode into the value defined in {@link
     * com.tencent.jasmine.camera.api.CameraApi}
     */
    public static int focusModeToInt(String focusMode) {
        // Uses the same literal-first comparison as flashModeToInt, so null is tolerated. Matching
        // is case-sensitive, so "Auto" yields -1.
        if ("auto".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_AUTO;
        } else if ("continuous-picture".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if ("continuous-video".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if ("edof".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_EDOF;
        } else if ("fixed".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_FIXED;
        } else if ("infinity".equals(focusMode)) {
            return CameraOptions.CAMEAR_FOCUS_MODE_INFINITY;
        } else if ("macro".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_MACRO;
        } else if ("manual".equals(focusMode)) {
            return CameraOptions.CAMERA_FOCUS_MODE_MANUAL;
        } else {
            logger.warn("Illegal focus mode: " + focusMode);
            return -1;
        }
    }

    /**
     * Convert focus mode integer value of {@link com.tencent.jasmine.camera.api.CameraApi} into
     * string-formatted value
     */
    public static String focusModeToString(int focusMode) {
        String mode = "";
        switch (focusMode) {
            case CameraOptions.CAMERA_FOCUS_MODE_AUTO:
                mode = "auto";
                break;
            case CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_PICTURE:
                mode = "continuous-picture";
                break;
            case CameraOptions.CAMERA_FOCUS_MODE_CONTINUOUS_VIDEO:
                mode = "continuous-video";
                break;
            case CameraOptions.CAMERA_FOCUS_MODE_EDOF:
                mode = "edof";
                break;
            case CameraOptions.CAMERA_FOCUS_MODE_FIXED:
                mode = "fixed";
                break;
            case CameraOptions.CAMEAR_FOCUS_MODE_INFINITY:
                mode = "infinity";
                break;
            case CameraOptions.CAMERA_FOCUS_MODE_MACRO:
                mode = "macro";
                break;
            case CameraOptions.CAMERA_FOCUS_MODE_MANUAL:
                mode = "manual";
                break;
            default:
                // An unknown focus value throws here instead of becoming an empty string, so
                // callers must be ready for IllegalArgumentException.
                throw new IllegalArgumentException("Illegal focus mode: " + focusMode);
        }
        return mode;
    }
}
