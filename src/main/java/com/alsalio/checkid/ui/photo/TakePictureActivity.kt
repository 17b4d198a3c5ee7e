/*
 * Hosts the picture-taking navigation graph and restyles one shared toolbar for each stage of the
 * flow. onCreate reads the token and ID type from the navigation arguments, stores the token in
 * the shared session, and builds a TakePictureStep that sizes the progress bar and supplies step
 * labels and the selfie title. Other code calls the public setCameraToolbar, setSelfieToolbar,
 * setNormalToolbar, setUploadToolbar and showFlashButton, and each setter repaints the back arrow,
 * app bar and status-bar icons. The session token is also written to and read back from the
 * instance state bundle.
 */
package com.alsalio.checkid.ui.photo

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.models.IdentityCheckSession
import com.alsalio.checkid.models.TakePictureStep
import kotlinx.android.synthetic.main.activity_take_picture.*

class TakePictureActivity : AppCompatActivity() {

    // Starts as a passport step and is replaced in onCreate once the navigation arguments supply
    // the real ID type.
    var takePictureStep: TakePictureStep = TakePictureStep(TakePictureStep.IDType.PASSPORT, this)

    // The token held in this shared session is saved and restored through the instance state
    // bundle below.
    val identityCheckSession = IdentityCheckSession.instance

    // The flash menu item flips this value between FLASH_MODE_OFF and FLASH_MODE_ON; a tap while
    // it holds any other value changes nothing but still returns true.
    var flashMode = ImageCapture.FLASH_MODE_OFF

