/*
 * Pairs a photo file with its upload field name and its sent flag.
 */
package com.alsalio.checkid.models

import java.io.File

class PictureSend(
    val paramPhotoName: String,
    val photoName: String,
    val photoFile: File,
    var isSend: Boolean = false
)
