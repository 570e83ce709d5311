package com.tencent.jasmine.camera.core.api1;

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
        // Comparison is exact and case-sensitive. Null or any other string logs a warning and
        // returns -1. Each accepted string maps to a distinct code that flashModeToString turns
        // back into the same string.
        if ("red-eye".equals(flashMode)) {
            return 4;
        } else if ("auto".equals(flashMode)) {
            return 2;
        } else if ("auto-no-flash".equals(flashMode)) {
            return 1;
        } else if ("off".equals(flashMode)) {
            return 0;
        } else if ("on".equals(flashMode)) {
            return 3;
        } else if ("torch".equals(flashMode)) {
            return 5;
        } else {
            logger.warn("Illegal focus mode: " + flashMode);
            return -1;
        }
    }

    /**
     * Convert flash mode integer values of {@link com.tencent.jasmine.camera.api.CameraApi} into
     * string-formatted value
     */
    public static String flashModeToString(int flashMode) {
        // Unknown codes log a warning and return an empty string rather than throwing.
        String mode = "";
        switch (flashMode) {
            case 2:
                mode = "auto";
                break;
            case 1:
                mode = "auto-no-flash";
                break;
            case 0:
                mode = "off";
                break;
            case 3:
                mode = "on";
                break;
            case 4:
                mode = "red-eye";
                break;
            case 5:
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
        // Same rules as flashModeToInt: exact match, and -1 with a warning for null or unknown
        // names. Every result converts back to the same name through focusModeToString.
        if ("auto".equals(focusMode)) {
            return 1;
        } else if ("continuous-picture".equals(focusMode)) {
            return 4;
        } else if ("continuous-video".equals(focusMode)) {
            return 3;
        } else if ("edof".equals(focusMode)) {
            return 5;
        } else if ("fixed".equals(focusMode)) {
            return 8;
        } else if ("infinity".equals(focusMode)) {
            return 7;
        } else if ("macro".equals(focusMode)) {
            return 2;
        } else if ("manual".equals(focusMode)) {
            return 0;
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
        // Unlike flashModeToString, an unknown code throws IllegalArgumentException instead of
        // returning an empty string.
        String mode = "";
        switch (focusMode) {
            case 1:
                mode = "auto";
                break;
            case 4:
                mode = "continuous-picture";
                break;
            case 3:
                mode = "continuous-video";
                break;
            case 5:
                mode = "edof";
                break;
            case 8:
                mode = "fixed";
                break;
            case 7:
                mode = "infinity";
                break;
            case 2:
                mode = "macro";
                break;
            case 0:
                mode = "manual";
                break;
            default:
                throw new IllegalArgumentException("Illegal focus mode: " + focusMode);
        }
        return mode;
    }
}
