/*
 * Unit-checks, under Robolectric, the rules behind the photo steps and upload helpers. It covers
 * which screen each progress value leads to for a passport or an ID card, and their titles and
 * photo names. It also covers the screen-to-photo crop and its cache key, bitmap resizing, upload
 * progress and the parcel round-trip of the next challenge. Each test builds its own inputs, so
 * none needs an activity or another test.
 */
package com.alsalio.checkid

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Parcel
import android.util.DisplayMetrics
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.models.ProgressRequestBody
import com.alsalio.checkid.models.TakePictureStep
import com.alsalio.checkid.models.TakePictureStep.IDType.IDCARD
import com.alsalio.checkid.models.TakePictureStep.IDType.PASSPORT
import com.alsalio.checkid.models.TakePictureStep.Step.FINISH
import com.alsalio.checkid.models.TakePictureStep.Step.SELFIE
import com.alsalio.checkid.models.TakePictureStep.Step.TAKE
import com.alsalio.checkid.tools.CropTransformation
import com.alsalio.checkid.tools.resize
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import java.security.MessageDigest
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val p = TakePictureStep(PASSPORT, context)
    private val c = TakePictureStep(IDCARD, context)
    private val all = 1..5
    private val odd = listOf(1, 3, 5)
    private fun photo(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

    @Test
    fun passportSkipsTheBackThatAnIdCardTakes() {
        // A passport goes from progress 2 straight to the selfie, while an ID card goes from 2 to
        // TAKE for its back and only reaches SELFIE at 4.
        assertEquals(listOf(FINISH, SELFIE, FINISH, SELFIE, FINISH), all.map(p::whereToGo))
        assertEquals(listOf(FINISH, TAKE, FINISH, SELFIE, FINISH), all.map(c::whereToGo))
        // Exactly one progress in 1..5 may answer true: 3 for a passport, 5 for an ID card.
        assertEquals(listOf(3, 5), listOf(p, c).map { t -> all.single(t::isSelfieTitle) })
        assertEquals(listOf(false, true, false, true), listOf(p.isBackID(3), c.isBackID(3), p.sendBackPhoto(), c.sendBackPhoto()))
        assertEquals(listOf("Step 2 of 5", "Step 2 of 7"), listOf(p.getStep(2), c.getStep(2)))
    }

    @Test
    fun eachProgressHasItsTitleAndPhotoNames() {
        val (s, f, b) = listOf("Selfie with your document: ", "Identity card, front", "Identity card, back")
        assertEquals(List(4) { "Passport" } + "${s}Passport", all.map(p::getTitle))
        assertEquals(listOf(f, f, b, b, "${s}Identity card"), all.map(c::getTitle))
        // Progresses 1, 3 and 5 give the form-field names, and a passport sends under
        // passport_selfie at both 3 and 5.
        assertEquals(listOf("passport", "passport_selfie", "passport_selfie", "id_card_front", "id_card_back", "id_card_selfie")
            .map { "documents[$it]" }, odd.map(p::getParamPhotoName) + odd.map(c::getParamPhotoName))
        assertEquals(listOf("front.jpg", "back.jpg", "selfie.jpg").let { it + it }, odd.map(p::getPhotoName) + odd.map(c::getPhotoName))
    }

    /** A photo with a red dot at (x, y), cropped by [rect] drawn on the screen. */
    private fun crop(sw: Int, sh: Int, pw: Int, ph: Int, x: Int, y: Int, rect: Rect): Bitmap {
        val original = photo(pw, ph).apply { setPixel(x, y, Color.RED) }
        return CropTransformation(rect, DisplayMetrics().apply { widthPixels = sw; heightPixels = sh })
            .transform(context, BitmapResource.obtain(original, Glide.get(context).bitmapPool)!!, 1, 1).get()
    }

    /** The comment's example (its 1852 is 1851.85, cut by toInt), upright and turned a quarter. */
    @Test
    fun cropSizesByTheSmallerRatioAndCentresByTheLarger() {
        // Screen 1080x2160 and photo 3000x4000 give ratios 2.78 and 1.85, and 1.85 scales the
        // 1000-pixel frame to 1851. The width is centred: (3000 - 1080 x 1.85) / 2 = 500, plus 40
        // x 1.85 = 74, gives left 574. Top is 580 x 1.85 = 1074, so the red dot becomes pixel (0,
        // 0). The second call swaps every axis.
        listOf(crop(1080, 2160, 3000, 4000, 574, 1074, Rect(40, 580, 1040, 1580)),
            crop(2160, 1080, 4000, 3000, 1074, 574, Rect(580, 40, 1580, 1040))).forEach {
            assertEquals(listOf(1851, 1851, Color.RED), listOf(it.width, it.height, it.getPixel(0, 0)))
        }
    }

    @Test
    fun cropCacheKeyFollowsTheFrame() {
        val screen = DisplayMetrics().apply { widthPixels = 1080; heightPixels = 2160 }
        // Only the rect differs between the two transformations, so differing digests show the
        // rect feeds the key.
        val keys = listOf(Rect(0, 0, 10, 10), Rect(5, 5, 15, 15)).map { rect ->
            MessageDigest.getInstance("SHA-256").also { CropTransformation(rect, screen).updateDiskCacheKey(it) }.digest().toList()
        }
        assertNotEquals(keys[0], keys[1])
    }

    @Test
    fun resizeFitsBothBoundsKeepingTheRatio() {
        val wide = photo(4000, 3000)
        val tall = photo(3000, 4000)
        // For 4000x3000 into 1000x1000 the width bound rules and gives 1000x750, and the tall
        // photo gives 750x1000.
        assertEquals(listOf(1000, 750, 750, 1000), listOf(wide, tall).map { it.resize(1000, 1000) }.flatMap { listOf(it.width, it.height) })
        // A zero or negative bound returns the same instance unchanged.
        assertSame(wide, wide.resize(0, 1000))
        assertSame(wide, wide.resize(1000, -1))
    }

    @Test
    fun progressCountsAllBytesFromZeroOnEachWrite() {
        val seen = mutableListOf<Long>()
        val body = ProgressRequestBody(ByteArray(20_000).toRequestBody(), object : ProgressRequestBody.Listener {
            override fun onRequestProgress(bytesWritten: Long, contentLength: Long) { seen += bytesWritten; assertEquals(20_000L, contentLength) }
        })
        val out = Buffer()
        body.writeTo(out)
        val first = seen.toList()
        seen.clear()
        body.writeTo(out)
        // The buffer holds both copies, 40,000 bytes, while the first write's progress ended at
        // 20,000. The second write reports the same sequence again, so counting restarts at zero
        // on each write.
        assertEquals(listOf(40_000L, 20_000L), listOf(out.size, first.last()))
        assertEquals(first, seen)
    }

    @Test
    fun nextChallengeSurvivesAParcel() {
        val parcel = Parcel.obtain()
        ApiNextChallenge("sms", 1234L).writeToParcel(parcel, 0)
        // Rewind so that reading starts where writing began.
        parcel.setDataPosition(0)
        val back = ApiNextChallenge.createFromParcel(parcel)
        assertEquals("sms" to 1234L, back.nextStep to back.maxSessionTime)
    }
}
