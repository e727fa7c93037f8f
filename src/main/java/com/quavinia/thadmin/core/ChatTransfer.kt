/*
 * Moves chat attachments through the server with blocking HttpURLConnection calls obtained from
 * Api.open. upload checks the picked content's MIME type and size against ChatPolicy, reads the
 * whole file into memory, and posts the raw bytes with that MIME type. It accepts the reply only
 * if the reply holds an attachment whose id passes ChatPolicy.validAttachmentId. download checks
 * the same id, streams the file into cacheDir under that id, and deletes a partial file on I/O
 * failure. Both requests carry owner and clientId as URL-encoded query parameters instead of a
 * token.
 */
package com.quavinia.thadmin.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

/** 会内消息附件的上传与下载（阻塞调用，由调用方放到 IO 线程）。owner + clientId 证明是本会成员。 */
object ChatTransfer {

    /** 上传所选图片/视频，返回服务器给的附件（id, type, …）。 */
    fun upload(context: Context, uri: Uri, owner: String, clientId: String): JSONObject {
        val mime = context.contentResolver.getType(uri)
        val type = ChatPolicy.mediaType(mime)
        if (type.isEmpty()) throw ApiException("BAD_TYPE", "仅支持 JPG/PNG/WebP/GIF 图片或 MP4/WebM 视频")
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException("NO_FILE", "无法读取所选文件")
        // The size limit depends on the media type that mediaType returned, so the image and video
        // limits differ.
        if (bytes.size > ChatPolicy.maxBytes(type)) {
            throw ApiException("TOO_LARGE", if (type == "image") "图片不能超过 10MB" else "视频不能超过 50MB")
        }
        val c = Api.open("POST", "/api/chat/upload?" + query(owner, clientId), null, bytes, mime!!)
        val attachment = try {
            JSONObject(c.inputStream.bufferedReader().use { it.readText() }).optJSONObject("attachment")
        } catch (e: Exception) { null } finally { c.disconnect() }
        if (attachment == null || !ChatPolicy.validAttachmentId(attachment.optString("id"))) {
            throw ApiException("BAD_RESPONSE", "上传失败，请重试")
        }
        return attachment
    }

    /** 下载附件到 cacheDir，返回文件。 */
    fun download(attachment: JSONObject, owner: String, clientId: String, cacheDir: File): File {
        val id = attachment.optString("id")
        if (!ChatPolicy.validAttachmentId(id)) throw ApiException("BAD_ID", "附件信息无效")
        val c = Api.open("GET", "/api/chat/file/$id?" + query(owner, clientId), null)
        val file = File(cacheDir, id)
        try {
            c.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: java.io.IOException) {
            // A partially written file is removed so that no truncated attachment stays in the
            // cache.
            file.delete()
            throw ApiException("NETWORK", "附件下载失败，请重试")
        } finally { c.disconnect() }
        return file
    }

    private fun query(owner: String, clientId: String) =
        "owner=" + URLEncoder.encode(owner, "UTF-8") + "&clientId=" + URLEncoder.encode(clientId, "UTF-8")
}
