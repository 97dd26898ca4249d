/*
 * Defines the Room database for chat events, envelopes, users, attachments and unfurled media,
 * plus a background executor for database work. Callers build it through create, then reach each
 * table through its DAO accessor, and reset empties every table at once. Uri columns are stored as
 * strings and parsed back on read, with null passing through both ways.
 */
package com.melvinia.beacon.internal.data.local.db

import android.content.Context
import android.net.Uri
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.util.concurrent.Executors

/**
 * A single thread, so queued blocks run one at a time in the order they were submitted.
 */
private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

/**
 * Utility method to run blocks on a dedicated background thread, used for io/database work.
 */
internal fun ioThread(f: () -> Unit) {
    IO_EXECUTOR.execute(f)
}

@Database(
    entities = [ChatEventDB::class, ChatEnvelopeDB::class, UserDB::class, AttachmentDB::class, UnfurledMediaDB::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(ChatDatabase.Converters::class)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatEventDao(): ChatEventDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun unfurledMediaDao(): UnfurledMediaDao
    abstract fun chatEnvelopeDao(): ChatEnvelopeDAO
    abstract fun userDao(): UserDao

    /** Wipes every chat table. */
    fun reset() = clearAllTables()

    class Converters {
        @TypeConverter
        fun fromUri(uri: Uri?): String? = uri?.toString()

        @TypeConverter
        fun toUri(value: String?): Uri? = value?.let(Uri::parse)
    }

    companion object {
        fun create(context: Context): ChatDatabase =
            Room.databaseBuilder(context, ChatDatabase::class.java, "beacon_chat.db").build()
    }
}
