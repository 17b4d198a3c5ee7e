/*
 * Crops a photo, as a Glide bitmap transformation, to the area that cropRect marks in screen
 * pixels. transform scales the rectangle into photo pixels. It compares the screen and photo
 * aspect ratios to choose which axis ratio sets the crop size. Then it cuts that area out of the
 * original bitmap. updateDiskCacheKey uses the same two inputs.
 */
package com.alsalio.checkid.tools

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.DisplayMetrics
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class CropTransformation(private val cropRect: Rect, private val screenResolution: DisplayMetrics) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, originalPhoto: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val screenRatio = (screenResolution.widthPixels.toFloat() / screenResolution.heightPixels)
        val pictureRatio = (originalPhoto.width.toFloat() / originalPhoto.height)

        val x: Float
        val y: Float
        val width: Float
        val height: Float

        val widthRatio = originalPhoto.width.toFloat() / screenResolution.widthPixels
        val heightRatio = originalPhoto.height.toFloat() / screenResolution.heightPixels

        // Example: a 1080x1920 screen (0.5625) and a 3000x4000 photo (0.75) take the else branch.
        // A rect from 100,500 to 980,1100 gives centre 540×2.78≈1500, size 1833x1250, x≈583 and
        // y≈1042.
        if (screenRatio > pictureRatio) {
            val cropCenter = cropRect.centerY() * heightRatio
            height = cropRect.height() * widthRatio
            width = cropRect.width() * widthRatio
            x = cropRect.left * widthRatio
            y = cropCenter - height / 2
        } else {
            val cropCenter = cropRect.centerX() * widthRatio
            width = cropRect.width() * heightRatio
            height = cropRect.height() * heightRatio
            x = cropCenter - width / 2
            y = cropRect.top * heightRatio
        }
        // The float values are truncated here. createBitmap throws if the rectangle goes past the
        // photo's edges.
        return Bitmap.createBitmap(originalPhoto, x.toInt(), y.toInt(), width.toInt(), height.toInt())
    }

    /**
     * The cache key changes with cropRect and the screen size, the two inputs of transform.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("CropTransformation ${cropRect.flattenToString()} ${screenResolution.widthPixels}x${screenResolution.heightPixels}".toByteArray())
    }
}
