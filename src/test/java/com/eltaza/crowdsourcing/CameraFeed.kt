package com.eltaza.crowdsourcing

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import java.io.ByteArrayOutputStream
import java.util.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowTextureView

/**
 * The camera's picture, which Robolectric can't give: the preview a TextureView shows (its surface is there,
 * getBitmap reads a scene) and camera 1 stills (takePicture hands over a JPEG of the scene, of the picture size
 * the app set in the parameters, as a camera's).
 * Use: `@Config(shadows = [CameraFeed.Preview::class, CameraFeed.Stills::class])`.
 */
object CameraFeed {
    /**
     * The phone's back camera as the claim tests have it: 12 MP (picture sizes: 4000x3000 only), as claiming
     * needs (HomeFragment.restrictJudge). Robolectric keeps the parameters for the camera id, so each open sees them.
     */
    fun twelveMegapixels() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val camera = Camera.open(0)
        camera.parameters = camera.parameters.apply { set("picture-size-values", "4000x3000") }
        camera.release()
    }

    /** false: the lens is covered and every frame is black. */
    @JvmStatic
    var lit = true

    private val random = Random(7)

    /** Paints a frame of the scene: fine detail everywhere, as in a street, so it compresses like a camera's. */
    fun paint(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height) { if (lit) random.nextInt() or -0x1000000 else -0x1000000 }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return bitmap
    }

    fun jpeg(width: Int = 640, height: Int = 480): ByteArray = ByteArrayOutputStream().also {
        paint(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Implements(TextureView::class)
    class Preview : ShadowTextureView() {
        private val texture by lazy { SurfaceTexture(false) }

        @Implementation
        protected fun isAvailable() = true

        @Implementation
        protected fun getSurfaceTexture(): SurfaceTexture = texture

        @Implementation
        protected fun getBitmap(bitmap: Bitmap): Bitmap = paint(bitmap)
    }

    @Implements(Camera::class)
    class Stills : ShadowCamera() {
        @field:RealObject
        private lateinit var camera: Camera

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            shutter?.onShutter()
            val size = camera.parameters.pictureSize
            jpeg?.onPictureTaken(jpeg(size.width, size.height), camera)
        }

        @Implementation
        protected fun takePicture(
            shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?,
            postview: Camera.PictureCallback?, jpeg: Camera.PictureCallback?
        ) = takePicture(shutter, raw, jpeg)
    }
}
