/*
 * Shows a camera preview behind a white document frame and saves one picture for each step of
 * TakePictureActivity, cropped to that frame. onActivityCreated sets the toolbar, the texts and
 * the frame shape from the navigation arguments and the activity's takePictureStep, and asks for
 * the camera permission if it is missing. onResume and a granted permission both call startCamera,
 * which binds preview and capture to the view's lifecycle at most once per view. A tap on the
 * capture button saves to the step's file, crops it on an IO thread and moves to the preview
 * destination with progress raised by one.
 */
package com.alsalio.checkid.ui.photo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.tools.CropTransformation
import com.alsalio.checkid.tools.resize
import com.alsalio.lib.core.utils.hasPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class TakePictureFragment : Fragment() {

    private val args: TakePictureFragmentArgs by navArgs()

    /**
     * Set once the camera is started for the current view, cleared with the view.
     */
    private var imageCapture: ImageCapture? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_take_picture, container, false)
    }

    /**
     * As the start destination this fragment's view exists before TakePictureActivity.onCreate has
     * set its layout and takePictureStep, so the activity is used from here on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as TakePictureActivity
        val progress = args.progress
        if (args.isSelfie) {
            activity.setSelfieToolbar()
        } else {
            activity.setCameraToolbar(progress)
            activity.showFlashButton(true)
        }
        requireView().findViewById<TextView>(R.id.titleID).text = activity.takePictureStep.getTitle(progress)
        // Only the front (progress 1) and the back of an ID card are explained; the selfie is not.
        if (progress == 1 || activity.takePictureStep.isBackID(progress)) {
            requireView().findViewById<TextView>(R.id.description).text = activity.takePictureStep.getExplanationID(progress)
        }

        // Stroke and radius are given in dp and turned into pixels: at density 2.75 the stroke is
        // 3 × 2.75 = 8.25, truncated to 8 px, and the corners round by 33 px.
        val density = resources.displayMetrics.density
        requireView().findViewById<View>(R.id.documentFrame).apply {
            background = GradientDrawable().apply {
                setStroke((3 * density).toInt(), Color.WHITE)
                cornerRadius = 12 * density
            }
            // A face fits a portrait frame, a document a landscape one.
            if (args.isSelfie) updateLayoutParams<ConstraintLayout.LayoutParams> { dimensionRatio = "3:4" }
        }
        requireView().findViewById<View>(R.id.captureButton).setOnClickListener { takePicture(it) }

        if (!requireContext().hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
            // The answer arrives in onRequestPermissionsResult with this same request code.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), GlobalConstants.CAMERA_PERMISSION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Also covers a permission granted in the app settings.
        startCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result, as from a cancelled request, as a refusal.
        if (requestCode == GlobalConstants.CAMERA_PERMISSION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The camera is bound to the view lifecycle, so it is released with the view.
        imageCapture = null
    }

    private fun startCamera() {
        // The null check keeps onResume and the permission answer from binding a second
        // ImageCapture for the same view; onDestroyView clears it so that a new view binds again.
        if (imageCapture != null || !requireContext().hasPermissions(arrayOf(Manifest.permission.CAMERA))) return
        val capture = ImageCapture.Builder().build()
        // Assigned before the provider is ready, so a second call made while the provider loads
        // also returns early.
        imageCapture = capture
        val future = ProcessCameraProvider.getInstance(requireContext())
        future.addListener({
            // The provider may become ready after the view is destroyed; in that case nothing is
            // bound.
            val previewView = view?.findViewById<PreviewView>(R.id.previewView) ?: return@addListener
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val cameraSelector = if (args.isSelfie) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            // Bound to viewLifecycleOwner, so CameraX unbinds the use cases when the view is
            // destroyed.
            future.get().bindToLifecycle(viewLifecycleOwner, cameraSelector, preview, capture)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun takePicture(button: View) {
        // Nothing happens before startCamera has created the capture.
        val capture = imageCapture ?: return
        val activity = activity as TakePictureActivity
        val progress = args.progress
        // The frame in screen pixels, which CropTransformation maps onto the picture.
        val frameRect = Rect()
        // Read here on the main thread, before the asynchronous save, so the crop uses the frame
        // as it was at the tap.
        requireView().findViewById<View>(R.id.documentFrame).getGlobalVisibleRect(frameRect)
        val displayMetrics = resources.displayMetrics
        val file = createFile(requireContext(), activity.takePictureStep.getPhotoName(progress))

        // The flash is set only for document pictures; a selfie capture keeps the builder's
        // default.
        if (!args.isSelfie) capture.flashMode = activity.flashMode
        // Disabled until the save ends, so repeated taps start no second capture into the same
        // file. onError enables it again; on success the screen is left.
        button.isEnabled = false
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // launchWhenStarted holds the crop and the navigation until the fragment is
                    // started, so navigation is not attempted while it is stopped.
                    lifecycleScope.launchWhenStarted {
                        // cropPicture blocks on Glide's result, so it runs off the main thread.
                        withContext(Dispatchers.IO) { cropPicture(file, frameRect, displayMetrics) }
                        // The next destination previews this picture, e.g. progress 1 becomes 2.
                        findNavController().navigate(TakePictureFragmentDirections.takePictureToPreviewPicture(progress + 1))
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    button.isEnabled = true
                }
            })
    }

    /**
     * Replaces the full picture in file by its part inside the frame, made smaller.
     */
    private fun cropPicture(file: File, frameRect: Rect, displayMetrics: DisplayMetrics) {
        // submit().get() waits for the decode. Both caches are skipped because each retake reuses
        // the file name, and a cached result would bring back the previous picture.
        val bitmap = Glide.with(this)
            .asBitmap()
            .load(file)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .transform(CropTransformation(frameRect, displayMetrics))
            .submit()
            .get()
            .resize(MAX_PICTURE_SIZE, MAX_PICTURE_SIZE)
        // Overwrites the very file that was read, at JPEG quality 90.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    }

    companion object {
        /**
         * Passed to resize as both the width and the height limit.
         */
        private const val MAX_PICTURE_SIZE = 1600
        private const val JPEG_QUALITY = 90

        /**
         * The app-private file of a picture: the same one each time, so the preview shows it and
         * the upload sends it.
         */
        fun createFile(context: Context, name: String) = File(context.filesDir, name)
    }
}
