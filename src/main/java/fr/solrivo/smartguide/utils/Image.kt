package fr.solrivo.smartguide.utils

import android.graphics.Bitmap
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Image {

    /**
     * Save a Bitmap to disk (in an asynchronous way).
     *
     * @param bitmap   The bitmap to save
     * @param callback Called once the bitmap is saved
     */
    @JvmStatic
    fun saveBitmapToDisk(bitmap: Bitmap, callback: Callback) {
        // This try covers only creating and starting the thread. Exceptions thrown while writing
        // occur on the new thread and are caught there: the file is closed and the callback
        // doesn't run.
        try {
            Thread { -> // Create directories if needed
                try {
                    val sdCard = Environment.getExternalStorageDirectory()
                    val dir = File(
                            sdCard.absolutePath + "/Pictures/Selfies")
                    dir.mkdirs()
                    // Output image
                    val fileName = String.format("selfie_%d.jpg", System.currentTimeMillis())
                    val file = File(dir, fileName)
                    FileOutputStream(file).use { fOut ->
                        // JPEG keeps no alpha channel. 100 is the highest quality setting.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                        fOut.flush()
                    }

                    // Wait a second before notifying the callback
                    Thread.sleep(1000)
                    // This runs on the background thread, so any UI work in the callback must be
                    // posted to the main thread.
                    callback.onBitmapSaved()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Scale a bitmap (to fit a specified frame), crop it and generate a new (smaller) bitmap.
     *
     * @param original     the Bitmap to crop
     * @param targetWidth  the desired width
     * @param targetHeight the desired height
     * @return the new bitmap
     */
    @JvmStatic
    fun scaleCropToFit(original: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        // The larger ratio is used so the image covers the target, then it is centre-cropped. For
        // 3000x3000 into 1500x2250, rw=0.5 and rh=0.75. The image is scaled to 2250x2250 and
        // cropped from x=375.
        val iw = original.width
        val ih = original.height

        val rw = targetWidth.toFloat() / iw
        val rh = targetHeight.toFloat() / ih

        var xs = 0
        var ys = 0
        var ws = targetWidth.toFloat()
        var hs = targetHeight.toFloat()

        if (rw > rh) {
            hs = rw * ih
            ys = ((hs - targetHeight) / 2).toInt()
        } else {
            ws = rh * iw
            xs = ((ws - targetWidth) / 2).toInt()
        }

        val scaledImage = Bitmap.createScaledBitmap(original, ws.toInt(), hs.toInt(), true)
        return Bitmap.createBitmap(scaledImage, xs, ys, targetWidth, targetHeight)
    }

    /**
     * The callback for this class' functions.
     *
     */
    interface Callback {
        /**
         * Executed after a bitmap is saved.
         */
        fun onBitmapSaved()
    }
}
