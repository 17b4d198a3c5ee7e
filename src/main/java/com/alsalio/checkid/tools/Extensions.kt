/*
 * Kotlin extensions: a Done-key hook for text fields, coroutine click handlers and
 * aspect-preserving bitmap scaling.
 */
package com.alsalio.checkid.tools

import android.graphics.Bitmap
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun EditText.onDone(callback: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            callback.invoke()
        }
        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs.
        false
    }
}

fun View.setOnClickCoroutine(owner: LifecycleOwner, listener: suspend (View) -> Unit) {
    // Each click starts a new coroutine in the owner's lifecycle scope. The work is cancelled when
    // the owner is destroyed, and quick clicks can overlap.
    setOnClickListener { owner.lifecycleScope.launch { listener(it) } }
}

fun Bitmap.resize(maxWidth: Int, maxHeight: Int): Bitmap {
    val finalWidth: Int
    val finalHeight: Int
    if (maxHeight > 0 && maxWidth > 0) {
        val ratioImage = width.toFloat() / height.toFloat()
        val ratio = maxWidth.toFloat() / maxHeight.toFloat()
        // Example: 4000x3000 (1.33) into 800x800 (1.0) takes the else branch, giving 800x600.
        if (ratio > ratioImage) {
            finalWidth = (ratioImage * maxHeight).toInt()
            finalHeight = maxHeight
        } else {
            finalWidth = maxWidth
            finalHeight = (maxWidth / ratioImage).toInt()
        }
        return Bitmap.createScaledBitmap(this, finalWidth, finalHeight, true)
    } else {
        return this
    }
}
