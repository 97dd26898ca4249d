/*
 * Stores draft text per conversation as one JSON object in a private SharedPreferences entry. Each
 * read parses the whole map, and each change rewrites all of it through saveDrafts. So every call
 * works on a fresh copy and no state is held between calls.
 */
package app.draft

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.core.BeaconParser
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty

/**
 * Keeps unsent message drafts as a JSON map from conversation id to draft text.
 */
internal class DraftStore(
    context: Context,
    private val parser: BeaconParser
) {

    private val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)

    private fun loadDrafts(): MutableMap<String, String> {
        val rawDrafts = prefs.getStringOrEmpty(DRAFT_KEY)
        // A blank entry, or JSON that parses to null, gives an empty map instead of an error.
        val drafts = rawDrafts.takeIf { it.isNotBlank() }
            ?.let { MoshiParser.adapter(Map::class.java, String::class.java, String::class.java).fromJson(it) as Map<String, String>? }

        return drafts.orEmpty().toMutableMap()
    }

    private fun saveDrafts(drafts: Map<String, String>) {
        prefs.edit()
            .putString(
                DRAFT_KEY,
                MoshiParser.adapter(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                ).toJson(drafts)
            )
            .apply()
    }

    fun getDraft(conversationId: String): String {
        return loadDrafts()[conversationId] ?: ""
    }

    /**
     * Saving an empty string still keeps an entry, yet hasDraft reports false for it.
     */
    fun saveDraft(conversationId: String, draft: String) {
        val draftsMap = loadDrafts()
        draftsMap[conversationId] = draft
        saveDrafts(draftsMap)
    }

    fun hasDraft(conversationId: String): Boolean {
        // Returns false both when no entry exists and when the stored draft is empty, since
        // getDraft turns a missing id into an empty string.
        return getDraft(conversationId).isNotEmpty()
    }

    fun clearDraft(conversationId: String) {
        val draftsMap = loadDrafts()
        draftsMap.remove(conversationId)
        saveDrafts(draftsMap)
    }

    companion object {
        private const val PREFS_KEY = "com.melvinia.beacon.prefs.draft"
        private const val DRAFT_KEY = "com.melvinia.beacon.prefs.draft"
    }
}
