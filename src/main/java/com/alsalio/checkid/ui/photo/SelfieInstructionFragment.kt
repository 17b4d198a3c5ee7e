/*
 * Shows the selfie instructions inside TakePictureActivity and lets the user continue only after
 * they tick an approval checkbox. The step number arrives as the progress argument and sets the
 * toolbar. Next navigates to the capture screen with progress + 1 and isSelfie set to true. As in
 * the preview screen, the animation's top margin is moved after layout to the progress bar's
 * on-screen top.
 */
package com.alsalio.checkid.ui.photo

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.alsalio.checkid.R

class SelfieInstructionFragment: Fragment() {

    /**
     * onViewCreated overwrites the default 3 with the progress argument before the next button's
     * listener can read it.
     */
    private var progress : Int = 3

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_selfie_instruction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as TakePictureActivity
        val args: SelfieInstructionFragmentArgs by navArgs()
        val progressBar : ProgressBar = activity.findViewById(R.id.progressBar)
        // Push the animation down to the top of the activity's progress bar
        progressBar.post {
            // Posting waits until the bar is laid out; its global top becomes the animation's top
            // margin, changed on a clone of the layout's constraints and then applied back.
            val progressBarTop = Rect()
            progressBar.getGlobalVisibleRect(progressBarTop)
            val marginTop = progressBarTop.top
            val constraintSet = ConstraintSet()
            constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.selfieInstructionLayout))
            constraintSet.setMargin(R.id.selfieAnimation, ConstraintSet.TOP, marginTop)
            constraintSet.applyTo(requireView().findViewById(R.id.selfieInstructionLayout))
        }
        progress = args.progress
        activity.setNormalToolbar(progress)
        // The next button follows the checkbox on every change; its starting enabled state comes
        // from the layout, since it is not set here.
        requireView().findViewById<MaterialCheckBox>(R.id.approve).setOnCheckedChangeListener { _, isChecked -> requireView().findViewById<MaterialButton>(R.id.nextButton).isEnabled = isChecked }
        // The selfie title is a fixed property of the step flow and is not looked up by progress.
        requireView().findViewById<TextView>(R.id.titleID).text = activity.takePictureStep.selfieTitle
        // If progress is 3, the capture screen gets step 4 in selfie mode.
        requireView().findViewById<MaterialButton>(R.id.nextButton).setOnClickListener {
            Navigation.findNavController(it)
                .navigate(SelfieInstructionFragmentDirections.selfieInstructionToTakePicture(progress + 1, true))
        }
    }
}
