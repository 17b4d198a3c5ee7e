package com.alsalio.checkid.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Before
    fun setUp() {
        FakeCamera.install()
    }

    @Test
    fun first() = probe("https://example.org/?token=first", CameraSelector.DEFAULT_BACK_CAMERA)

    @Test
    fun second() = probe("https://example.org/?token=second", CameraSelector.DEFAULT_FRONT_CAMERA)

    private fun probe(text: String, selector: CameraSelector) {
        val t0 = System.currentTimeMillis()
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val qr = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        qr.setPixels(IntArray(300 * 300) { if (matrix[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 0, 300, 0, 0, 300, 300)
        FakeCamera.picture = qr
        val app = RuntimeEnvironment.getApplication()
        val owner = Owner().apply { registry.currentState = Lifecycle.State.RESUMED }
        val future = ProcessCameraProvider.getInstance(app)
        idleUntil { future.isDone }
        val provider = future.get()
        println("PROBE cameras=" + provider.availableCameraInfos.size)
        val frames = AtomicInteger()
        val decoded = AtomicReference<String>()
        val rotation = AtomicInteger(-1)
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(Executors.newSingleThreadExecutor()) { image ->
            frames.incrementAndGet()
            rotation.set(image.imageInfo.rotationDegrees)
            val plane = image.planes[0]
            val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            try {
                val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
                decoded.set(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
            } catch (e: Exception) {
                println("PROBE decode failed $e")
            }
            image.close()
        }
        val capture = ImageCapture.Builder().setFlashMode(ImageCapture.FLASH_MODE_ON).build()
        provider.bindToLifecycle(owner, selector, analysis, capture)
        idleUntil { decoded.get() != null }
        println("PROBE decoded=${decoded.get()} frames=${frames.get()} rotation=${rotation.get()} after ${System.currentTimeMillis() - t0} ms")
        assertEquals(text, decoded.get())
        val file = File(app.filesDir, "probe.jpg")
        val saved = AtomicReference<Any>()
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), Executors.newSingleThreadExecutor(),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) = saved.set("ok")
                override fun onError(exception: ImageCaptureException) = saved.set(exception)
            })
        idleUntil { saved.get() != null }
        println("PROBE saved=${saved.get()} size=${file.length()} after ${System.currentTimeMillis() - t0} ms")
        (saved.get() as? Throwable)?.printStackTrace()
        val bytes = file.readBytes()
        assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        val image = ImageIO.read(file)
        println("PROBE jpeg ${image.width}x${image.height} exif=${androidx.exifinterface.media.ExifInterface(file.path).getAttribute("Orientation")} centre=${Integer.toHexString(image.getRGB(320, 240))} corner=${Integer.toHexString(image.getRGB(2, 2))} frames=${frames.get()}")
        owner.registry.currentState = Lifecycle.State.DESTROYED
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            check(System.currentTimeMillis() < end) { "timed out" }
        }
    }
}
