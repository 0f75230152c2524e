package com.telnetec.android.ui.components.imageedit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bytes ready for a media upload, with the file extension and MIME type that describe them. */
class PreparedUpload(val bytes: ByteArray, val extension: String, val mimeType: String)

/**
 * Decoding, turning upright, editing and re-encoding of picked images, working from content URIs.
 * Geometry comes from [ImageEditMath].
 */
object ImagePreparer {
    /** JPEG quality for edited images and scaled uploads. */
    private const val JPEG_QUALITY = 90

    /**
     * The image at [uri] decoded with its EXIF rotation applied, its longest edge near [maxEdge]
     * (at most twice that, as sampling goes by powers of two); null when it can't be decoded.
     */
    fun loadUpright(context: Context, uri: Uri, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = ImageEditMath.sampleSizeFor(bounds.outWidth, bounds.outHeight, maxEdge)
        }
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return null
        return rotatedPreview(decoded, exifRotation(context, uri))
    }

    /**
     * Writes the image at [source], turned by [rotation] degrees and cut to [crop], as a JPEG in
     * the cache folder and returns its file URI; null when the source can't be decoded.
     */
    suspend fun writeEdited(context: Context, source: Uri, rotation: Int, crop: NormalizedCrop): Uri? =
        withContext(Dispatchers.IO) {
            val upright = loadUpright(context, source, ImageEditMath.MAX_UPLOAD_EDGE) ?: return@withContext null
            val turned = rotatedPreview(upright, ImageEditMath.normalizeRotation(rotation))
            val rect = ImageEditMath.cropPixels(turned.width, turned.height, crop)
            val cropped = Bitmap.createBitmap(turned, rect.left, rect.top, rect.width, rect.height)
            val file = File(context.cacheDir, "edited_${UUID.randomUUID()}.jpg")
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            Uri.fromFile(file)
        }

    /**
     * The bytes to upload for the image at [uri]: GIFs keep their original bytes, any other image
     * is turned upright, scaled to [ImageEditMath.MAX_UPLOAD_EDGE] and encoded as JPEG.
     * Throws [IOException] when the file can't be read or decoded.
     */
    fun bytesForUpload(context: Context, uri: Uri, mimeType: String?): PreparedUpload {
        if (ImageEditMath.keepsOriginalBytes(mimeType)) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Can't open $uri")
            return PreparedUpload(bytes, "gif", "image/gif")
        }
        val upright = loadUpright(context, uri, ImageEditMath.MAX_UPLOAD_EDGE)
            ?: throw IOException("Can't decode $uri")
        val size = ImageEditMath.scaledToFit(upright.width, upright.height)
        val scaled = if (size.width == upright.width && size.height == upright.height) {
            upright
        } else {
            Bitmap.createScaledBitmap(upright, size.width, size.height, true)
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return PreparedUpload(out.toByteArray(), "jpg", "image/jpeg")
    }

    /** Clockwise degrees from the image's EXIF orientation; 0 when there is none. */
    private fun exifRotation(context: Context, uri: Uri): Int = runCatching {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } ?: 0
    }.getOrDefault(0)
}
