/*
 * Turns a numbered progress value in the document-capture flow into titles, explanation texts,
 * step labels, upload field names and file names. Passports and ID cards follow different
 * mappings. Photo naming uses progress 1 for the front and 3 for the back, and whereToGo picks the
 * next screen from 2 and 4.
 */
package com.alsalio.checkid.models

import android.content.Context
import com.alsalio.checkid.R

class TakePictureStep(private val idType: IDType, private val context: Context) {

    companion object {
        const val frontPhotoName = "front.jpg"
        const val backPhotoName = "back.jpg"
        const val selfiePhotoName = "selfie.jpg"

        private const val PHOTO_EXTENSION = ".jpg"
    }

    enum class IDType {
        PASSPORT,
        IDCARD
    }

    enum class Step {
        TAKE,
        SELFIE,
        FINISH
    }

    /**
     * A passport counts 5 steps and an ID card 7; getStep shows this total in its label.
     */
    val totalStep: Int
        get() = when (idType) {
            IDType.PASSPORT -> 5
            else -> 7
        }

    /**
     * Progress 5 and above give the selfie title for both types; for a passport, progress 3 and 4
     * still give the passport title, because getBackTitle returns it.
     */
    fun getTitle(progress: Int) = when (progress) {
        1, 2 -> getFrontTitle()
        3, 4 -> getBackTitle()
        else -> selfieTitle
    }

    /**
     * For an ID card only progress 1 gives the front text; any other value, the selfie step
     * included, gives the back text.
     */
    fun getExplanationID(progress: Int) = when (idType) {
        IDType.PASSPORT -> context.getString(R.string.scanDocumentPassportExplanationLabel)
        IDType.IDCARD -> if (progress == 1) context.getString(R.string.scanDocumentIdentityCardFrontExplanationLabel)
        else context.getString(R.string.scanDocumentIdentityCardBackExplanationLabel)
    }

    private fun getFrontTitle() = when (idType) {
        IDType.PASSPORT -> context.getString(R.string.scanDocumentPassportTitleLabel)
        IDType.IDCARD -> context.getString(R.string.scanDocumentIdentityCardFrontTitleLabel)
    }

    private fun getBackTitle() = when (idType) {
        IDType.PASSPORT -> context.getString(R.string.scanDocumentPassportTitleLabel)
        IDType.IDCARD -> context.getString(R.string.scanDocumentIdentityCardBackTitleLabel)
    }

    /**
     * The selfie title starts at progress 3 for a passport and at 5 for an ID card.
     */
    fun isSelfieTitle(progress: Int) = when (idType) {
        IDType.PASSPORT -> progress == 3
        IDType.IDCARD -> progress == 5
    }

    val selfieTitle get() = when (idType) {

        IDType.PASSPORT -> context.getString(
            R.string.selfieTitleLabel,
            context.getString(R.string.passportButton)
        )
        IDType.IDCARD -> context.getString(
            R.string.selfieTitleLabel,
            context.getString(R.string.identityCardButton)
        )
    }

    /**
     * Example: an ID card at progress 3 formats stepCountLabel with 3 and 7.
     */
    fun getStep(progress: Int) = context.getString(R.string.stepCountLabel, progress, totalStep)

    fun isBackID(progress: Int) = progress == 3 && idType != IDType.PASSPORT

    /**
     * At 2, a passport moves to SELFIE while an ID card returns to TAKE for its back side; 4 moves
     * to SELFIE, and every other value gives FINISH.
     */
    fun whereToGo(progress: Int) = when (progress) {
        2 -> if (idType == IDType.PASSPORT) Step.SELFIE else Step.TAKE
        4 -> Step.SELFIE
        else -> Step.FINISH
    }

    /**
     * Example: an ID card at progress 3 yields documents[id_card_back]; a passport at any value
     * other than 1 yields documents[passport_selfie].
     */
    fun getParamPhotoName(progress: Int) = when (idType) {
        IDType.PASSPORT -> if (progress == 1) "documents[passport]" else "documents[passport_selfie]"
        else -> when (progress) {
            1 -> "documents[id_card_front]"
            3 -> "documents[id_card_back]"
            else -> "documents[id_card_selfie]"
        }
    }

    fun sendBackPhoto() = idType != IDType.PASSPORT

    /**
     * Ignores the ID type: only 1 and 3 map to the front and back files, and every other value
     * maps to the selfie file.
     */
    fun getPhotoName(progress: Int) = when (progress) {
        1 -> frontPhotoName
        3 -> backPhotoName
        else -> selfiePhotoName
    }
}
