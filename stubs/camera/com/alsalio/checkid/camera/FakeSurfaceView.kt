// Stands in for the display of the camera preview under Robolectric: a SurfaceView (as in CameraX's
// PreviewView) whose surface exists and takes the size asked for, so a bound Preview gets its surface.
package com.alsalio.checkid.camera

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class FakeSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val previewSurface by lazy { Surface(SurfaceTexture(0)) }
        override fun getSurface() = previewSurface
        override fun setFixedSize(width: Int, height: Int) =
            callbacks.toList().forEach { it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
