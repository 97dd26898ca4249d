/*
 * Uploads each attachment's local copy one after another and returns the keys in the same order.
 * Any failing upload throws and stops the rest.
 */
package app.identify

import app.contactform.presentation.Attachment
import com.melvinia.beacon.internal.data.remote.ApiClient
import java.io.File

/** Uploads the attachments of a message; returns the server's key of each. */
internal class AttachmentUploader(private val apiClient: ApiClient) {
    suspend fun upload(attachments: List<Attachment>): List<String> =
        attachments.map { apiClient.uploadAttachment(File(it.path), it.fileName) }
}
