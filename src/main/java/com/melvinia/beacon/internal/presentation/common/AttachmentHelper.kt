/*
 * Copies picked files into one cache folder under random keys and wraps each one as an Attachment;
 * clearAttachments drops every copy, and the next upload recreates the folder.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.contactform.presentation.Attachment
import com.melvinia.beacon.internal.domain.model.AttachmentError
import java.io.File
import java.util.UUID

/** Keeps a local copy of each picked file until the message that carries it is sent. */
internal class AttachmentHelper(private val context: Context) {

    private val folder get() = File(context.cacheDir, "beacon_attachments")

    /** Copies the file behind uri; a file that cannot be read is an AttachmentError. */
    fun uploadAttachment(uri: Uri): Attachment {
        // A random key names the copy, so picking the same file twice gives two separate copies.
        val key = UUID.randomUUID().toString()
        val copy = File(folder.apply { mkdirs() }, key)
        // A thrown error and a null stream from the resolver both end in AttachmentError, before
        // any copy file is written.
        val input = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            null
        } ?: throw AttachmentError("Can't read ${uri.lastPathSegment}")
        input.use { source -> copy.outputStream().use { source.copyTo(it) } }
        return Attachment(key, fileName(uri), uri.toString(), copy.path)
    }

    /**
     * Uses the provider's display name when it has one, else the uri's last path segment, else an
     * empty name.
     */
    private fun fileName(uri: Uri): String = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment.orEmpty()

    fun clearAttachments() {
        folder.deleteRecursively()
    }
}
