/*
 * Runs the photo flow of an ID-document check with FakeCamera and the camera permission granted,
 * from choosing the document through each picture and the upload until FinishActivity starts.
 * choose leads from the check to TakePictureActivity, capture and selfie each take one picture and
 * check the saved file, and the server's stored documents are compared byte for byte with those
 * files. The passport test also covers the flash toggle, zooming, retaking and an upload that
 * fails once and is retried. The ID-card test covers the front, back and selfie steps.
 */
package com.alsalio.checkid

import android.Manifest.permission.CAMERA
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture.FLASH_MODE_OFF
import androidx.camera.core.ImageCapture.FLASH_MODE_ON
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.navigation.findNavController
import com.alsalio.checkid.camera.FakeCamera
import com.alsalio.checkid.models.TakePictureStep.IDType
import com.alsalio.checkid.ui.FinishActivity
import com.alsalio.checkid.ui.photo.TakePictureActivity
import com.alsalio.checkid.ui.photo.TakePictureFragment.Companion.createFile
import com.alsalio.checkid.ui.photo.UploadDocumentsFragment
import com.github.chrisbanes.photoview.PhotoView
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PhotoTest : AppTest() {
    @Before
    fun camera() {
        // Done before each test, so every TakePictureActivity sees the camera and the permission.
        FakeCamera.install()
        shadowOf(getApplication()).grantPermissions(CAMERA)
    }

    /** Privacy, ID instructions, choice: the document's button starts TakePictureActivity with idType and token. */
    private fun choose(button: Int, type: IDType): TakePictureActivity {
        val check = openCheck("id_document")
        check.click(R.id.bottomButton)
        check.click(R.id.bottomButton)
        assertEquals(check.getString(R.string.selectDocumentExplanationLabel), check.text(R.id.description))
        check.click(button)
        // peek leaves the intent queued, so next can still build the activity from it.
        val intent = shadowOf(check).peekNextStartedActivity()
        assertEquals(TakePictureActivity::class.java.name, intent.component!!.className)
        assertEquals(type, intent.getSerializableExtra("idType"))
        assertEquals(token, intent.getStringExtra("token"))
        return next(check, TakePictureActivity::class.java).get()
    }

    /**
     * The id of the navigation destination the nav host shows.
     */
    private val TakePictureActivity.screen get() = findNavController(R.id.takePictureNavHostFragment).currentDestination!!.id
    private val TakePictureActivity.toolbar get() = findViewById<Toolbar>(R.id.toolbarTakePicture)
    private fun TakePictureActivity.step(n: Int) = assertEquals(takePictureStep.getStep(n), text(R.id.progressText))

    /** Captures until the preview shows [name]: a JPEG cropped to the frame's [ratio], resized to 1600. */
    private fun TakePictureActivity.capture(name: String, ratio: Float): ByteArray {
        waitFor("the preview of $name") {
            // Clicks on each pass, but only while the button is enabled. takePicture disables it
            // during a save, so no second capture starts, and after a failed save a new try
            // follows.
            findViewById<View>(R.id.captureButton)?.takeIf { it.isEnabled }?.performClick()
            screen == R.id.previewPicture
        }
        waitFor("the picture in the preview") { findViewById<ImageView>(R.id.preview).drawable != null }
        val image = ImageIO.read(createFile(this, name))
        assertEquals(1600, maxOf(image.width, image.height))
        // The 0.02 tolerance allows for rounding when the frame's screen rectangle is mapped onto
        // the picture; 0.75 is the selfie's 3:4 frame.
        assertEquals(ratio, image.width.toFloat() / image.height, 0.02f)
        // Returned so the caller can compare it with what the server stores.
        return createFile(this, name).readBytes()
    }

    /** The selfie instructions at step [n]: next once approved, then the front camera under the selfie title. */
    private fun TakePictureActivity.selfie(n: Int): ByteArray {
        click(R.id.nextButton)
        assertEquals(R.id.selfieInstruction, screen)
        step(n)
        // Next stays disabled until approve is clicked.
        assertFalse(findViewById<View>(R.id.nextButton).isEnabled)
        click(R.id.approve)
        assertTrue(findViewById<View>(R.id.nextButton).isEnabled)
        click(R.id.nextButton)
        assertEquals(takePictureStep.selfieTitle, toolbar.title)
        val cameras = ProcessCameraProvider.getInstance(this).get().availableCameraInfos
        // The selfie must open a front-facing camera, which TakePictureFragment selects when
        // isSelfie is set.
        waitFor("the front camera") { cameras.any { it.lensFacing == LENS_FACING_FRONT && it.cameraState.value?.type == CameraState.Type.OPEN } }
        // The selfie moves the counter on by two: instructions at n, camera at n + 1, preview at n
        // + 2.
        return capture("selfie.jpg", 0.75f).also { step(n + 2) }
    }

    private fun finished(a: TakePictureActivity) {
        waitFor("the finish screen") { shadowOf(a).peekNextStartedActivity() != null }
        // Unlike peek, nextStartedActivity takes the intent off the queue.
        assertEquals(FinishActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun passportWithRetakeFlashAndAFailedUploadRetried() {
        val a = choose(R.id.middleButton, IDType.PASSPORT)
        a.step(1)
        val flash = a.toolbar.menu.findItem(R.id.flash_mode)
        // Flash starts off; each menu press toggles it, and both the item's title and the
        // activity's flashMode follow.
        assertEquals(a.getString(R.string.androidFlashOff), flash.title)
        a.toolbar.menu.performIdentifierAction(R.id.flash_mode, 0)
        assertEquals(a.getString(R.string.androidFlashOn), flash.title)
        assertEquals(FLASH_MODE_ON, a.flashMode)
        // 1.42 is the document frame's width over its height.
        a.capture("front.jpg", 1.42f)
        a.step(2)
        // Tapping the preview opens a dialog with a zoomable view of the picture.
        a.click(R.id.preview)
        val zoom = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(zoom.findViewById<PhotoView>(R.id.imageView)!!.drawable)
        zoom.dismiss()
        a.click(R.id.retakePictureButton)
        // Retake returns to the camera destination, where the flash is still on until toggled
        // again.
        assertEquals(R.id.takePicture, a.screen)
        a.toolbar.menu.performIdentifierAction(R.id.flash_mode, 0)
        assertEquals(a.getString(R.string.androidFlashOff), flash.title)
        assertEquals(FLASH_MODE_OFF, a.flashMode)
        val front = a.capture("front.jpg", 1.42f)
        // The selfie instructions come at step 3, after the front and its preview.
        val selfie = a.selfie(3)

        a.click(R.id.nextButton)
        // The front reaches the server; the selfie's upload then fails.
        val end = System.currentTimeMillis() + 15_000
        // Sleeps without idling the main looper, unlike waitFor, and watches only the server's
        // state; the front is stored under the name passport.
        while ("passport" !in server.documents(token)) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(5) }
        // Only the next upload fails, so the retry can go through.
        server.failNextUploads = 1
        waitFor("the retry button") { a.findViewById<View>(R.id.retryButton).visibility == View.VISIBLE }
        // The failure shows the server-error message next to the retry button.
        assertEquals(a.getString(R.string.serverError), a.text(R.id.messageStatus))
        // A resent front would replace the one the server holds.
        createFile(a, "front.jpg").writeBytes(byteArrayOf(1))
        a.click(R.id.retryButton)
        finished(a)
        val docs = server.documents(token)
        assertEquals(setOf("passport", "passport_selfie"), docs.keys)
        // The stored front still matches the first capture, not the one-byte file, so the retry
        // sent only the selfie.
        assertArrayEquals(front, docs["passport"])
        assertArrayEquals(selfie, docs["passport_selfie"])
        // Progress that still arrives once the upload screen is gone is dropped.
        val upload = a.supportFragmentManager.findFragmentById(R.id.takePictureNavHostFragment)!!.childFragmentManager.fragments[0]
        upload.parentFragmentManager.beginTransaction().remove(upload).commitNow()
        (upload as UploadDocumentsFragment).showProgress(1, 1)
    }

    @Test
    fun idCardTakesFrontBackAndSelfieInSevenSteps() {
        val a = choose(R.id.bottomButton, IDType.IDCARD)
        a.step(1)
        val front = a.capture("front.jpg", 1.42f)
        a.click(R.id.nextButton)
        // Step 2 was the front's preview; next leads to the back at step 3, with its own
        // explanation.
        a.step(3)
        assertEquals(a.getString(R.string.scanDocumentIdentityCardBackExplanationLabel), a.text(R.id.description))
        val back = a.capture("back.jpg", 1.42f)
        a.step(4)
        // The selfie instructions come at step 5, and the flow ends on the selfie preview at step
        // 7.
        val selfie = a.selfie(5)
        a.click(R.id.nextButton)
        finished(a)
        val docs = server.documents(token)
        assertEquals(setOf("id_card_front", "id_card_back", "id_card_selfie"), docs.keys)
        assertArrayEquals(front, docs["id_card_front"])
        assertArrayEquals(back, docs["id_card_back"])
        assertArrayEquals(selfie, docs["id_card_selfie"])
    }
}
