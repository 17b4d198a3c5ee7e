// Stands in for the camera hardware under Robolectric: two cameras ("0" back, "1" front) that see
// the picture a test puts before them; FakeCaptureSession and FakeSurfaceImage make their frames.
package com.alsalio.checkid.camera

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.media.Image
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlin.math.floor

object FakeCamera {
    /** What the cameras see, upright as on a phone held straight (sensors turned 90°); null: white. */
    @Volatile
    var picture: Bitmap? = null

    /** The JPEG_ORIENTATION of the last still asked for, written in its Exif as a camera does. */
    @Volatile
    internal var jpegOrientation = 0

    /** Adds the cameras; call in each test (a @Before) before the app opens the camera. */
    fun install() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        if (manager.cameraIdList.isNotEmpty()) return
        val shadow = Shadow.extract<ShadowCameraManager>(manager)
        shadow.addCamera("0", characteristics(LENS_FACING_BACK))
        shadow.addCamera("1", characteristics(LENS_FACING_FRONT))
        // CameraX's provider outlives a test: let the next getInstance start it again on these cameras.
        ProcessCameraProvider.shutdown()
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(LENS_FACING, facing)
            set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(SENSOR_ORIENTATION, 90)
            // Internal format codes: YUV_420_888, BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE); a preview
            // is no larger than the display (320x470 by default under Robolectric): 320x240 too
            set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x23, Size(WIDTH, HEIGHT)).addOutputSize(0x21, Size(WIDTH, HEIGHT))
                .addOutputSize(0x22, Size(WIDTH, HEIGHT)).addOutputSize(0x22, Size(320, 240)).build())
            set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CONTROL_AE_AVAILABLE_MODES, intArrayOf(CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH, CONTROL_AE_MODE_ON_ALWAYS_FLASH))
            set(CONTROL_AF_AVAILABLE_MODES, intArrayOf(CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            set(CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CONTROL_AWB_MODE_AUTO))
            set(FLASH_INFO_AVAILABLE, facing == LENS_FACING_BACK)
            set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, WIDTH, HEIGHT))
        }
        return characteristics
    }

    /** The planes of one frame of width x height: one JPEG plane, or Y, U and V planes. */
    internal fun planes(format: Int, width: Int, height: Int): Array<Image.Plane> {
        val rgb = sensorPixels(width, height)
        if (format == ImageFormat.JPEG) {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.setRGB(0, 0, width, height, rgb, 0, width)
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
            // An Exif segment (APP1) holding only the orientation tag, right after the start of image
            val orientation = mapOf(90 to 6, 180 to 3, 270 to 8)[jpegOrientation] ?: 1
            val exif = intArrayOf(0xFF, 0xE1, 0, 34, 'E'.code, 'x'.code, 'i'.code, 'f'.code, 0, 0, 'M'.code, 'M'.code, 0, 42,
                0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, orientation, 0, 0, 0, 0, 0, 0)
            return arrayOf(plane(jpeg.copyOf(2) + ByteArray(exif.size) { exif[it].toByte() } + jpeg.copyOfRange(2, jpeg.size), 0, 0))
        }
        val y = ByteArray(width * height)
        val u = ByteArray(width / 2 * (height / 2))
        val v = ByteArray(u.size)
        for (row in 0 until height) for (col in 0 until width) {
            val c = rgb[row * width + col]
            val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
            y[row * width + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val i = row / 2 * (width / 2) + col / 2
                u[i] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                v[i] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
            }
        }
        return arrayOf(plane(y, width, 1), plane(u, width / 2, 1), plane(v, width / 2, 1))
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : Image.Plane() {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    /** The sensor's RGB pixels: the picture fitted upright into height x width, turned for the sensor. */
    private fun sensorPixels(width: Int, height: Int): IntArray {
        val picture = picture
        val pw = picture?.width ?: 1
        val ph = picture?.height ?: 1
        val pixels = IntArray(pw * ph) { -1 }
        picture?.getPixels(pixels, 0, pw, 0, 0, pw, ph)
        val scale = minOf(height.toFloat() / pw, width.toFloat() / ph)
        val left = (height - pw * scale) / 2
        val top = (width - ph * scale) / 2
        return IntArray(width * height) { i ->
            // sensor (x, y) shows the upright pixel (height - 1 - y, x)
            val px = floor((height - 1 - i / width - left) / scale).toInt()
            val py = floor((i % width - top) / scale).toInt()
            if (px !in 0 until pw || py !in 0 until ph) -1 else pixels[py * pw + px]
        }
    }

    private const val WIDTH = 640
    private const val HEIGHT = 480
}
