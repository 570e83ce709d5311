/*
 * Rotates a captured JPEG using only its EXIF orientation tag, then rewrites GPS, orientation and
 * size metadata the same way the auto processor does. It acts only when the bytes have EXIF, an
 * output set and an orientation tag. If any is missing, the original bytes are returned unchanged,
 * and the camera direction and API type play no part. Any exception is logged and also returns the
 * original bytes.
 */
package com.tencent.jasmine.camera.core.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.jasmine.camera.CameraConst;
import com.tencent.jasmine.camera.core.io.ByteArrayOutputStreamEx;
import com.tencent.jasmine.camera.core.io.ImageUtils;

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
 * 根据Exif中的方向值，自动调整
 */
public class ExifRotateProcessor implements ImageProcessor {
    private static final Logger logger = LoggerFactory.getLogger(ExifRotateProcessor.class);

    @Override
    public byte[] processImage(ImageData imageData) {
        try {
            JpegImageMetadata oldImageMetadata = (JpegImageMetadata) Imaging.getMetadata(imageData.getData());
            // No metadata at all makes this call throw on null, which the outer catch turns into
            // returning the input.
            TiffImageMetadata exif = oldImageMetadata.getExif();
            if (exif != null) {
                TiffOutputSet outputSet = exif.getOutputSet();
                if (outputSet != null) {
                    Short orientation = (Short) exif.getFieldValue(TiffTagConstants.TIFF_TAG_ORIENTATION);
                    if (orientation != null) {
                        // GPS is written only on this path, so an image without an orientation tag
                        // keeps its original location data.
                        outputSet.setGPSInDegrees(imageData.getLongitude(), imageData.getLatitude());
                        short orientationDataOld = orientation.shortValue();
                        int rotateValue = 0;
                        // Only 3, 6 and 8 rotate; 1, 0 and any other value, including the mirrored
                        // ones, leave the pixels unrotated but still re-encoded.
                        switch (orientation) {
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
                            default:
                                rotateValue = 0;
                                break;
                        }

                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData.getData(), 0, imageData.getData().length);
                        bitmap = ImageUtils.rotaingImageView(rotateValue, bitmap);

                        try {
                            TiffOutputDirectory rootOutDir = outputSet.getOrCreateRootDirectory();
                            rootOutDir.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                            // Example: an old value of 8 is stored as 81, and 1 as 11.
                            rootOutDir.add(TiffTagConstants.TIFF_TAG_ORIENTATION,
                                    (short) (orientationDataOld * 10 + 1));

                            TiffOutputDirectory exifOutDir = outputSet.getOrCreateExifDirectory();
                            exifOutDir.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
                            exifOutDir.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
                            // Width and height are taken from the rotated bitmap, replacing the
                            // source's values.
                            exifOutDir.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH,
                                    (short) bitmap.getWidth());
                            exifOutDir.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH,
                                    (short) bitmap.getHeight());

                        } catch (ImageWriteException e) {
                            // A write failure only logs; encoding continues with the output set as
                            // it stands.
                            logger.debug("更新方向值以及尺寸失败", e);
                        }

                        ByteArrayOutputStreamEx jpegOutStream = new ByteArrayOutputStreamEx();
                        // The re-encoded JPEG lacks the source EXIF, so the output set is merged
                        // in afterwards without another re-encode.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, CameraConst.PICTURE_COMPRESSRATE, jpegOutStream);
                        logger.debug("PICTURE_COMPRESSRATE " + CameraConst.PICTURE_COMPRESSRATE);
                        bitmap.recycle();

                        ByteArrayOutputStreamEx newJpegOutputStream = new ByteArrayOutputStreamEx();
                        new ExifRewriter().updateExifMetadataLossless(jpegOutStream.getBytes(), newJpegOutputStream, outputSet);

                        return newJpegOutputStream.getBytes();
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("旋转图片失败", e);
        }
        return imageData.getData();
    }
}
