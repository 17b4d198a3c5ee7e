/*
 * Uploads the captured identity photos one after another and reports the upload progress and any
 * error on screen. onActivityCreated builds pictureSendList once and starts the first upload.
 * sendNextPicture then uploads the first picture not yet marked as sent. Each successful upload
 * flags its picture and passes the server's answer to goToNextStep, which either opens the finish
 * screen or starts the next upload. The isSend flags are the shared state that both the progress
 * figures and retries rely on.
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.models.PictureSend
import com.alsalio.checkid.tools.APIController
import com.alsalio.checkid.tools.setOnClickCoroutine
import com.alsalio.checkid.ui.FinishActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UploadDocumentsFragment : Fragment() {

    private lateinit var apiController: APIController
    /**
     * Each entry's isSend flag is set only after the server accepts that picture, so a retry
     * resumes from the first picture that has not been accepted.
     */
    private val pictureSendList: ArrayList<PictureSend> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upload_documents, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The callback is enabled and does nothing, so back presses are consumed while this
        // fragment's view exists and the user cannot leave during the upload.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disable back button
            }
        })

        // Retry resets the loading UI and resends the first unsent picture, so pictures already
        // accepted are not uploaded again.
        requireView().findViewById<View>(R.id.retryButton).setOnClickCoroutine(this) {
            showLoading()
            sendNextPicture()
        }

        showLoading()

        val takePictureActivity = requireActivity() as TakePictureActivity
        takePictureActivity.setUploadToolbar()

        // Must be created before any sendNextPicture call, because every upload goes through this
        // controller with the session token.
        apiController = APIController(requireContext(), takePictureActivity.identityCheckSession.token)

        val takePictureStep = takePictureActivity.takePictureStep
        // Photos 1 and 2 are always sent, photo 3 only when a back photo is required
        for (id in 1..3) {
            if (id < 3 || takePictureStep.sendBackPhoto()) {
                val paramPhotoName = takePictureStep.getParamPhotoName(id)
                val fileName = takePictureStep.getPhotoName(id)
                val file = TakePictureFragment.createFile(requireContext(), fileName)
                pictureSendList.add(PictureSend(paramPhotoName, fileName, file))
            }
        }

        // A max of 100 lets showProgress write its combined fraction directly as a percentage.
        requireView().findViewById<ProgressBar>(R.id.uploadProgressBar).max = 100

        lifecycleScope.launch { sendNextPicture() }
    }

    private suspend fun sendNextPicture() {
        // first throws NoSuchElementException when every picture is flagged as sent, so this must
        // only run while at least one upload remains.
        val pictureSend = pictureSendList.first { !it.isSend }
        apiController.sendPicture(
            pictureSend,
            { bytesWritten, contentLength ->
                GlobalScope.launch(Dispatchers.Main) { showProgress(bytesWritten, contentLength) }
            },
            { nextChallenge ->
                pictureSend.isSend = true
                goToNextStep(nextChallenge)
            },
            { errorMessage -> showError(errorMessage) },
        )
    }

    fun goToNextStep(nextChallenge: ApiNextChallenge) {
        // The server's nextStep, not the size of the local list, decides when the flow ends. Any
        // other value triggers one more upload.
        if (nextChallenge.nextStep == GlobalConstants.nextStepDone) {
            FinishActivity.launchMe(requireActivity())
        } else {
            lifecycleScope.launch {
                sendNextPicture()
            }
        }
    }

    private fun showLoading() {
        // The counter always restarts at 1 here, even on a retry. showProgress corrects it once
        // bytes are reported.
        requireView().findViewById<TextView>(R.id.messageStatus).text =
            getString(R.string.documentUploadCount, 1, pictureSendList.size)
        requireView().findViewById<TextView>(R.id.messageStatus)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.title))
        requireView().findViewById<ProgressBar>(R.id.uploadProgressBar).isIndeterminate = false
        requireView().findViewById<ProgressBar>(R.id.uploadProgressBar).progress = 0
        requireView().findViewById<LottieAnimationView>(R.id.kLoader).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.INVISIBLE
    }

    fun showProgress(bytesWritten: Long, contentLength: Long) {
        val uploadedPictures = pictureSendList.filter { it.isSend }.size
        // The current file's share of the bar is added to the share of the files already accepted.
        // For example, with 3 pictures, 1 sent and 50 of 100 bytes written: 0.5/3 + 1/3 = 0.5,
        // which gives progress 50.
        val uploading = bytesWritten.toDouble() / contentLength / pictureSendList.size
        val uploaded = uploadedPictures.toDouble() / pictureSendList.size
        view?.findViewById<ProgressBar>(R.id.uploadProgressBar)?.progress = ((uploading + uploaded) * 100).toInt()

        // When the last picture's bytes have all been written, the bar switches to indeterminate
        // and a finalization label is shown while the server response is awaited.
        if (uploadedPictures + 1 == pictureSendList.size && bytesWritten >= contentLength) {
            view?.findViewById<ProgressBar>(R.id.uploadProgressBar)?.isIndeterminate = true
            view?.findViewById<TextView>(R.id.messageStatus)?.text = getString(R.string.finalizationStatusLabel)
        } else {
            view?.findViewById<TextView>(R.id.messageStatus)?.text =
                getString(R.string.documentUploadCount, uploadedPictures + 1, pictureSendList.size)
        }
    }

    private fun showError(error: String) {
        //Show retry button
        view?.findViewById<Button>(R.id.retryButton)?.visibility = View.VISIBLE

        //Hide loader and progress bar
        view?.findViewById<LottieAnimationView>(R.id.kLoader)?.visibility = View.GONE
        // The bar is filled to max and made determinate, so it shows as a full bar next to the red
        // error text.
        view?.findViewById<ProgressBar>(R.id.uploadProgressBar)?.progress = requireView().findViewById<ProgressBar>(R.id.uploadProgressBar).max
        view?.findViewById<ProgressBar>(R.id.uploadProgressBar)?.isIndeterminate = false

        //Show error message
        view?.findViewById<TextView>(R.id.messageStatus)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_error))
        view?.findViewById<TextView>(R.id.messageStatus)?.text = error
        Log.e("Api Error", error)
    }
}
