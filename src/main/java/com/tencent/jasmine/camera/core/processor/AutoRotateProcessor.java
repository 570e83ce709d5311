/*
 * Turns a captured JPEG upright and rewrites its metadata. It reads the EXIF block and picks a
 * rotation in degrees from the EXIF orientation tag, the camera direction and the camera API type.
 * It then decodes and rotates the pixels and re-encodes them as JPEG. Finally it writes the
 * updated EXIF (GPS position, a new orientation value, and the rotated width and height) back
 * without a second re-encode. Any exception along the way is logged, and the original bytes are
 * returned untouched.
 */
package com.tencent.jasmine.camera.core.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.jasmine.camera.CameraConst;
import com.tencent.jasmine.camera.api.CameraOptions;
import com.tencent.jasmine.camera.core.io.ImageUtils;

import java.io.ByteArrayOutputStream;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于文件Meta中的方向值自动设定图片方向
 */
public class AutoRotateProcessor implements ImageProcessor {
    private static final Logger logger = LoggerFactory.getLogger(AutoRotateProcessor.class);

    @Override
    public byte[] processImage(ImageData imageData) {

        try {
            // If the bytes carry metadata of another type the cast throws, and the outer catch
            // returns the input unchanged; no metadata at all leaves both exif and the source
            // output set null.
            JpegImageMetadata oldImageMetadata = (JpegImageMetadata) Imaging.getMetadata(imageData.getData());
            TiffImageMetadata exif = oldImageMetadata != null ? oldImageMetadata.getExif() : null;
            TiffOutputSet outputSet = exif != null ? exif.getOutputSet() : null;
            if (outputSet == null) {
                // Without existing EXIF a fresh empty set is used, so GPS and the new tags are
                // still written.
                outputSet = new TiffOutputSet();
            }
            outputSet.setGPSInDegrees(imageData.getLongitude(), imageData.getLatitude());
            // The camera direction is the default rotation; it survives when there is no EXIF, or
            // when the tag holds a value this switch does not list, such as 2, 4, 5 or 7.
            int rotateValue = imageData.getCameraDirection();
            short orientationDataOld = 0;
            if (exif != null) {
                Short orientation = (Short) exif.getFieldValue(TiffTagConstants.TIFF_TAG_ORIENTATION);
                // A missing tag is read as already upright for camera API 2, while other API types
                // keep the camera direction.
                if (orientation == null) {
                    if (imageData.getApiType() == CameraOptions.CAMERA_API_2) {
                        rotateValue = 0;
                    }
                } else {
                    orientationDataOld = orientation;
                    switch (orientation) {
                        case 0:
                            if (imageData.getApiType() == CameraOptions.CAMERA_API_2) {
                                rotateValue = 0;
                            }
                            break;
                        case 3:
                            rotateValue = 180;
                            break;
                        case 6:
                            rotateValue = 90;
                            break;
                        case 8:
                            rotateValue = 270;
                            break;
                        case 1:
                            // For camera API 1 at 90 or 270 degrees, a tag of 1 is checked against
                            // the preview. The product below is negative when one of EXIF size and
                            // preview size is portrait and the other landscape. For example, EXIF
                            // 4000 wide by 3000 long against a 1920 by 1080 preview gives -1000 *
                            // 840 < 0, so the camera direction is used instead.
                            if ((imageData.getCameraDirection() == 90
                                    || imageData.getCameraDirection() == 270)
                                    && imageData.getApiType() == CameraOptions.CAMERA_API_1) {
                                // 修复方向角和图片方向相反的问题
                                try {
                                    final Object sExifImageWidth = exif.getFieldValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
                                    final Object sExifDspImageLength = exif.getFieldValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
                                    // A missing size tag makes toString throw; the catch only
                                    // logs, and the tag of 1 then means no rotation.
                                    int width = Integer.valueOf(sExifImageWidth.toString());
                                    int height = Integer.valueOf(sExifDspImageLength.toString());

                                    //判断是否发生错误
                                    if ((height - width)
                                            * (imageData.getPreviewSize().getWidth()
                                               - imageData.getPreviewSize().getHeight())
                                        < 0) {
                                        rotateValue = imageData.getCameraDirection();
                                        logger.debug("Exif 方向角有误，采用相机角度");
                                        // This break leaves the switch, skipping the reset to 0
                                        // below.
                                        break;
                                    }
                                } catch (Exception e) {
                                    logger.debug("读取照片宽高错误", e);
                                }
                            }
                            // Reached when the check does not apply, finds no mismatch or fails to
                            // read the sizes.
                            rotateValue = 0;
                            break;
                    }
                }
            }
            Bitmap bitmap = ImageUtils.rotaingImageView(rotateValue,
                    BitmapFactory.decodeByteArray(imageData.getData(), 0, imageData.getData().length));

            try {
                TiffOutputDirectory rootOutDir = outputSet.getOrCreateRootDirectory();
                rootOutDir.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                // The old tag value is stored as value * 10 + 1, e.g. 6 becomes 61, and 0 (no EXIF
                // or no tag) becomes 1.
                rootOutDir.add(TiffTagConstants.TIFF_TAG_ORIENTATION,
                        (short) (orientationDataOld * 10 + 1));

                TiffOutputDirectory exifOutDir = outputSet.getOrCreateExifDirectory();
                // The old size fields are replaced with the width and height of the bitmap as
                // rotated.
                exifOutDir.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
                exifOutDir.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
                exifOutDir.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH,
                        (short) bitmap.getWidth());
                exifOutDir.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH,
                        (short) bitmap.getHeight());

            } catch (ImageWriteException e) {
                // A failure here only logs; the image is still re-encoded and the output set is
                // written as far as it got.
                logger.debug("更新方向值以及尺寸失败", e);
            }

            ByteArrayOutputStream jpegOutStream = new ByteArrayOutputStream();
            // Re-encoding through Bitmap yields a JPEG without the source EXIF, which is why the
            // output set is merged in afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, CameraConst.PICTURE_COMPRESSRATE, jpegOutStream);
            logger.debug("PICTURE_COMPRESSRATE " + CameraConst.PICTURE_COMPRESSRATE);
            // Freed once its pixels are encoded; the bitmap must not be used after this.
            bitmap.recycle();

            ByteArrayOutputStream newJpegOutputStream = new ByteArrayOutputStream();
            // Inserts the output set into the new JPEG without decoding the pixels again.
            new ExifRewriter().updateExifMetadataLossless(jpegOutStream.toByteArray(), newJpegOutputStream, outputSet);

            return newJpegOutputStream.toByteArray();

        } catch (Exception e) {
            logger.warn("旋转图片失败", e);
        }
        return imageData.getData();
    }
}
