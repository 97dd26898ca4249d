package app.document

/** A picked file's name, size in bytes and MIME type. */
data class Document(val name: String, val size: Long, val type: String?)
