package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIMedia
import com.telnetec.android.data.model.MediaType
import com.telnetec.android.data.model.MediaUpdateRequest
import com.telnetec.android.data.model.SingleResponse
import com.google.gson.reflect.TypeToken

// Media endpoints, all served through the shared [ApiClient].

class MediaAPIService(private val api: ApiClient) {

    /**
     * This only builds a URL and makes no request.
     */
    fun mediaDataUrl(mediaId: String): String = ApiClient.mediaDataUrl(mediaId)

    /** Download a media item's binary data. */
    suspend fun fetchMediaData(id: String?): ByteArray = api.bytes("/media/$id/data")

    /**
     * A null `type` applies no type filter, so both images and videos are requested.
     */
    suspend fun fetchMedia(type: MediaType? = null): List<APIMedia> {
        val endpoint = buildEndpoint(
            "/media",
            listOf("type" to type?.rawValue)
        )
        // The element type `APIMedia` is passed here, not a list type.
        return api.list(
            method = "GET",
            endpoint = endpoint,
            body = null,
            elementType = object : TypeToken<APIMedia>() {}.type
        )
    }

    suspend fun fetchImages(): List<APIMedia> = fetchMedia(MediaType.IMAGE)

    suspend fun fetchVideos(): List<APIMedia> = fetchMedia(MediaType.VIDEO)

    /** Fetch a single media item's metadata. */
    suspend fun fetchMediaMetadata(id: String?): APIMedia =
        api.single(
            method = "GET",
            endpoint = "/media/$id",
            body = null,
            dataType = object : TypeToken<APIMedia>() {}.type
        )

    /**
     * Upload a media file. `POST /media` returns the freshly created item, which we unwrap
     * from the standard `{ "data": ... }` envelope.
     */
    suspend fun createMedia(
        fileData: ByteArray?,
        fileName: String?,
        mimeType: String?,
        type: MediaType,
        name: String? = null,
        description: String? = null,
        tags: String? = null,
        creditName: String? = null,
        creditUrl: String? = null,
    ): APIMedia {
        // Only `type` is always set. The other fields may be null.
        val formFields = mapOf(
            "type" to type.rawValue,
            "name" to name,
            "description" to description,
            "tags" to tags,
            "credit_name" to creditName,
            "credit_url" to creditUrl,
        )
        val responseText = api.upload(
            method = "POST",
            endpoint = "/media",
            fileBytes = fileData ?: ByteArray(0),
            fileName = fileName ?: "upload",
            mimeType = mimeType ?: "application/octet-stream",
            fields = formFields,
        )
        // This throws `ApiException.Decoding` when the response carries no item.
        return unwrapMedia(responseText)
    }

    /**
     * The MIME type defaults to JPEG. Pass the real type for other image formats.
     */
    suspend fun createImage(
        fileData: ByteArray?,
        fileName: String?,
        mimeType: String? = "image/jpeg",
        name: String? = null,
        description: String? = null,
        tags: String? = null,
    ): APIMedia =
        createMedia(
            fileData = fileData,
            fileName = fileName,
            mimeType = mimeType,
            type = MediaType.IMAGE,
            name = name,
            description = description,
            tags = tags
        )

    /**
     * The MIME type defaults to MP4. Pass the real type for other video formats.
     */
    suspend fun createVideo(
        fileData: ByteArray?,
        fileName: String?,
        mimeType: String? = "video/mp4",
        name: String? = null,
        description: String? = null,
        tags: String? = null,
    ): APIMedia =
        createMedia(
            fileData = fileData,
            fileName = fileName,
            mimeType = mimeType,
            type = MediaType.VIDEO,
            name = name,
            description = description,
            tags = tags
        )

    /** Update a media item's metadata (name/description/tags). `PUT /media/{id}` returns the updated item. */
    suspend fun updateMediaMetadata(
        id: String?,
        name: String? = null,
        description: String? = null,
        tags: String? = null,
    ): APIMedia {
        // No credit fields are set in this request. Credits change through `updateMediaCredits`.
        val request = MediaUpdateRequest(
            name = name,
            description = description,
            tags = tags
        )
        return api.single(
            method = "PUT",
            endpoint = "/media/$id",
            body = request,
            dataType = object : TypeToken<APIMedia>() {}.type
        )
    }

    /**
     * Update a media item's credits. The item's current state is fetched first so that its
     * name/description/tags are sent back unchanged alongside the supplied credit fields.
     */
    suspend fun updateMediaCredits(
        id: String?,
        creditName: String?,
        creditUrl: String?,
    ): APIMedia {
        // The current item is read first so its name, description and tags go back unchanged in
        // the PUT body. If this fetch throws, no PUT is sent.
        val current = fetchMediaMetadata(id)
        return api.single(
            method = "PUT",
            endpoint = "/media/$id",
            body = creditUpdateBody(current, creditName, creditUrl),
            dataType = object : TypeToken<APIMedia>() {}.type
        )
    }

    /**
     * Replace the binary data for an existing media item (`PUT /media/{id}/data`). The response
     * is unwrapped from `{ "data": ... }`, like the upload endpoint.
     */
    suspend fun replaceMediaData(
        id: String?,
        fileData: ByteArray?,
        fileName: String?,
        mimeType: String?,
    ): APIMedia {
        // Unlike `createMedia`, no form fields are sent, so metadata is not part of a data
        // replace.
        val responseText = api.upload(
            method = "PUT",
            endpoint = "/media/$id/data",
            fileBytes = fileData ?: ByteArray(0),
            fileName = fileName ?: "upload",
            mimeType = mimeType ?: "application/octet-stream",
        )
        return unwrapMedia(responseText)
    }

    /** Delete a media item. */
    suspend fun deleteMedia(id: String?) {
        // No response body is decoded. Errors surface only as exceptions from the client.
        api.delete(endpoint = "/media/$id")
    }

    /** Unwrap a `{ "data": APIMedia }` envelope from a raw upload response body. */
    private fun unwrapMedia(responseText: String): APIMedia {
        // Upload responses arrive as raw text rather than decoded by the client, so the `{ "data":
        // ... }` envelope is parsed here with the full generic type.
        val envelope = api.gson.fromJson<SingleResponse<APIMedia>>(
            responseText,
            object : TypeToken<SingleResponse<APIMedia>>() {}.type
        )
        // A null envelope (Gson returns null for empty input) and an envelope without `data` both
        // end here as a decoding error, never as a null item.
        return envelope?.data ?: throw ApiException.Decoding("Missing media in upload response")
    }

    /**
     * This builds the body from an already-fetched item and does no network work itself.
     */
    companion object {
        /**
         * Body for `PUT /media/{id}`. The item's current name/description/tags are sent back
         * as-is, together with the given [creditName] and [creditUrl].
         */
        internal fun creditUpdateBody(
            current: APIMedia,
            creditName: String?,
            creditUrl: String?,
        ): MediaUpdateRequest = MediaUpdateRequest(
            name = current.name,
            description = current.description,
            tags = current.tags,
            creditName = creditName,
            creditUrl = creditUrl,
        )
    }
}
