// Stands in for the camera hardware under Robolectric: a capture session that exposes each request's
// target surfaces (their ImageReaders then get an image, see FakeSurfaceImage) and reports the result.
package com.alsalio.checkid.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.ImageReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class FakeCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl
    @Volatile
    private var repeating: ScheduledFuture<*>? = null

    /** Repeats the request about 30 times a second, until stopped or the camera is closed. */
    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int {
        stopRepeating()
        val sequence = sequences.incrementAndGet()
        repeating = ticker.scheduleAtFixedRate({
            if (getField<AtomicBoolean>(session.device, "mClosing").get()) stopRepeating()
            else deliver(request, executor, callback, sequence, false)
        }, 0, 33, TimeUnit.MILLISECONDS)
        return sequence
    }

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?) =
        captureBurstRequests(listOf(request), executor, callback)

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        val sequence = sequences.incrementAndGet()
        requests.forEach { deliver(it, executor, callback, sequence, true) }
        return sequence
    }

    @Implementation
    fun stopRepeating() {
        repeating?.cancel(false)
        repeating = null
    }

    @Implementation
    fun abortCaptures() = stopRepeating()

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    /**
     * Posts a frame to each target surface, then reports it. A still gets as timestamp the post count
     * of its JPEG reader, which the image gets too (CameraX pairs them by it); other frames far-off ones.
     */
    private fun deliver(request: CaptureRequest, executor: Executor, callback: CaptureCallback?, sequence: Int, still: Boolean) {
        val frame = frames.incrementAndGet()
        var timestamp = 1_000_000_000_000L + frame * 33_333_333
        for (surface in request.targets) try {
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
            val reader = if (surface.javaClass.simpleName == "FakeSurface") getField<Any>(surface, "this$0") else null
            if (still && reader != null && getField<ImageReader>(reader, "imageReader").imageFormat == ImageFormat.JPEG) {
                timestamp = getField<AtomicLong>(reader, "imageCount").get()
                FakeCamera.jpegOrientation = request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0
            }
        } catch (e: RuntimeException) {
            // a released surface gets nothing
        }
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .setSequenceId(sequence).build()
        // CameraX finds its request (and tag) through the result
        setField(CaptureResult::class.java, result, "mRequest", request)
        setField(CaptureResult::class.java, result, "mFrameNumber", frame)
        executor.execute {
            callback?.onCaptureStarted(session, request, timestamp, frame)
            callback?.onCaptureCompleted(session, request, result)
            if (still) callback?.onCaptureSequenceCompleted(session, sequence, frame)
        }
    }

    companion object {
        private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "fake-camera").apply { isDaemon = true } }
        private val sequences = AtomicInteger()
        private val frames = AtomicLong()
    }
}
