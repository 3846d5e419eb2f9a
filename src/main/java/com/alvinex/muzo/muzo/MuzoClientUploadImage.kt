/*
 * Posts image bytes as a multipart form and turns the JSON reply into the uploaded image's URL or
 * a MuzoException. A new OkHttp client is built on every call, and execute() blocks the calling
 * thread until the reply arrives. The HTTP status is never checked on its own: success depends
 * only on a nonblank url in the decoded body, and the status appears only in the log and in error
 * messages.
 */
package com.alvinex.muzo.muzo

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import unnamed.AppLog

/**
 * Uploads [bytes] as a multipart form to the image upload server.
 * Returns the URL of the uploaded image; throws [MuzoException] when the reply
 * is not valid JSON or carries no URL.
 */
suspend fun uploadImageRequest(
    bytes: ByteArray,
    fileName: String,
    mimeType: String,
    uploadUrl: String,
): String {
    AppLog.log("muzo-upload", "Starting image upload: ${bytes.size} bytes, file=$fileName, type=$mimeType", false)

    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // The form field is named "image". An unparseable mimeType gives a null media type, so the
    // part is sent without a content type.
    val requestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "image", fileName,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )
        .build()

    val response = client.newCall(
        Request.Builder()
            .url(uploadUrl)
            .post(requestBody)
            .build(),
    ).execute()

    // A missing body becomes an empty string, which then fails JSON decoding and throws below.
    val rawBody = response.body?.string() ?: ""
    AppLog.log("muzo-upload", "Image upload reply: HTTP ${response.code}, body=$rawBody", false)

    val data = runCatching {
        MuzoClient.json.decodeFromString(UploadResponse.serializer(), rawBody)
    }.getOrElse {
        AppLog.log("muzo-upload", "JSON parse failure: ${it.message}, rawBody=$rawBody", true)
        throw MuzoException(response.code, "Image upload server returned invalid JSON: $rawBody")
    }

    // A 2xx reply with a blank url still throws, while an error status whose body carries a url
    // still returns it.
    if (data.url.isBlank()) {
        val err = data.error ?: "Upload rejected (status ${response.code}): $rawBody"
        AppLog.log("muzo-upload", "Upload rejected: $err", true)
        throw MuzoException(response.code, err)
    }
    AppLog.log("muzo-upload", "Image uploaded successfully: ${data.url}", false)
    return data.url
}
