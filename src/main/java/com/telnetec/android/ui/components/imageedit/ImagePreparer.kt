package com.telnetec.android.ui.components.imageedit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.UUID
import java.io.ByteArrayOutputStream

/**
 * Reads picked images upright (EXIF orientation applied), writes the editor's result and prepares
 * bytes for upload. Sizes and crops come from [ImageEditMath].
 */
internal object ImagePreparer {
    private const val JPEG_QUALITY = 90

    /** Bytes ready for upload with the MIME type and file extension that match them. */
    class Prepared(val bytes: ByteArray, val mimeType: String, val extension: String)

    /**
     * Decodes [uri] with its longest edge near [targetEdge] and turned upright; null when the
     * image can't be read or decoded.
     */
    fun loadUpright(context: Context, uri: Uri, targetEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap; the sizes land in bounds.
        (context.contentResolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = ImageEditMath.sampleSizeFor(bounds.outWidth, bounds.outHeight, targetEdge)
        }
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return null
        return rotatedPreview(decoded, exifRotation(context, uri))
    }

    /**
     * Applies [rotation] (degrees, any multiple of 90) and [crop] to the upright image at [source],
     * scales it to fit [ImageEditMath.MAX_UPLOAD_EDGE] and writes it as a JPEG to the cache.
     * Returns the written file's Uri, or null when the source can't be decoded.
     */
    fun writeEdited(context: Context, source: Uri, rotation: Int, crop: NormalizedCrop): Uri? {
        val upright = loadUpright(context, source, ImageEditMath.MAX_UPLOAD_EDGE) ?: return null
        val rotated = rotatedPreview(upright, ImageEditMath.normalizeRotation(rotation))
        val area = ImageEditMath.cropPixels(rotated.width, rotated.height, crop)
        val cropped = Bitmap.createBitmap(rotated, area.left, area.top, area.width, area.height)
        val fit = ImageEditMath.scaledToFit(cropped.width, cropped.height)
        val scaled = if (fit.width == cropped.width && fit.height == cropped.height) {
            cropped
        } else {
            Bitmap.createScaledBitmap(cropped, fit.width, fit.height, true)
        }
        val file = File(context.cacheDir, "edited_${UUID.randomUUID()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return Uri.fromFile(file)
    }

    /**
     * Bytes of [uri] for upload. GIFs keep their original bytes; anything else is decoded upright,
     * scaled to fit [ImageEditMath.MAX_UPLOAD_EDGE] and re-encoded as JPEG.
     *
     * @throws IOException when the image can't be read or decoded.
     */
    fun bytesForUpload(context: Context, uri: Uri, contentType: String?): Prepared {
        if (ImageEditMath.keepsOriginalBytes(contentType)) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Cannot open $uri")
            return Prepared(bytes, "image/gif", "gif")
        }
        val upright = loadUpright(context, uri, ImageEditMath.MAX_UPLOAD_EDGE)
            ?: throw IOException("Cannot decode $uri")
        val fit = ImageEditMath.scaledToFit(upright.width, upright.height)
        val scaled = if (fit.width == upright.width && fit.height == upright.height) {
            upright
        } else {
            Bitmap.createScaledBitmap(upright, fit.width, fit.height, true)
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return Prepared(out.toByteArray(), "image/jpeg", "jpg")
    }

    /** Clockwise degrees the EXIF orientation of [uri] asks for; 0 when there is none. */
    private fun exifRotation(context: Context, uri: Uri): Int = runCatching {
        context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    }.getOrDefault(0)
}