    // Keeps the app bar's original outline so setNormalToolbar and setUploadToolbar can restore
    // the shadow that the camera and selfie styles remove.
    private var outlineProvider: ViewOutlineProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_picture)

        savedInstanceState?.getString(GlobalConstants.SAVE_TOKEN_KEY)?.let { identityCheckSession.token = it }

        val navController = (supportFragmentManager.findFragmentById(R.id.takePictureNavHostFragment) as NavHostFragment).navController
        // The fallback runs when the graph cannot go up any further, so pressing up on the start
        // destination leaves through onBackPressed.
        val appBarConfiguration = AppBarConfiguration.Builder()
            .setFallbackOnNavigateUpListener {
                onBackPressed()
                true
            }
            .build()
        NavigationUI.setupWithNavController(toolbarTakePicture, navController, appBarConfiguration)
        // Only the upload destination is handled here: its up arrow is cleared, and every other
        // destination keeps the icon NavigationUI sets.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.uploadDocumentsFragment -> toolbarTakePicture.navigationIcon = null
            }
        }

        // navArgs is lazy, so the Intent extras are parsed only on first access in the next line.
        val navigationArgs by navArgs<TakePictureActivityArgs>()

        identityCheckSession.token = navigationArgs.token
        takePictureStep = TakePictureStep(navigationArgs.idType, this)

        // Progress values passed to the setters are measured against this maximum; for example,
        // with totalStep 4, progress 2 fills half the bar.
        progressBar.max = takePictureStep.totalStep
        outlineProvider = appBarLayoutTakePicture.outlineProvider

        // The toolbar is pushed down by the status bar height because the window draws behind the
        // transparent status bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(toolbarTakePicture) {  _, insets ->
            toolbarTakePicture.setMarginTop(insets.systemWindowInsetTop)
            insets
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the translucent flag is cleared and the bar is painted transparent;
            // lightStatusBar relies on the same API level.
            window.attributes = window.attributes.apply { flags = flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv() }
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.TRANSPARENT
        }

        toolbarTakePicture.inflateMenu(R.menu.menu)
        toolbarTakePicture.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.flash_mode -> {
                    // Starting from OFF, the first tap switches to ON with the "on" title and
                    // icon, and the second tap returns to OFF.
                    when (flashMode) {
                        ImageCapture.FLASH_MODE_ON -> {
                            flashMode = ImageCapture.FLASH_MODE_OFF
                            item.title = getString(R.string.androidFlashOff)
                            item.setIcon(R.drawable.ic_flash_off)
                        }
                        ImageCapture.FLASH_MODE_OFF -> {
                            flashMode = ImageCapture.FLASH_MODE_ON
                            item.title = getString(R.string.androidFlashOn)
                            item.setIcon(R.drawable.ic_flash_on)
                        }
                    }

                    true
                }

                else -> false
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only a token that is present overwrites the session value; a missing key leaves it as it
        // is.
        savedInstanceState.getString(GlobalConstants.SAVE_TOKEN_KEY)?.let { identityCheckSession.token = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets a recreated activity get the token back in onCreate or onRestoreInstanceState.
        outState.putString(GlobalConstants.SAVE_TOKEN_KEY, identityCheckSession.token)
        super.onSaveInstanceState(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        return findNavController(R.id.takePictureNavHostFragment).navigateUp()
    }

    // White progress text and back arrow sit over a transparent bar with no outline, and the dark
    // status-bar icons are turned off; flash visibility is left to the caller.
    fun setCameraToolbar(progress: Int) {
        setProgressBarVisibility(View.VISIBLE)
        val colorTitle = ContextCompat.getColor(this, android.R.color.white)
        setProgressBarColor(colorTitle)
        setProgressBarProgress(progress)
        setBackButtonColor(colorTitle)
        appBarLayoutTakePicture.outlineProvider = null
        appBarLayoutTakePicture.setBackgroundResource(android.R.color.transparent)
        lightStatusBar(false)
    }

    fun setSelfieToolbar() {
        // The progress widgets are hidden and the title comes from takePictureStep, drawn in white
        // over the shadow colour.
        setProgressBarVisibility(View.GONE)
        toolbarTakePicture.title = takePictureStep.selfieTitle

        val colorWhite = ContextCompat.getColor(this, android.R.color.white)
        toolbarTakePicture.setTitleTextColor(colorWhite)
        setBackButtonColor(colorWhite)
        appBarLayoutTakePicture.outlineProvider = null
        appBarLayoutTakePicture.setBackgroundResource(R.color.shadow)
        lightStatusBar(false)
    }

    fun setNormalToolbar(progress: Int) {
        setProgressBarVisibility(View.VISIBLE)
        // The title changes only when the step reports this progress as the selfie step; otherwise
        // the previous title stays.
        if (takePictureStep.isSelfieTitle(progress)) toolbarTakePicture.title = takePictureStep.selfieTitle
        val colorTitle = ContextCompat.getColor(this, R.color.title)
        setProgressBarColor(colorTitle)
        setProgressBarProgress(progress)
        setBackButtonColor(colorTitle)
        appBarLayoutTakePicture.outlineProvider = outlineProvider
        appBarLayoutTakePicture.setBackgroundResource(R.color.appBar)
        lightStatusBar(true)
        showFlashButton(false)
    }

    fun setUploadToolbar() {
        // The colours are still set while the widgets are hidden, so they are right if another
        // setter shows them again.
        setProgressBarVisibility(View.GONE)
        val colorTitle = ContextCompat.getColor(this, R.color.title)
        setProgressBarColor(colorTitle)
        setBackButtonColor(colorTitle)
        appBarLayoutTakePicture.outlineProvider = outlineProvider
        appBarLayoutTakePicture.setBackgroundResource(R.color.appBar)
        lightStatusBar(true)
        showFlashButton(false)
    }

    private fun setProgressBarProgress(progress: Int) {
        progressBar.progress = progress
        // getStep turns the progress number into the label shown beside the bar.
        progressText.text = takePictureStep.getStep(progress)
    }

    private fun setBackButtonColor(colorTitle: Int) {
        // SRC_ATOP tints only the arrow's opaque pixels; when the navigation icon is null, as on
        // the upload screen, nothing is tinted.
        toolbarTakePicture.navigationIcon?.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorTitle, BlendModeCompat.SRC_ATOP)
    }

    private fun setProgressBarColor(colorTitle: Int) {
        titleProgressBar.setTextColor(colorTitle)
        progressText.setTextColor(colorTitle)
        // The toolbar title shares the progress colour.
        toolbarTakePicture.setTitleTextColor(colorTitle)
    }

    private fun setProgressBarVisibility(visibility: Int) {
        progressBar.visibility = visibility
        progressText.visibility = visibility
        titleProgressBar.visibility = visibility
    }

    /**
     * When true the status bar and everything related to it will turn dark to show on a white background.
     */
    private fun lightStatusBar(isLightStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark icons appear only when a light bar is requested and night mode is off; in night
            // mode, or when the request is false, the flag is cleared and the icons stay light.
            val isDayMode = (baseContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
            if (isLightStatusBar && isDayMode) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    fun showFlashButton(visible: Boolean) {
        // The flash item comes from the menu inflated in onCreate, so this must run after
        // onCreate.
        toolbarTakePicture.menu.findItem(R.id.flash_mode).isVisible = visible
    }

    private fun View.setMarginTop(value: Int) {
        // Only the top margin changes, and the view keeps its other layout parameters.
        updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = value }
    }
}
