/*
 * Wraps a PreviewView and binds a back-camera preview and an image analysis to the view tree's
 * lifecycle owner, or to the context when the context is one. Attaching and becoming shown call
 * startScan; detaching, hiding or stopScan unbind through the scanning flag and the stored use
 * cases. Each decoded QR text reaches the callback on the main thread, and only while scanning is
 * still on. Frames are decoded on one thread that all instances share.
 */
package com.alsalio.checkid.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * Camera preview that decodes QR codes by itself while it is shown and attached, and stops when
 * hidden, detached or on stopScan().
 */
class ScanView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface ScanCallback {
        fun scanResult(result: String)
    }

    /**
     * Added at construction and fills the whole layout.
     */
    private val previewView = PreviewView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private val reader = QRCodeReader()
    private var callback: ScanCallback? = null
    private var provider: ProcessCameraProvider? = null
    private var useCases: Array<UseCase>? = null
    /**
     * Set as soon as a start is requested, before the provider is ready. It therefore blocks both
     * a duplicate start and a late bind after stopScan.
     */
    private var scanning = false

    fun setScanCallback(callback: ScanCallback) {
        this.callback = callback
    }

    fun stopScan() {
        scanning = false
        // Unbinds only this view's use cases and leaves any others on the same provider bound.
        useCases?.let { provider?.unbind(*it) }
        useCases = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startScan()
    }

    override fun onDetachedFromWindow() {
        stopScan()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also turns false when an ancestor is hidden.
        if (isShown) startScan() else stopScan()
    }

    private fun startScan() {
        if (scanning || !isAttachedToWindow || !isShown) return
        // With no lifecycle owner nothing starts, and scanning stays false, so a later call can
        // try again.
        val owner = ViewTreeLifecycleOwner.get(this) ?: context as? LifecycleOwner ?: return
        scanning = true
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // Stopped, or already bound by an earlier start, while the provider was loading.
            if (!scanning || useCases != null) return@addListener
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analysisExecutor) { decode(it) }
            provider = future.get()
            provider?.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            useCases = arrayOf(preview, analysis)
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Runs on the analysis thread: the Y plane of the frame is its luminance.
     */
    private fun decode(image: ImageProxy) {
        // use closes the ImageProxy whatever the outcome, and that lets the analysis deliver the
        // next frame.
        val text = image.use {
            val plane = it.planes[0]
            val data = ByteArray(plane.buffer.remaining()).also { bytes -> plane.buffer.get(bytes) }
            // rowStride is given as the data width so that padding at the end of each row is
            // skipped; a 640-wide frame with a stride of 672 still crops to 640 columns.
            val source = PlanarYUVLuminanceSource(data, plane.rowStride, it.height, 0, 0, it.width, it.height, false)
            try {
                reader.decode(BinaryBitmap(HybridBinarizer(source))).text
            } catch (exception: ReaderException) {
                null
            } finally {
                // Clears the reader's state before the next frame.
                reader.reset()
            }
        } ?: return
        ContextCompat.getMainExecutor(context).execute {
            // Checked again because stopScan may have run between the decode and this post.
            if (scanning) callback?.scanResult(text)
        }
    }

    companion object {
        /**
         * A single thread, so the reader of a view is never used by two frames at once.
         */
        private val analysisExecutor = Executors.newSingleThreadExecutor()
    }
}
