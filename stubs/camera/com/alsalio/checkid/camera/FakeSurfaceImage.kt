// Stands in for the camera hardware under Robolectric: the pixels of the images that ImageReaders get
// from FakeCaptureSession, made from FakeCamera.picture (one JPEG plane for JPEG readers, else Y, U, V).
package com.alsalio.checkid.camera

import android.media.Image
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FakeSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    private var planes: Array<Image.Plane>? = null

    @Implementation
    fun getPlanes(): Array<Image.Plane> = planes ?: FakeCamera.planes(format, width, height).also { planes = it }
}
