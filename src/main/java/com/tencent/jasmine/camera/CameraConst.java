/*
 * Holds the camera size constants: a default preview size of 1920x1080, minimum, default and
 * maximum picture dimensions, and a compression rate of 80.
 */
package com.tencent.jasmine.camera;

import com.tencent.jasmine.camera.size.basic.Size;

public class CameraConst {

    public static final int DEFAULT_PREVIEW_SIZE_WIDTH = 1920;
    public static final int DEFAULT_PREVIEW_SIZE_HEIGHT = 1080;


    public static final int MIN_PICTURE_WIDTH = 1280;
    public static final int MIN_PICTURE_HEIGHT = 720;
    public static final int MAX_PICTURE_WIDTH = 10000;
    public static final int MAX_PICTURE_HEIGHT = 10000;
    public static final int DEFAULT_PICTURE_WIDTH = 3000;
    public static final int DEFAULT_PICTURE_HEIGHT = 2000;
    public static final int PICTURE_COMPRESSRATE = 80;

    /**
     * Each capture Size is built from the matching width and height pair above, so changing an int
     * constant also changes its Size.
     */
    public static final Size MIN_CAPTURE_SIZE = new Size(MIN_PICTURE_WIDTH, MIN_PICTURE_HEIGHT);
    public static final Size DEFAULT_CAPTURE_SIZE = new Size(DEFAULT_PICTURE_WIDTH,
            DEFAULT_PICTURE_HEIGHT);
    public static final Size MAX_CAPTURE_SIZE = new Size(MAX_PICTURE_WIDTH, MAX_PICTURE_HEIGHT);

}
