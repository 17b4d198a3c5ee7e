/*
 * Shows the stored picture for the current step inside TakePictureActivity and lets the user zoom
 * it, retake it or go on. The step number arrives as the progress navigation argument. It picks
 * the photo name (progress - 1), the title, the toolbar state and, through
 * takePictureStep.whereToGo, the screen that the next button opens. Next leads to another capture
 * or to the selfie instructions with progress + 1, or to upload. After layout, the picture's top
 * margin is set to the progress bar's on-screen top.
 */
package com.alsalio.checkid.ui.photo

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R
import com.alsalio.checkid.models.TakePictureStep

class PreviewPictureFragment: Fragment() {

    /**
     * Holds the step number; onViewCreated replaces the initial 2 with the progress argument
     * before any button can read it.
     */
    private var progress : Int = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_preview_picture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as TakePictureActivity
        val args: PreviewPictureFragmentArgs by navArgs()
        val progressBar : ProgressBar = activity.findViewById(R.id.progressBar)
        // Push the picture down to the top of the activity's progress bar
        progressBar.post {
            // The post defers this until the bar has been laid out, because its global rect is not
            // meaningful before layout; the bar's top in window-level coordinates becomes the
            // picture's top margin.
            val progressBarTop = Rect()
            progressBar.getGlobalVisibleRect(progressBarTop)
            val marginTop = progressBarTop.top
            // Copies the layout's current constraints, changes only previewPicture's top margin,
            // and writes them back.
            val constraintSet = ConstraintSet()
            constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.previewPictureLayout))
            constraintSet.setMargin(R.id.previewPicture, ConstraintSet.TOP, marginTop)
            constraintSet.applyTo(requireView().findViewById(R.id.previewPictureLayout))
        }
        progress = args.progress
        activity.setNormalToolbar(progress)
        // getPhotoName takes progress - 1, so progress 2 reads photo index 1, while the title and
        // whereToGo below take progress itself.
        val path = activity.takePictureStep.getPhotoName(progress - 1)

        // The File built for that name is what Glide loads below.
        val imageFile = TakePictureFragment.createFile(requireContext(), path)

        requireView().findViewById<ImageView>(R.id.preview).visibility = View.VISIBLE
        // The path depends only on progress, so a retake at the same step reuses the name;
        // skipping both the disk and memory caches keeps an earlier copy from being shown. Corners
        // are rounded with radius 25.
        Glide.with(requireView().findViewById<ImageView>(R.id.preview))
            .load(imageFile)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .transform(RoundedCorners(25))
            .into(requireView().findViewById<ImageView>(R.id.preview))
        // Tapping opens a dialog with a zoomable PhotoView that shows the drawable already loaded
        // into the preview, so the file is not read again.
        requireView().findViewById<ImageView>(R.id.preview).setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.image_zoom_dialog, null)
            val imageView = dialogView.findViewById<PhotoView>(R.id.imageView)
            imageView.setImageDrawable(requireView().findViewById<ImageView>(R.id.preview).drawable)
            val alertDialog = AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create()
            alertDialog.show()
        }
        requireView().findViewById<TextView>(R.id.titleID).text = activity.takePictureStep.getTitle(progress)
        requireView().findViewById<MaterialButton>(R.id.retakePictureButton).setOnClickListener { returnToTakePicture() }
        // On the last step the next button is relabelled as done; the same whereToGo check picks
        // its destination below.
        if (activity.takePictureStep.whereToGo(progress) == TakePictureStep.Step.FINISH) {
            requireView().findViewById<MaterialButton>(R.id.nextButton).text = getString(R.string.doneButton)
        }
        requireView().findViewById<MaterialButton>(R.id.nextButton).setOnClickListener {
            // TAKE and SELFIE both pass progress + 1 forward; any other result, including FINISH,
            // goes to upload.
            when (activity.takePictureStep.whereToGo(progress)) {
                TakePictureStep.Step.TAKE -> gotToNextPicture(it)
                TakePictureStep.Step.SELFIE -> goToSelfie(it)
                else -> goToUpload()
            }
        }
    }


    /**
     * Retake goes back through the activity's back handling rather than through a navigation
     * action.
     */
    private fun returnToTakePicture() {
        activity?.onBackPressed()
    }

    private fun gotToNextPicture(view: View) {
        Navigation.findNavController(view)
            .navigate(PreviewPictureFragmentDirections.previewPictureToTakePicture(progress + 1))
    }

    private fun goToSelfie(view: View) {
        Navigation.findNavController(view)
            .navigate(PreviewPictureFragmentDirections.previewPictureToSelfieInstruction(progress + 1))
    }

    /**
     * Any view inside this fragment reaches the same NavController, so the next button stands in
     * for a passed view.
     */
    private fun goToUpload() {
        Navigation.findNavController(requireView().findViewById<MaterialButton>(R.id.nextButton))
            .navigate(PreviewPictureFragmentDirections.previewToUpload())
    }
}
